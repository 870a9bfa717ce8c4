package com.gardaza;

import android.os.Looper;

import com.gardaza.menu.MainActivity;


import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Pages of the main menu, opened as the user does: a new signed-in user, MainActivity started,
 * the page's drawer entry chosen.
 */
public abstract class MenuPageCase extends AppTestCase {

    /**
     * Signs in, copies the screen width the start screen would have stored, then picks the page
     * from the drawer.
     */
    protected static MainActivity openPage(String id) throws Exception {
        signIn("9000000001");
        // The screen size, as SplashScreen keeps it at the start.
        Utils.screenWidth = app().getResources().getDisplayMetrics().widthPixels;
        return openMenu(id);
    }

    /** Lets a frame pass, so that the page is laid out again after a tap. */
    protected static void frame() {
        // 20 ms covers one frame, so views changed by a tap are laid out again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
