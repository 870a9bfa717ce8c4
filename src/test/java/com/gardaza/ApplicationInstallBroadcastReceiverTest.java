/*
 * Tests point credit when a package is reported installed, by passing PACKAGE_ADDED through
 * PackageInstalls to the manifest's receivers and then checking the toast, the shown balance and
 * the wallet reply. One case taps an offer on the earn-more grid first. One taps the first child
 * of an activity's ad view. One replays an empty reply into the page's parser, and one leaves the
 * page at once. The click flags on ViewTaskActivity and Utils are static, so newUser clears them
 * before each test. Balances are read at the start of a test and compared against, not assumed.
 */
package com.gardaza;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardaza.earnmore.EarnMoreActivity;
import com.gardaza.earnmore.EarnMoreFragment;
import com.gardaza.earnmore.EarnMoreItem;
import com.gardaza.menu.MainActivity;
import com.gardaza.task.ViewTaskActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** An offer tried from the earn-more page, then installed, and a banner opened, then an install. */
public class ApplicationInstallBroadcastReceiverTest extends AppTestCase {

    /**
     * Taken from the sign-in reply's content and sent with each wallet query.
     */
    private String userId;

    @Before
    public void newUser() throws Exception {
        ViewTaskActivity.isClickedOnBanner = false;
        ViewTaskActivity.isClickedOnInterstitial = false;
        Utils.isClickedOnFullScreen = false;
        userId = signIn("9000000001").getJSONObject("content").getString("user_id");
    }

    /**
     * Every user here signs in with the same number, so credit can remain from earlier tests;
     * callers compare against a value read at their own start.
     */
    private int balance() throws Exception {
        return post("wallet", "user_id", userId).getInt("total_credit");
    }

    @Test
    public void triedOfferInstalledIsCreditedOnce() throws Exception {
        int before = balance();
        final MainActivity main = openMenu("earn_more");
        // The first check keeps the cast from running on a view that is not there yet.
        waitFor(() -> main.findViewById(R.id.gridView) != null && ((GridView) main.findViewById(R.id.gridView)).getAdapter() != null);
        GridView grid = (GridView) main.findViewById(R.id.gridView);
        assertEquals(3, grid.getAdapter().getCount());

        // Builds row 0 straight from the adapter with no recycled view, so it can be read and
        // tapped without laying out the grid.
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals("Daily Notes", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
        TextView tryIt = (TextView) row.findViewById(R.id.txtInstall);
        assertEquals("Try this app", tryIt.getText().toString());
        // The tap must start the store page of the offer's package, the same package that is
        // reported installed below.
        tryIt.performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.notes", store.getDataString());

        // Banners of screens of earlier tests may still report in; only the offer is to count here.
        ViewTaskActivity.isClickedOnBanner = false;
        ViewTaskActivity.isClickedOnInterstitial = false;
        ShadowToast.reset();
        // Another package is installed first; exactly one toast must follow both installs, so only
        // the tried offer may be credited.
        PackageInstalls.installed(app(), "com.example.weather");
        PackageInstalls.installed(app(), "com.example.notes");
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Your Account Credited With 25 Points Thank You.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("₹ " + (before + 25), text(main, R.id.txtBalance));

        // A second report of the same package must change neither the wallet nor the toast count,
        // so an offer is credited once.
        PackageInstalls.installed(app(), "com.example.notes");
        assertEquals(before + 25, balance());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void bannerOpenedThenInstallIsCredited() throws Exception {
        int before = balance();
        // Built directly rather than through the menu; the first child of its ad view is tapped as
        // the banner, and the shop install that follows earns 10 points.
        EarnMoreActivity activity = Robolectric.buildActivity(EarnMoreActivity.class).setup().get();
        ((LinearLayout) activity.findViewById(R.id.adView)).getChildAt(0).performClick();
        PackageInstalls.installed(app(), "com.example.shop");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your account is credited with 10 Points.", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 10, balance());
    }

    @Test
    public void offersAreFetchedAgainAfterAnEmptyReply() throws Exception {
        final MainActivity main = openMenu("earn_more");
        waitFor(() -> ((GridView) main.findViewById(R.id.gridView)).getAdapter() != null);
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.container_body);
        // Passes an empty string to the page's parseJSONResponse by reflection, as an empty reply;
        // opening the page again must fetch and show all three offers.
        ReflectionHelpers.callInstanceMethod(page, "parseJSONResponse", ClassParameter.from(String.class, ""));
        final MainActivity again = openMenu("earn_more");
        waitFor(() -> ((GridView) again.findViewById(R.id.gridView)).getAdapter() != null);
        assertEquals(3, ((GridView) again.findViewById(R.id.gridView)).getAdapter().getCount());
    }

    @Test
    public void offersPageLeftBeforeTheReplyArrives() throws Exception {
        // A fresh static EarnMoreItem is set, and the page is left at once, so its reply comes
        // back after it is gone; the body makes no assertion of its own, so it checks only that
        // this runs without an exception.
        EarnMoreFragment.earnMoreItem = new EarnMoreItem();
        MainActivity main = openMenu("earn_more");
        backAndWait(main);
    }
}
