/*
 * Drives Google sign-in on LoginActivityNew under Robolectric without a real account picker.
 * signInWith types a referral code, clicks the Gmail link and answers the activity's own
 * for-result request with a made-up account intent. The tests then poll for the outcome: a known
 * referral finishes the activity and starts MainActivity, and an unknown one shows the login error
 * dialog.
 */
package com.gardaza.login;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.gardaza.AppTestCase;
import com.gardaza.R;
import com.gardaza.menu.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Google sign-in with a referral code. */
public class LoginActivityNewTest extends AppTestCase {

    /** Types the referral code, taps "Login with Gmail" and answers the account chooser. */
    private LoginActivityNew signInWith(String referralCode, String email) throws Exception {
        LoginActivityNew login = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
        ((EditText) login.findViewById(R.id.etReferralNo)).setText(referralCode);
        login.findViewById(R.id.txtLoginWithGmail).performClick();
        // The click must have started an activity for result; its intent is passed back so
        // receiveResult reaches the same request.
        ShadowActivity.IntentForResult chooser = shadowOf(login).getNextStartedActivityForResult();
        // A unique id on each call keeps this account apart from those made by other runs.
        Intent account = new Intent().putExtra("id", unique("g")).putExtra("email", email).putExtra("displayName", "New User");
        shadowOf(login).receiveResult(chooser.intent, Activity.RESULT_OK, account);
        return login;
    }

    @Test
    public void chosenAccountWithReferralReachesMainMenu() throws Exception {
        String email = unique("new") + "@example.com";
        final LoginActivityNew login = signInWith("9000000001", email);
        // The sign-in reply arrives asynchronously, so the test polls until the activity finishes
        // rather than checking at once.
        waitFor(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // A second start with the same account goes straight in, the user being known now.
        assertEquals("success", post("initial", "email", email, "version_code", "1").getString("status"));
    }

    @Test
    public void unknownReferralCodeShowsLoginError() throws Exception {
        // "1234" is expected to be refused as a referral code, so no activity starts and the error
        // dialog appears instead.
        signInWith("1234", unique("new") + "@example.com");
        waitFor(() -> dialogText(R.id.txtTitle) != null);
        assertEquals("Error in Login", dialogText(R.id.txtTitle));
    }
}
