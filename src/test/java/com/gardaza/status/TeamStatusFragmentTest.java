/*
 * Robolectric tests of the team-status page. The first builds a chain of two members below the
 * signed-in user and checks that the totals, the active and blocked counts, and both gauges count
 * both members. The second leaves the page before its reply arrives and checks that the menu
 * returns to the wallet page.
 */
package com.gardaza.status;

import android.view.View;
import android.widget.TextView;

import com.gardaza.AppTestCase;
import com.gardaza.R;
import com.gardaza.menu.MainActivity;
import com.gardaza.wallet.WalletFragment;

import org.json.JSONObject;
import org.junit.Test;

import static com.gardaza.network.NetworkFragmentTest.member;
import static com.gardaza.network.NetworkFragmentTest.openPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Active / blocked shares of the team. */
public class TeamStatusFragmentTest extends AppTestCase {

    @Test
    public void gaugesAndCountsComeFromTheWholeTeam() throws Exception {
        // Each new member is made from the previous one's mobile number; the totals of 2 below
        // show that members at both depths are counted.
        JSONObject me = member("9000000001");
        JSONObject first = member(me.getString("mobile_no"));
        member(first.getString("mobile_no"));

        MainActivity main = openPage(me, "team_status");
        View page = main.getSupportFragmentManager().findFragmentById(R.id.container_body).getView();
        assertEquals("Total 2 User(s)", ((TextView) page.findViewById(R.id.txtTotalUser)).getText().toString());
        assertEquals("2 Active", ((TextView) page.findViewById(R.id.txtActive)).getText().toString());
        assertEquals("0 Block", ((TextView) page.findViewById(R.id.txtBlock)).getText().toString());
        // The gauges report their share through content descriptions: 2 active out of 2 gives
        // "100% Active" and 0 out of 2 gives "0% Block".
        assertEquals("100% Active", page.findViewById(R.id.progressBarActive).getContentDescription());
        assertEquals("0% Block", page.findViewById(R.id.progressBarBlock).getContentDescription());
    }

    @Test
    public void leftBeforeTheReplyShowsNothing() throws Exception {
        signIn("9000000001");
        MainActivity main = openMenu("team_status");
        // Going back before the reply comes means the late reply must not replace what the
        // container then shows.
        backAndWait(main);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof WalletFragment);
    }
}
