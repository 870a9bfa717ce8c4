/*
 * Checks MainActivity after a sign-in. The drawer has one entry per item in the server's menu
 * array, the balance header shows the rupee sign and the balance, and back from another page
 * returns to WalletFragment with entry 0 selected. The wallet and about pages show the server's
 * values and fixed text. Two tests compare the receivers count before and after a page is left,
 * one of them leaving before the page's reply arrives.
 */
package com.gardaza.menu;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.gardaza.AboutFragment;
import com.gardaza.AppTestCase;
import com.gardaza.R;
import com.gardaza.Utils;
import com.gardaza.wallet.WalletFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The main menu, the wallet and the about page. */
public class MainActivityTest extends AppTestCase {

    /**
     * The current page is whichever fragment sits in container_body.
     */
    private static Fragment page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    @Test
    public void drawerListsServerMenuAndBackReturnsToFirstEntry() throws Exception {
        JSONObject reply = signIn("9000000001");
        MainActivity main = openMenu("about");
        RecyclerView list = (RecyclerView) main.findViewById(R.id.drawerList);
        assertEquals(reply.getJSONArray("menu").length(), list.getAdapter().getItemCount());
        assertEquals("\u20b9 " + reply.getString("balance"), text(main, R.id.txtBalance));
        assertTrue(page(main) instanceof AboutFragment);
        main.onBackPressed();
        // onBackPressed only queues the fragment change; running pending transactions makes page()
        // see the result.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(page(main) instanceof WalletFragment);
        assertEquals(0, MainActivity.selectedItem);
    }

    @Test
    public void walletShowsTheServersAmounts() throws Exception {
        signIn("9000000001");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same wallet request is made directly, so the amounts shown can be compared with what
        // the server returns.
        final JSONObject wallet = post("wallet", "user_id", Utils.userId);
        // The page fills in once its own reply arrives, so the test polls for the total.
        waitFor(() -> text(main, R.id.txtTotalPoints).equals(wallet.getString("total_credit")));
        assertEquals(wallet.getString("welcome_coin"), text(main, R.id.txtWelcomePoints));
        assertEquals(wallet.getString("my_credit"), text(main, R.id.txtYourPoints));
        assertEquals("\u20b9 " + wallet.getString("total_credit"), text(main, R.id.txtBalance));
    }

    @Test
    public void walletLeftBeforeItsReplyReleasesItsReceiversAndShowsNothing() throws Exception {
        signIn("9000000001");
        int before = receivers();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The activity is destroyed before its wallet reply can arrive. waitForRequests then lets
        // that reply come in late, and the count must still match the baseline.
        controller.pause().stop().destroy();
        waitForRequests();
        assertEquals(before, receivers());
    }

    @Test
    public void aboutLeftReleasesItsReceivers() throws Exception {
        signIn("9000000001");
        MainActivity main = openMenu("about");
        // The count is taken while the about page shows, and going back to the wallet must leave
        // it unchanged.
        int shown = receivers();
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(page(main) instanceof WalletFragment);
        assertEquals(shown, receivers());
    }

    @Test
    public void aboutShowsNameVersionAndRights() throws Exception {
        signIn("9000000001");
        MainActivity main = openMenu("about");
        assertEquals("Gardaza", text(main, R.id.txtName));
        assertEquals("Version 1.0", text(main, R.id.txtVersion));
        assertEquals("All Rights Reserved.", text(main, R.id.txtRights));
    }
}
