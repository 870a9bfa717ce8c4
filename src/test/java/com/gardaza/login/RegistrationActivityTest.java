/*
 * Tests sign-up on RegistrationActivity against the server. fill builds a fresh activity with
 * every field set and the terms box ticked. signUp also clicks Sign Up and waits for the OTP
 * dialog or an error dialog. Codes go into the static RegistrationActivity.etOTP, and entering one
 * submits it with no button. A wrong code gives the mismatch dialog; the right code closes the
 * dialog, starts MainActivity and makes a direct server login with the password succeed. Other
 * tests cover local field checks, server refusals and the terms dialog.
 */
package com.gardaza.login;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.gardaza.AppTestCase;
import com.gardaza.R;
import com.gardaza.menu.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up with the OTP the server sent. */
public class RegistrationActivityTest extends AppTestCase {

    /**
     * The email is unique on each call, so only the referral and the mobile decide whether the
     * server accepts the sign-up.
     */
    static RegistrationActivity fill(String referral, String mobile, String password, String confirm) {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etReferralNo)).setText(referral);
        ((EditText) activity.findViewById(R.id.etEmail)).setText(unique("user") + "@example.com");
        ((EditText) activity.findViewById(R.id.etMobile)).setText(mobile);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.etConfirmPassword)).setText(confirm);
        ((CheckBox) activity.findViewById(R.id.chkTermsAndCondition)).setChecked(true);
        return activity;
    }

    /** Fills the form, taps Sign Up and waits for the OTP dialog or the error dialog. */
    static RegistrationActivity signUp(String referral, String mobile) throws Exception {
        RegistrationActivity activity = fill(referral, mobile, "secret9", "secret9");
        activity.findViewById(R.id.txtRegistration).performClick();
        // Both outcomes end the wait; callers check which one appeared.
        waitFor(() -> otpDialogShowing() || dialogText(R.id.txtTitle) != null);
        return activity;
    }

    /**
     * The OTP dialog is told apart from message dialogs by its etOTP view, and a dismissed one no
     * longer counts.
     */
    public static boolean otpDialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.etOTP) != null;
    }

    /** Another six digits than the OTP the stand-in sent last. */
    public static String wrongOtp() {
        // Returns whichever of two fixed codes differs from the last one sent. For example,
        // "000000" gives "111111", and any other code gives "000000".
        return "000000".equals(lastOtp()) ? "111111" : "000000";
    }

    @Test
    public void rightOtpCreatesTheUserAndOpensTheMainMenu() throws Exception {
        String mobile = newMobile();
        signUp("9000000001", mobile);
        assertTrue(otpDialogShowing());
        // Setting the text alone triggers verification of the code.
        RegistrationActivity.etOTP.setText(wrongOtp());
        waitFor(() -> dialogText(R.id.txtTitle) != null);
        assertEquals("OTP Do Not Match", dialogText(R.id.txtMessage));
        // The error dialog is closed with Okay. Signing up again with the same mobile then works,
        // since the wrong code created no account.
        ShadowDialog.getLatestDialog().findViewById(R.id.txtOkay).performClick();

        final RegistrationActivity activity = signUp("9000000001", mobile);
        RegistrationActivity.etOTP.setText(lastOtp());
        // sent once: the dialog is gone, so Submit cannot send it again
        assertFalse(otpDialogShowing());
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("success", post("login", "mobile_no", mobile, "password", "secret9").getString("status"));
    }

    @Test
    public void takenMobileUnknownReferralAndFieldChecks() throws Exception {
        // 9000000002 is expected to be registered already, so the server refuses it.
        signUp("9000000001", "9000000002");
        assertEquals("Error in Registration", dialogText(R.id.txtTitle));
        assertTrue(dialogText(R.id.txtMessage).contains("already registered"));
        // 9999999999 is expected to be unknown as a referral code.
        signUp("9999999999", newMobile());
        assertTrue(dialogText(R.id.txtMessage).contains("not known"));

        // A five-digit mobile is refused locally with a toast, so no dialog is awaited.
        RegistrationActivity activity = fill("9000000001", "12345", "secret9", "secret9");
        activity.findViewById(R.id.txtRegistration).performClick();
        assertEquals("Please Enter the Valid Mobile Number", ShadowToast.getTextOfLatestToast());
        activity = fill("9000000001", newMobile(), "secret9", "secret8");
        activity.findViewById(R.id.txtRegistration).performClick();
        assertEquals("Password Do Not Match", ShadowToast.getTextOfLatestToast());

        // an address with a subdomain, digits, a hyphen, capitals and a two-part country suffix
        activity = fill("9000000001", newMobile(), "secret9", "secret9");
        ((EditText) activity.findViewById(R.id.etEmail)).setText(unique("Meera.Das-") + "@Mail.example-2.co.in");
        // Counting toasts shows the unusual address passed every local check without a single
        // toast.
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.txtRegistration).performClick();
        assertEquals(toasts, ShadowToast.shownToastCount());
        waitFor(RegistrationActivityTest::otpDialogShowing);
        // Cancel closes the OTP dialog, and the wait shows the activity then sets its static etOTP
        // back to null.
        ShadowDialog.getLatestDialog().findViewById(R.id.txtCancel).performClick();
        waitFor(() -> RegistrationActivity.etOTP == null);
    }

    @Test
    public void termsLinkShowsTheNumberedTerms() throws Exception {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // The terms dialog is checked for its numbered text, from the first rule to the fourth.
        activity.findViewById(R.id.txtTerms).performClick();
        waitFor(() -> dialogText(R.id.txtTitle) != null);
        assertEquals("Terms And Condition", dialogText(R.id.txtTitle));
        assertTrue(dialogText(R.id.txtMessage).startsWith("1. One account per person and per phone."));
        assertTrue(dialogText(R.id.txtMessage).contains("4. Transfers are paid"));
    }
}
