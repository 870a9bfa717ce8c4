/*
 * Robolectric test of the review-screenshot screen. Upload is refused with a toast until a
 * screenshot is picked. After a successful upload, a newly built screen must show the reviewed
 * state and the stored image from the server, and destroying it must leave the receiver count
 * unchanged.
 */
package com.gardaza.profile;

import android.Manifest;

import com.gardaza.AppTestCase;
import com.gardaza.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.gardaza.profile.ProfileActivityTest.hasPicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The review screenshot. */
public class UploadScreenshotTest extends AppTestCase {

    @Test
    public void screenshotIsUploadedAndKeptAsReviewed() throws Exception {
        signIn("9000000001");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final UploadScreenshot screen = Robolectric.buildActivity(UploadScreenshot.class).setup().get();
        // The screen's header text is set once its data arrives, so it serves as the sign that the
        // screen has loaded.
        waitFor(() -> text(screen, R.id.txtAppName).equals("Gardaza\nClick here to rate now!!!"));

        screen.findViewById(R.id.txtUpload).performClick();
        assertEquals("Please select the Screenshot!", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.imgReview).performClick();
        pickImage(screen);
        waitFor(() -> hasPicture(screen, R.id.imgReview));
        screen.findViewById(R.id.txtUpload).performClick();
        // Success is reported by a toast, not a dialog, so the latest toast is polled.
        waitFor(() -> "Your review screenshot has been uploaded.".equals(ShadowToast.getTextOfLatestToast()));

        int receivers = receivers();
        ActivityController<UploadScreenshot> controller = Robolectric.buildActivity(UploadScreenshot.class).setup();
        final UploadScreenshot again = controller.get();
        // The reopened screen takes its state from the server, and the Upload label then reads
        // "Review Uploaded".
        waitFor(() -> text(again, R.id.txtUpload).equals("Review Uploaded"));
        assertTrue(hasPicture(again, R.id.imgReview));
        controller.destroy();
        assertEquals(receivers, receivers());
    }
}
