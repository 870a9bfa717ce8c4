package com.gardaza.paytm;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.gardaza.AppTestCase;
import com.gardaza.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static com.gardaza.international_transfer.TransferPointActivityTest.earnOffers;
import static com.gardaza.international_transfer.TransferPointActivityTest.nextStarted;
import static com.gardaza.international_transfer.TransferPointActivityTest.row;
import static com.gardaza.profile.ProfileActivityTest.openFromMenu;
import static com.gardaza.profile.ProfileActivityTest.otpOf;
import static com.gardaza.profile.ProfileActivityTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J24: Paytm charges, terms, mobile verified by OTP, request and history. */
public class PaytmActivityTest extends AppTestCase {

    @Test
    public void chargesTermsOtpAndARequestThatLandsInHistory() throws Exception {
        signIn("9000000001");
        earnOffers();
        final PaytmActivity paytm = Robolectric.buildActivity(PaytmActivity.class, openFromMenu("paytm")).setup().get();
        waitFor(() -> text(paytm, R.id.txtChargesNote).equals("Transaction Charges are 2%"));
        assertEquals("1 INR = 1 Points", text(paytm, R.id.txtValueNote));

        paytm.findViewById(R.id.chkTerms).performClick();
        waitFor(() -> "Terms And Condition".equals(dialogText(R.id.txtTitle)));
        assertTrue(dialogText(R.id.txtMessage).startsWith("1. The Paytm number must be verified by OTP before a request."));
        ShadowDialog.getLatestDialog().dismiss();

        String mobile = newMobile();
        set(paytm, R.id.etMobile, mobile);
        paytm.findViewById(R.id.txtMobileMessage).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.etOTP) != null);
        Fragment form = null;
        for (Fragment f : paytm.getSupportFragmentManager().getFragments()) {
            form = f instanceof PaytmTransferFragment ? f : form;
        }
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etOTP)).setText(otpOf(form));
        waitFor(() -> text(paytm, R.id.txtMobileMessage).equals("*Verified"));

        ((RadioButton) paytm.findViewById(R.id.rbtnSelfCoin)).setChecked(true);
        set(paytm, R.id.etPoint, "100");
        assertEquals("Final amount are 98.0 INR", text(paytm, R.id.txtFinalAmount));
        paytm.findViewById(R.id.txtRequest).performClick();
        final PaytmActivity history = Robolectric.buildActivity(PaytmActivity.class, nextStarted(paytm)).setup().get();
        // the history page is made by the pager's first layout
        waitFor(() -> history.findViewById(R.id.listView) != null && ((ListView) history.findViewById(R.id.listView)).getChildCount() == 1);
        ListView list = (ListView) history.findViewById(R.id.listView);
        assertEquals("\u20b9 5", text(history, R.id.txtBalance));
        assertEquals("Type: self Points", row(list, 0, R.id.txtType));
        assertTrue(row(list, 0, R.id.txtHeader).matches("(?s).* 100 Points to\nPaytm with mobile number +" + mobile));
    }
}
