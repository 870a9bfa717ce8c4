/*
 * Opens the screenshot screen that the menu's review entry starts, picks an image into each of
 * four views and uploads them, then opens the screen again to see the saved images load back. A
 * second case checks that setting up and destroying the screen leaves the receivers count
 * unchanged. Robolectric records the intent MainActivity starts but does not launch it, so
 * openReview builds the activity from that intent.
 */
package com.gardaza.earnmore;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.gardaza.AppTestCase;
import com.gardaza.R;
import com.gardaza.menu.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The review screenshots, from the main menu's entry. */
public class EarnMoreActivityTest extends AppTestCase {

    /** Chooses the menu entry in the drawer and starts the activity it opens. */
    private EarnMoreActivity openReview() throws Exception {
        MainActivity main = openMenu("review");
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(EarnMoreActivity.class, started).setup().get();
    }

    private static ImageView image(Activity activity, int id) {
        return (ImageView) activity.findViewById(id);
    }

    @Test
    public void fourScreenshotsAreSavedAndShownOnReopen() throws Exception {
        signIn("9000000001");
        final EarnMoreActivity activity = openReview();
        // The app name text is taken as the sign that the screen's first reply has been shown.
        waitFor(() -> text(activity, R.id.txtAppName).startsWith("Gardaza"));
        assertEquals("Upload", text(activity, R.id.txtUpload));

        int[] views = {R.id.imageView1, R.id.imageView2, R.id.imageView3};
        for (final int id : views) {
            activity.findViewById(id).performClick();
            pickImage(activity);
            // Each image must be on its view before the next tap, so the picks cannot land on the
            // wrong view.
            waitFor(() -> image(activity, id).getDrawable() != null);
        }

        activity.findViewById(R.id.txtUpload).performClick();
        // With three of the four views filled, Upload is refused with a toast that names the
        // fourth.
        assertEquals("Please select the screenshot4!", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.imageView4).performClick();
        pickImage(activity);
        waitFor(() -> image(activity, R.id.imageView4).getDrawable() != null);
        activity.findViewById(R.id.txtUpload).performClick();
        waitFor(() -> "Your screenshots have been saved.".equals(ShadowToast.getTextOfLatestToast()));

        final EarnMoreActivity reopened = openReview();
        // Right after opening again the views are empty; the saved images appear only once loaded,
        // so the first is null before the wait and set after it.
        assertNull(image(reopened, R.id.imageView1).getDrawable());
        waitFor(() -> image(reopened, R.id.imageView4).getDrawable() != null);
        assertNotNull(image(reopened, R.id.imageView1).getDrawable());
    }

    @Test
    public void closedScreenReleasesItsReceivers() throws Exception {
        signIn("9000000001");
        Intent started = shadowOf(openMenu("review")).getNextStartedActivity();
        // Counted after the menu is open and before the screen exists, so the check after destroy
        // covers only what this screen registers.
        int before = receivers();
        final ActivityController<EarnMoreActivity> review = Robolectric.buildActivity(EarnMoreActivity.class, started).setup();
        waitFor(() -> text(review.get(), R.id.txtAppName).startsWith("Gardaza"));
        review.pause().stop().destroy();
        assertEquals(before, receivers());
    }
}
