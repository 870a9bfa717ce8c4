/*
 * Covers point transfer against the test server. This includes the option list from the menu, the
 * KYC gate that sends a user without documents to UploadKYC, and the UPI Wallet form with its OTP
 * check, balance limit and charges. It also covers the history screen the transfer opens.
 * upiWalletForm prepares a user who passes both gates: two offers installed, KYC and a photo
 * uploaded, then a fresh init reply stored so the app sees the new statuses. Utils.userId and
 * Utils.mobileNo are static values shared with the app. The last case stops the request queue so
 * screens are left before their replies.
 */
package com.gardaza.international_transfer;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gardaza.AppTestCase;
import com.gardaza.R;
import com.gardaza.Utils;
import com.gardaza.login.RegistrationActivityTest;
import com.gardaza.profile.UploadKYC;

import com.android.volley.RequestQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.gardaza.profile.ProfileActivityTest.openFromMenu;
import static com.gardaza.profile.ProfileActivityTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Transfer options, the gates, the form, the request and its history. */
public class TransferPointActivityTest extends AppTestCase {

    /** Two offers installed: 50 welcome + 55 Points, all the user's own. */
    public static void earnOffers() throws Exception {
        // With the welcome credit, these two install_app calls give the 105 Points the form shows
        // later.
        post("install_app", "user_id", Utils.userId, "app_id", "1", "package_name", "com.example.notes");
        post("install_app", "user_id", Utils.userId, "app_id", "2", "package_name", "com.example.weather");
    }

    /** The next activity the screen starts, once it has started one. */
    public static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off Robolectric's queue, so the assignment
        // inside the condition keeps the one found.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    public static String row(ListView list, int position, int id) {
        // Reads a TextView in the child at position; children are the laid-out rows, so the row
        // must be on screen.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void optionsAreListedAndMissingKycOpensItsUpload() throws Exception {
        signIn("9000000001");
        TransferPointDetailActivity detail = Robolectric.buildActivity(TransferPointDetailActivity.class,
                openFromMenu("international_transfer")).setup().get();
        final ListView list = (ListView) detail.findViewById(R.id.listView);
        // Two children mean both options from the reply have been laid out.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("International Transfer", text(detail, R.id.txtName));
        assertEquals("Global Wallet", row(list, 0, R.id.txtName));
        assertEquals("1 USD = 100 Points", row(list, 0, R.id.txtRate));

        // This user has no KYC, so the first option is refused with a toast and UploadKYC is
        // started instead.
        list.getChildAt(0).performClick();
        assertEquals("You have not upload your KYC. Please upload documents", ShadowToast.getTextOfLatestToast());
        assertEquals(UploadKYC.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    /** A user past the KYC and review gates with 105 Points; gives the intent of the UPI Wallet form. */
    private static Intent upiWalletForm() throws Exception {
        JSONObject user = signIn("9000000001");
        earnOffers();
        String photo = Base64.encodeToString(new byte[]{1, 2, 3}, Base64.DEFAULT);
        // The same small Base64 image is sent for both KYC fields and, below, for update_review.
        post("update_profile", "user_id", Utils.userId, "kyc_1", photo, "kyc_2", photo);
        post("update_review", "user_id", Utils.userId, "reviews_photo", photo);
        // the next start of the app keeps the user's new KYC and review statuses
        JSONObject start = post("initial", "email", user.getJSONObject("content").getString("email"), "version_code", "1");
        Utils.setUserDetail(start, app());
        // Reads the stored details back, so the values the screens use come from the new reply.
        Utils.getUserDetail(app());

        TransferPointDetailActivity detail = Robolectric.buildActivity(TransferPointDetailActivity.class,
                openFromMenu("domestic_transfer")).setup().get();
        final ListView options = (ListView) detail.findViewById(R.id.listView);
        waitFor(() -> options.getChildCount() == 2);
        assertEquals("UPI Wallet", row(options, 1, R.id.txtName));
        // The second option is UPI Wallet, and its tap must start the form whose intent is
        // returned.
        options.getChildAt(1).performClick();
        return nextStarted(detail);
    }

    @Test
    public void formComputesTheAmountRefusesMoreThanTheBalanceAndTheRequestLandsInHistory() throws Exception {
        final TransferPointActivity form = Robolectric.buildActivity(TransferPointActivity.class, upiWalletForm()).setup().get();
        // The form has loaded once the mobile message asks for verification.
        waitFor(() -> text(form, R.id.txtMobileMessage).equals("*Click here to verify now"));
        assertEquals("1 INR = 1 Points", text(form, R.id.txtValueNote));
        assertEquals("\u20b9 105", text(form, R.id.txtBalance));

        // the number is verified by the OTP sent to it, a wrong one is refused
        String mobile = newMobile();
        set(form, R.id.etId, mobile);
        form.findViewById(R.id.txtMobileMessage).performClick();
        waitFor(() -> RegistrationActivityTest.otpDialogShowing());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etOTP)).setText(RegistrationActivityTest.wrongOtp());
        // A wrong code brings a mismatch message in a dialog and leaves the number unverified.
        waitFor(() -> "OTP Do Not Match".equals(dialogText(R.id.txtMessage)));
        assertEquals("*Click here to verify now", text(form, R.id.txtMobileMessage));
        ShadowDialog.getLatestDialog().dismiss();
        form.findViewById(R.id.txtMobileMessage).performClick();
        waitFor(() -> RegistrationActivityTest.otpDialogShowing());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etOTP)).setText(lastOtp());
        waitFor(() -> text(form, R.id.txtMobileMessage).equals("*Verified"));
        ((RadioButton) form.findViewById(R.id.rbtnSelfCoin)).setChecked(true);
        set(form, R.id.etPoint, "200");
        form.findViewById(R.id.btnTransfer).performClick();
        // 200 Points is more than the 105 balance, so the transfer is refused with a toast.
        assertEquals("You Don't Have a enough credit in your wallet.", ShadowToast.getTextOfLatestToast());

        set(form, R.id.etPoint, "100");
        // At 1 INR per Point, 100 Points less the 5 INR charge gives 95.0.
        assertEquals("Final amount are 95.0 INR", text(form, R.id.txtFinalAmount));
        assertEquals("Transaction Charges are 5 INR", text(form, R.id.txtChargesNote));
        form.findViewById(R.id.btnTransfer).performClick();
        Intent next = nextStarted(form);
        // The form starts another TransferPointActivity with isPointTransfer set, which is then
        // opened as the history.
        assertTrue(next.getBooleanExtra("isPointTransfer", false));

        final TransferPointActivity history = Robolectric.buildActivity(TransferPointActivity.class, next).setup().get();
        // the history page is made by the pager's first layout
        waitFor(() -> history.findViewById(R.id.listView) != null && ((ListView) history.findViewById(R.id.listView)).getChildCount() == 1);
        ListView list = (ListView) history.findViewById(R.id.listView);
        // 105 less the 100 transferred leaves 5.
        assertEquals("\u20b9 5", text(history, R.id.txtBalance));
        assertEquals("Your Transaction is Pending", row(list, 0, R.id.txtStatus));
        // (?s) lets the dot match the line break; the header must name the 100 Points, UPI Wallet
        // and the verified number.
        assertTrue(row(list, 0, R.id.txtHeader).matches("(?s).* 100 Points to\nUPI Wallet with account number +" + mobile));
    }

    @Test
    public void aNumberVerifiedElsewhereStaysInTheFormAndLeavingEarlyIsQuiet() throws Exception {
        Intent intent = upiWalletForm();
        // verified in the profile screen, which keeps the number in memory only
        String mobile = newMobile();
        // The mobile_verify and update_profile calls verify the number on the server, and setting
        // Utils.mobileNo leaves it as that screen would.
        post("mobile_verify", "user_id", Utils.userId, "mobile_no", mobile);
        post("update_profile", "user_id", Utils.userId, "mobile_no", mobile, "otp", lastOtp());
        Utils.mobileNo = mobile;

        // Counted before the form exists, so destroying it must bring the count back.
        int receivers = receivers();
        ActivityController<TransferPointActivity> controller = Robolectric.buildActivity(TransferPointActivity.class, intent).setup();
        final TransferPointActivity form = controller.get();
        waitFor(() -> text(form, R.id.txtMobileMessage).equals("*Verified"));
        assertEquals(mobile, text(form, R.id.etId));
        // Opening the form must leave the shared number as it was.
        assertEquals(mobile, Utils.mobileNo);
        controller.destroy();
        assertEquals(receivers, receivers());

        // the list and the history left before their replies come back (the base class waits for them)
        Intent list = openFromMenu("domestic_transfer");
        receivers = receivers();
        // Set up and destroyed at once, so its reply comes back to a screen that is gone.
        Robolectric.buildActivity(TransferPointDetailActivity.class, list).setup().destroy();
        RequestQueue queue = Utils.getRequestQueue(app());
        // Stopping the queue keeps the history's request unanswered until the screen is destroyed;
        // the queue is started again afterwards for later tests.
        queue.stop();
        final ActivityController<TransferPointActivity> history = Robolectric.buildActivity(TransferPointActivity.class,
                new Intent().putExtra("isPointTransfer", true)).setup();
        // Waits only for the list view and not for rows, since no reply can arrive while the queue
        // is stopped.
        waitFor(() -> history.get().findViewById(R.id.listView) != null);
        history.destroy();
        queue.start();
        assertEquals(receivers, receivers());
    }
}
