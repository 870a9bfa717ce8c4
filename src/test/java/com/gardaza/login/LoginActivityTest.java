/*
 * Exercises mobile-and-password login on LoginActivity. The login helper fills both fields, clicks
 * Login and polls until an activity starts or an "Error in Login" or "You Are Blocked" dialog
 * appears. It returns the started intent, or null when the wait ended on a dialog. The tests cover
 * success into MainActivity, the empty-field toasts, a wrong password, a blocked account, and the
 * sign-up and forgot-password links.
 */
package com.gardaza.login;

import android.content.Intent;
import android.widget.EditText;

import com.gardaza.AppTestCase;
import com.gardaza.R;
import com.gardaza.menu.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Mobile login. */
public class LoginActivityTest extends AppTestCase {

    /**
     * The waitFor condition stores the polled intent as a side effect, because
     * getNextStartedActivity takes the intent off the queue and a second call would not see it
     * again.
     */
    static Intent login(final LoginActivity activity, String mobile, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.etMobile)).setText(mobile);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.txtLogin).performClick();
        // A one-element array lets the lambda write the result, since a lambda can only capture
        // effectively final locals.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null || "Error in Login".equals(dialogText(R.id.txtTitle))
                || "You Are Blocked".equals(dialogText(R.id.txtTitle)));
        return next[0];
    }

    @Test
    public void mobileAndPasswordOpenTheMainMenu() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = login(activity, "9000000002", "secret2");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void wrongPasswordBlockedUserAndEmptyFields() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.txtLogin).performClick();
        // Fields are checked before any request is sent; with both fields empty, the mobile check
        // fires first.
        assertEquals("Please Enter Your ID", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.etMobile)).setText("9000000002");
        activity.findViewById(R.id.txtLogin).performClick();
        // With the mobile filled in and the password still empty, the next toast asks for the
        // password.
        assertEquals("Please Enter the Password", ShadowToast.getTextOfLatestToast());

        // secret2 is the working password for this mobile, so secret1 fails, login returns null
        // and the error dialog is left showing.
        assertEquals(null, login(activity, "9000000002", "secret1"));
        assertEquals("Error in Login", dialogText(R.id.txtTitle));

        // A fresh activity is used because the first one still shows its dialog; the test expects
        // this mobile to be blocked.
        assertEquals(null, login(Robolectric.buildActivity(LoginActivity.class).setup().get(), "9000000003", "secret3"));
        assertEquals("You Are Blocked", dialogText(R.id.txtTitle));
    }

    @Test
    public void linksOpenSignUpAndForgotPassword() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.txtNewUser).performClick();
        assertEquals(RegistrationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Each link is clicked on its own new activity, so each started intent is read in
        // isolation.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.txtChangePassword).performClick();
        assertEquals(OTPActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
