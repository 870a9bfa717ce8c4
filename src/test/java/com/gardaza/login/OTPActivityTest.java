/*
 * Covers the forgot-password path. newUser registers an account straight through the server calls,
 * signup and then otp_verified with the OTP the server just issued. askOtp opens OTPActivity and
 * requests an OTP. Typing into the static OTPActivity.etOTP starts ResetPasswordActivity, which
 * the test builds from that started intent, so the code travels with it. A wrong OTP is refused
 * only when the reset is submitted. Direct login calls at the end confirm that the new password
 * works and the old one fails.
 */
package com.gardaza.login;

import android.content.Intent;
import android.widget.EditText;

import com.gardaza.AppTestCase;
import com.gardaza.R;

import org.junit.Test;

import java.util.Arrays;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Forgot password, OTP, new password. */
public class OTPActivityTest extends AppTestCase {

    /** A new user with a mobile number and a password, signed up as the app does; gives the mobile. */
    public static String newUser(String password) throws Exception {
        // A fresh number keeps the sign-up from running into a mobile that is already taken.
        String mobile = newMobile();
        String[] form = {"referral_code", "9000000001", "mobile_no", mobile, "email", unique("user") + "@example.com",
                "password", password, "imei_no", "", "version_code", "1"};
        post("signup", form);
        // otp_verified takes the same fields again plus the OTP. copyOf grows the 12-entry array
        // to 14, and the last pair becomes "otp" and the latest code.
        form = Arrays.copyOf(form, form.length + 2);
        form[form.length - 2] = "otp";
        form[form.length - 1] = lastOtp();
        assertEquals("success", post("otp_verified", form).getString("status"));
        return mobile;
    }

    /** Asks for an OTP for the mobile and waits for the OTP dialog or a message dialog. */
    public static OTPActivity askOtp(String mobile) throws Exception {
        OTPActivity activity = Robolectric.buildActivity(OTPActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etMobile)).setText(mobile);
        activity.findViewById(R.id.txtSendOTP).performClick();
        // Either the OTP dialog or a titled message dialog ends the wait, so callers must check
        // which one they got.
        waitFor(() -> RegistrationActivityTest.otpDialogShowing() || dialogText(R.id.txtTitle) != null);
        return activity;
    }

    @Test
    public void otpThenNewPasswordReplacesTheOldOne() throws Exception {
        String mobile = newUser("oldpass1");
        OTPActivity activity = askOtp(mobile);
        // Entering the code starts ResetPasswordActivity straight away and does not check it
        // there; the mismatch only comes back after the reset is submitted.
        OTPActivity.etOTP.setText(RegistrationActivityTest.wrongOtp());
        ResetPasswordActivity wrong = Robolectric.buildActivity(ResetPasswordActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ((EditText) wrong.findViewById(R.id.etPassword)).setText("newpass1");
        ((EditText) wrong.findViewById(R.id.etConfirmPassword)).setText("newpass1");
        wrong.findViewById(R.id.txtResetPassword).performClick();
        waitFor(() -> dialogText(R.id.txtTitle) != null);
        assertEquals("OTP Do Not Match", dialogText(R.id.txtMessage));
        // The mismatch dialog is dismissed before the second OTP request.
        ShadowDialog.getLatestDialog().dismiss();

        // A second request makes the server send a new code, which lastOtp then returns.
        activity = askOtp(mobile);
        OTPActivity.etOTP.setText(lastOtp());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResetPasswordActivity.class.getName(), next.getComponent().getClassName());

        final ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, next).setup().get();
        ((EditText) reset.findViewById(R.id.etPassword)).setText("newpass1");
        ((EditText) reset.findViewById(R.id.etConfirmPassword)).setText("newpass2");
        reset.findViewById(R.id.txtResetPassword).performClick();
        // Differing password fields are caught locally with a toast, before any request.
        assertEquals("Password Do Not Match", ShadowToast.getTextOfLatestToast());
        ((EditText) reset.findViewById(R.id.etConfirmPassword)).setText("newpass1");
        reset.findViewById(R.id.txtResetPassword).performClick();
        final Intent[] login = new Intent[1];
        // The reset request is asynchronous, so the test polls for the intent back to
        // LoginActivity.
        waitFor(() -> (login[0] = shadowOf(reset).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), login[0].getComponent().getClassName());

        // Direct server logins prove that the stored password was replaced, not just accepted on
        // screen.
        assertEquals("success", post("login", "mobile_no", mobile, "password", "newpass1").getString("status"));
        assertEquals("fail", post("login", "mobile_no", mobile, "password", "oldpass1").getString("status"));
    }

    @Test
    public void blockedAndUnknownMobilesGetNoOtp() throws Exception {
        // This mobile is expected to be blocked, so no OTP is sent.
        askOtp("9000000003");
        assertEquals("You Are Blocked", dialogText(R.id.txtTitle));
        // A number with no account gets a server message that names that number.
        askOtp("7000000000");
        assertEquals("Response from Server", dialogText(R.id.txtTitle));
        assertTrue(dialogText(R.id.txtMessage).contains("7000000000"));
    }
}
