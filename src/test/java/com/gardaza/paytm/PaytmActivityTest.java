/*
 * One long test of PaytmActivity after a sign-in and earned offers. It checks the charge and value
 * notes, the terms dialog, and verifying the Paytm mobile by OTP: a wrong code is refused and the
 * right one marks the number verified. It then sends a 100-point self request and checks the
 * history tab, which lists that request. Finally it stops the shared Volley queue, builds and
 * destroys an activity before its replies, restarts the queue, and compares the receivers count
 * with the value taken before the first activity.
 */
package com.gardaza.paytm;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.android.volley.RequestQueue;
import com.gardaza.AppTestCase;
import com.gardaza.R;
import com.gardaza.Utils;
import com.gardaza.login.RegistrationActivityTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.gardaza.international_transfer.TransferPointActivityTest.earnOffers;
import static com.gardaza.international_transfer.TransferPointActivityTest.nextStarted;
import static com.gardaza.international_transfer.TransferPointActivityTest.row;
import static com.gardaza.profile.ProfileActivityTest.openFromMenu;
import static com.gardaza.profile.ProfileActivityTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Paytm charges, terms, mobile verified by OTP, request and history. */
public class PaytmActivityTest extends AppTestCase {

    @Test
    public void chargesTermsOtpAndARequestThatLandsInHistory() throws Exception {
        signIn("9000000001");
        earnOffers();
        // openFromMenu gives the intent that the menu entry would start.
        Intent intent = openFromMenu("paytm");
        // Baseline count, taken before any PaytmActivity exists.
        int receivers = receivers();
        ActivityController<PaytmActivity> controller = Robolectric.buildActivity(PaytmActivity.class, intent).setup();
        final PaytmActivity paytm = controller.get();
        waitFor(() -> text(paytm, R.id.txtChargesNote).equals("Transaction Charges are 2%"));
        assertEquals("1 INR = 1 Points", text(paytm, R.id.txtValueNote));

        paytm.findViewById(R.id.chkTerms).performClick();
        waitFor(() -> "Terms And Condition".equals(dialogText(R.id.txtTitle)));
        assertTrue(dialogText(R.id.txtMessage).startsWith("1. The Paytm number must be verified by OTP before a request."));
        ShadowDialog.getLatestDialog().dismiss();

        // the number is verified by the OTP sent to it, a wrong one is refused
        String mobile = newMobile();
        set(paytm, R.id.etMobile, mobile);
        paytm.findViewById(R.id.txtMobileMessage).performClick();
        waitFor(() -> RegistrationActivityTest.otpDialogShowing());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etOTP)).setText(RegistrationActivityTest.wrongOtp());
        waitFor(() -> "OTP Do Not Match".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("*Click here to verify now", text(paytm, R.id.txtMobileMessage));
        paytm.findViewById(R.id.txtMobileMessage).performClick();
        waitFor(() -> RegistrationActivityTest.otpDialogShowing());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etOTP)).setText(lastOtp());
        // The right code changes the prompt to verified once the server replies.
        waitFor(() -> text(paytm, R.id.txtMobileMessage).equals("*Verified"));

        ((RadioButton) paytm.findViewById(R.id.rbtnSelfCoin)).setChecked(true);
        set(paytm, R.id.etPoint, "100");
        // A 2% charge on 100 points is 2, so the final amount is 98.0 INR.
        assertEquals("Final amount are 98.0 INR", text(paytm, R.id.txtFinalAmount));
        paytm.findViewById(R.id.txtRequest).performClick();
        // The request starts another PaytmActivity, built here from that intent, which shows the
        // history.
        ActivityController<PaytmActivity> historyController = Robolectric.buildActivity(PaytmActivity.class, nextStarted(paytm)).setup();
        final PaytmActivity history = historyController.get();
        // the history page is made by the pager's first layout
        waitFor(() -> history.findViewById(R.id.listView) != null && ((ListView) history.findViewById(R.id.listView)).getChildCount() == 1);
        ListView list = (ListView) history.findViewById(R.id.listView);
        // The balance header after the request is part of what is checked.
        assertEquals("\u20b9 5", text(history, R.id.txtBalance));
        assertEquals("Type: self Points", row(list, 0, R.id.txtType));
        // (?s) lets .* match across the line break inside the header text.
        assertTrue(row(list, 0, R.id.txtHeader).matches("(?s).* 100 Points to\nPaytm with mobile number +" + mobile));
        // Both activities are destroyed so that only the late one below can still hold receivers.
        controller.destroy();
        historyController.destroy();
        RequestQueue queue = Utils.getRequestQueue(app());
        // Stopping the queue holds back requests, so the next activity is destroyed before any
        // reply reaches it.
        queue.stop();
        final ActivityController<PaytmActivity> left = Robolectric.buildActivity(PaytmActivity.class).setup();
        waitFor(() -> left.get().findViewById(R.id.listView) != null);
        left.destroy();   // before its replies
        // After a restart the held requests run, and their replies arrive after the destroy.
        queue.start();
        // All registrations made by the three activities must be released again.
        assertEquals(receivers, receivers());
    }
}
