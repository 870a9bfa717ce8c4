package com.gardaza;

import android.os.Looper;

import com.gardaza.menu.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Pages of the main menu, opened as the user does: a new signed-in user, MainActivity started,
 * the page's drawer entry chosen.
 */
public abstract class MenuPageCase extends AppTestCase {

    protected static MainActivity openPage(String id) throws Exception {
        signIn("9000000001");
        // The screen size, as SplashScreen keeps it at the start.
        Utils.screenWidth = app().getResources().getDisplayMetrics().widthPixels;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first page (the wallet) loads behind its progress dialog before another is chosen.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        FragmentDrawer drawer = (FragmentDrawer) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        for (int i = 0; i < Utils.menuItems.menu.size(); i++) {
            if (Utils.menuItems.menu.get(i).id.equals(id)) {
                drawer.selectItem(null, i);
            }
        }
        return activity;
    }

    /** Lets a frame pass, so that the page is laid out again after a tap. */
    protected static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
