/*
 * Robolectric test of KYC upload, reached from the profile screen's KYC link with the intent that
 * link starts. Tapping Upload is refused with a toast until the ID proof is picked, and again
 * until the address proof is picked. Once both pictures are set, the upload succeeds and a dialog
 * confirms it. A second screen built without extras must then show the server's "Approved" status
 * and both stored images, and must release its receivers when destroyed.
 */
package com.gardaza.profile;

import android.Manifest;
import android.content.Intent;

import com.gardaza.AppTestCase;
import com.gardaza.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.gardaza.profile.ProfileActivityTest.hasPicture;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** KYC documents from the profile. */
public class UploadKYCTest extends AppTestCase {

    @Test
    public void twoDocumentsAreUploadedAndKycIsApprovedOnTheNextLoad() throws Exception {
        signIn("9000000001");
        // The permission is granted up front, so picking a picture never stops at a permission
        // request.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitFor(() -> text(profile, R.id.etName).equals("Test User"));
        profile.findViewById(R.id.txtKYC).performClick();
        // The KYC screen is built from the profile's own intent, so it gets whatever extras the
        // profile passes.
        Intent intent = shadowOf(profile).getNextStartedActivity();
        final UploadKYC kyc = Robolectric.buildActivity(UploadKYC.class, intent).setup().get();

        kyc.findViewById(R.id.txtUpload).performClick();
        // The ID proof is checked first, so with nothing picked, this toast is the one shown.
        assertEquals("Please select the ID Proof!", ShadowToast.getTextOfLatestToast());
        kyc.findViewById(R.id.imageView1).performClick();
        pickImage(kyc);
        waitFor(() -> hasPicture(kyc, R.id.imageView1));
        kyc.findViewById(R.id.txtUpload).performClick();
        // With only the first image set, validation moves on to the address proof.
        assertEquals("Please select the Address Proof!", ShadowToast.getTextOfLatestToast());
        kyc.findViewById(R.id.imageView2).performClick();
        pickImage(kyc);
        waitFor(() -> hasPicture(kyc, R.id.imageView2));
        kyc.findViewById(R.id.txtUpload).performClick();
        waitFor(() -> "Your KYC documents have been uploaded.".equals(dialogText(R.id.txtMessage)));

        // opened again as the transfer screens open it: the status comes from the server
        int receivers = receivers();
        // The receiver count is taken before this second screen is built, so any receiver it
        // leaves behind changes the total.
        ActivityController<UploadKYC> controller = Robolectric.buildActivity(UploadKYC.class).setup();
        final UploadKYC again = controller.get();
        // The Upload label is replaced by the status the server returns, which is why its text is
        // polled.
        waitFor(() -> text(again, R.id.txtUpload).equals("Approved"));
        waitFor(() -> hasPicture(again, R.id.imageView1) && hasPicture(again, R.id.imageView2));
        controller.destroy();
        assertEquals(receivers, receivers());
    }
}
