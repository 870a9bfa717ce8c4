/*
 * Tests the referral-network page. member registers a user under a referral code through the
 * server and returns the content of the otp_verified reply; its mobile_no becomes the referral
 * code for the next level, so tests build small trees. openPage logs the member in, saves the
 * reply through Utils as the app's signed-in user and menu, opens the page and waits until no
 * dialog shows. row lays the list out at a fixed size and finds a row by name. Tapping a member
 * with a team pushes AdvanceNetworkFragment onto the back stack; tapping one without a team
 * changes nothing.
 */
package com.gardaza.network;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.gardaza.AppTestCase;
import com.gardaza.R;
import com.gardaza.Utils;
import com.gardaza.menu.MainActivity;
import com.gardaza.wallet.WalletFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** My network from the server's referral tree. */
public class NetworkFragmentTest extends AppTestCase {

    /** A new member signed up under that referral code, with a mobile number of their own. */
    public static JSONObject member(String referralCode) throws Exception {
        // A fresh mobile for each member keeps sign-ups from colliding.
        String mobile = newMobile();
        String email = unique("net") + "@example.com";
        post("signup", "mobile_no", mobile, "email", email, "password", "pw", "referral_code", referralCode);
        // otp_verified repeats the sign-up fields plus the code issued by the signup call just
        // before, so the two calls must run in this order.
        return post("otp_verified", "mobile_no", mobile, "email", email, "password", "pw", "referral_code", referralCode, "otp", lastOtp())
                .getJSONObject("content");
    }

    static boolean idle() {
        // True once every dialog shown so far is closed; the tests use it as the sign that loading
        // has ended.
        return ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
    }

    /** Keeps the member as the signed-in user, as a login does, and opens that page of the main menu. */
    public static MainActivity openPage(JSONObject user, String menuId) throws Exception {
        JSONObject login = post("login", "mobile_no", user.getString("mobile_no"), "password", "pw");
        // The four Utils calls save the login reply and menu as the app keeps its signed-in user,
        // so the opened page requests this member's network.
        Utils.setUserDetail(login, app());
        Utils.getUserDetail(app());
        Utils.setData(login, app());
        Utils.setMenu(login.toString(), app());
        MainActivity main = openMenu(menuId);
        waitFor(NetworkFragmentTest::idle);
        return main;
    }

    /** The row of the page's list that shows that name. */
    private static View row(Fragment page, String name) {
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.networkListView);
        // Without a measure and layout, the RecyclerView has no child rows to search; a 480 by 800
        // area is enough for these short lists.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString().equals(name)) {
                return list.getChildAt(i).findViewById(R.id.rowNetworkList);
            }
        }
        // The test fails if no laid-out row shows the name.
        throw new AssertionError("no row " + name);
    }

    @Test
    public void listsReferralsAndOpensTheTeamOfOneWithATeam() throws Exception {
        // The tree: withTeam and alone are referred by me, and below is referred by withTeam.
        JSONObject me = member("9000000001");
        JSONObject withTeam = member(me.getString("mobile_no"));
        JSONObject below = member(withTeam.getString("mobile_no"));
        JSONObject alone = member(me.getString("mobile_no"));

        MainActivity main = openPage(me, "network");
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.container_body);
        assertTrue(page instanceof NetworkFragment);
        // Only me's two direct referrals are listed.
        assertEquals(2, ((RecyclerView) page.getView().findViewById(R.id.networkListView)).getAdapter().getItemCount());
        // The total counts the whole tree under me, that is withTeam, alone and below, which makes
        // 3.
        assertEquals("Total\n3", MainActivity.txtTotalUser.getText().toString());

        int dialogs = ShadowDialog.getShownDialogs().size();
        // alone has no team, so the tap must add no dialog and no back stack entry.
        row(page, alone.getString("username")).performClick();
        waitFor(NetworkFragmentTest::idle);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());

        row(page, withTeam.getString("username")).performClick();
        // A tap on a member with a team loads the team and then adds one back stack entry; the
        // test waits for both.
        waitFor(() -> idle() && main.getSupportFragmentManager().getBackStackEntryCount() == 1);
        main.getSupportFragmentManager().executePendingTransactions();
        Fragment team = main.getSupportFragmentManager().findFragmentById(R.id.container_body);
        assertTrue(team instanceof AdvanceNetworkFragment);
        // The list page is hidden rather than removed, so back can show it again.
        assertTrue(page.isHidden());
        assertEquals(1, ((RecyclerView) team.getView().findViewById(R.id.networkListView)).getAdapter().getItemCount());
        // row throws if below is missing, which makes this call the check.
        row(team, below.getString("username"));
    }

    @Test
    public void leftPagesReleaseTheirReceiversAndLateRepliesShowNothing() throws Exception {
        JSONObject me = member("9000000001");
        JSONObject withTeam = member(me.getString("mobile_no"));
        member(withTeam.getString("mobile_no"));

        MainActivity main = openPage(me, "network");
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.container_body);
        int shown = receivers();
        row(page, withTeam.getString("username")).performClick();
        waitFor(() -> idle() && main.getSupportFragmentManager().getBackStackEntryCount() == 1);
        // Returning from the team page must restore the count taken on the list page.
        main.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(shown, receivers());

        // Back to the wallet while the team of a row, and then the page itself, are still loading.
        row(page, withTeam.getString("username")).performClick();
        // Leaving while the team and the page are still loading must not change the count either.
        backAndWait(main);
        assertEquals(shown, receivers());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof WalletFragment);

        // Opening the page again and leaving at once covers a page left before its own list
        // arrives.
        MainActivity left = openMenu("network");
        backAndWait(left);
    }
}
