/*
 * Starts SplashScreen and checks where it goes: the login screen with no stored user, the main
 * menu with one, a blocked dialog, an update dialog when the installed versionCode is 0, and the
 * internet error dialog when the init URL points at a closed local port. start builds the activity
 * and moves the main looper five seconds ahead so the delayed step fires. next reads the class of
 * the activity it then started. A last case taps Skip on FullScreenAds.
 */
package com.gardaza;

import android.content.Intent;

import com.gardaza.ads.FullScreenAds;
import com.gardaza.login.LoginActivityNew;
import com.gardaza.menu.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The start and the full-screen ad. */
public class SplashScreenTest extends AppTestCase {

    private SplashScreen start() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        return splash;
    }

    private static String next(SplashScreen splash) {
        Intent intent = shadowOf(splash).getNextStartedActivity();
        // Null when nothing was started, so a test can assert that no screen opened.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void noStoredUserGoesToGoogleLogin() {
        SplashScreen splash = start();
        assertEquals(LoginActivityNew.class.getName(), next(splash));
    }

    @Test
    public void leftBeforeTheDelayOpensNothing() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Back is pressed before the delayed step runs, so idling past the delay afterwards must
        // start no activity.
        splash.onBackPressed();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(next(splash));
    }

    @Test
    public void storedUserGoesToMainMenu() throws Exception {
        signIn("9000000001");
        final SplashScreen splash = start();
        // Waits for the splash to finish itself before reading which activity it started.
        waitFor(() -> splash.isFinishing());
        assertEquals(MainActivity.class.getName(), next(splash));
    }

    @Test
    public void blockedUserSeesBlockedDialog() throws Exception {
        // Stores the init reply for a blocked account as the user details, so the start sees a
        // blocked user without a sign-in.
        Utils.setUserDetail(post("initial", "email", "blocked@example.com", "version_code", "1"), app());
        start();
        waitFor(() -> dialogText(R.id.txtTitle) != null);
        assertEquals("You Are Blocked", dialogText(R.id.txtTitle));
    }

    @Test
    public void oldVersionSeesUpdateDialog() throws Exception {
        signIn("9000000001");
        // Lowers the installed versionCode through Robolectric's package info, so the start must
        // treat the app as out of date.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 0;
        start();
        waitFor(() -> dialogText(R.id.txtTitle) != null);
        assertEquals("Update the App", dialogText(R.id.txtTitle));
    }

    @Test
    public void serverDownShowsErrorDialog() throws Exception {
        signIn("9000000001");
        String api = APIConstant.API_INIT;
        // Nothing listens on port 1 of localhost, so the init call fails. The finally restores the
        // static URL for the other tests.
        APIConstant.API_INIT = "http://127.0.0.1:1/api/initial";
        try {
            start();
            waitFor(() -> dialogText(R.id.txtTitle) != null);
            assertEquals(Utils.internetErrorMessage, dialogText(R.id.txtMessage));
        } finally {
            APIConstant.API_INIT = api;
        }
    }

    @Test
    public void fullScreenAdGoesOnToMainMenu() throws Exception {
        signIn("9000000001");
        FullScreenAds ads = Robolectric.buildActivity(FullScreenAds.class).setup().get();
        ads.findViewById(R.id.txtSkip).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(ads).getNextStartedActivity().getComponent().getClassName());
    }
}
