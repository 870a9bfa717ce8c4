/*
 * Tests the wallpaper page of MainActivity through the MenuPageCase helpers: each test opens the
 * "wallpaper" page and waits for its ViewPager adapter before acting. The tests cover pager size
 * and the set and save buttons, a view rebuilt after an empty reply, and leaving the page at once.
 */
package com.gardaza.wallpaper;

import android.app.WallpaperManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.gardaza.MenuPageCase;
import com.gardaza.R;
import com.gardaza.menu.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class WallpaperFragmentTest extends MenuPageCase {

    @Test
    public void pagerShowsTheWallpapersAndSetsAndSavesTheCurrentOne() throws Exception {
        final MainActivity activity = openPage("wallpaper");
        waitFor(() -> activity.findViewById(R.id.viewPager) != null
                && ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter() != null);
        // The expected count comes from the same "wallpaper" request with menu_id 2, so it holds
        // whatever the backend returns.
        int count = post("wallpaper", "menu_id", "2").getJSONArray("content").length();
        assertEquals(count, ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals("1 of " + count, text(activity, R.id.txtCount));

        activity.findViewById(R.id.txtSet).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wallpaper set successfully.", ShadowToast.getTextOfLatestToast());
        // A bitmap under FLAG_SYSTEM shows the click reached WallpaperManager, not just the toast.
        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));

        activity.findViewById(R.id.txtSave).performClick();
        // Waiting for two toasts keeps the first, already shown toast from ending the wait.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Saved the Wallpaper Successful", ShadowToast.getTextOfLatestToast());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "myWallpaper").listFiles();
        // listFiles gives null if the folder is missing, and this line then throws.
        assertEquals(1, saved.length);
    }

    @Test
    public void viewMadeAgainAfterAnEmptyReplyFetchesAgainAndReleasesTheOldReceivers() throws Exception {
        final MainActivity activity = openPage("wallpaper");
        waitFor(() -> ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter() != null);
        int receivers = receivers();
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        // Feeds the private parser an empty reply; the detach and attach then rebuild the view,
        // which must load its adapter again.
        ReflectionHelpers.callInstanceMethod(page, "parseWallpaperResponse", ClassParameter.from(String.class, ""));
        activity.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        waitFor(() -> ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter() != null);
        // The receivers() count must not grow across the rebuild.
        assertEquals(receivers, receivers());
    }

    @Test
    public void pageLeftBeforeTheReplyArrives() throws Exception {
        WallpaperFragment.wallpaperItem = new WallpaperItem();
        MainActivity activity = openPage("wallpaper");
        // Goes back without waiting for the reply; the test passes if nothing throws.
        backAndWait(activity);
    }
}
