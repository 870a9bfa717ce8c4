/*
 * Robolectric tests of the profile screen against the server that post() also queries. The first
 * test loads the signed-in user's profile and grants storage access by delivering the permission
 * result by hand. It then picks a photo, saves edited fields, and checks that a second screen
 * built without extras loads them back. The second test changes the mobile number, goes through
 * the OTP dialog once with a wrong code and once with the code sent, then reads the result from
 * the server. It finally checks that destroying the screen leaves the receiver count as it was.
 * hasPicture is also used by the KYC and screenshot upload tests.
 */
package com.gardaza.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.gardaza.AppTestCase;
import com.gardaza.R;
import com.gardaza.Utils;
import com.gardaza.login.RegistrationActivityTest;
import com.gardaza.menu.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ProfileActivityTest extends AppTestCase {

    /** Chooses the drawer entry with that id in a new main menu and gives back the intent it starts. */
    public static Intent openFromMenu(String id) throws Exception {
        // getNextStartedActivity takes the intent the drawer choice started, so the caller gets
        // the same extras the real menu passes.
        MainActivity main = openMenu(id);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The view must be an EditText; any other view type fails with a ClassCastException.
     */
    public static void set(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * This turns true once any drawable is set, so waitFor can poll it while an image loads in the
     * background.
     */
    static boolean hasPicture(Activity activity, int id) {
        return ((ImageView) activity.findViewById(id)).getDrawable() != null;
    }

    @Test
    public void profileIsLoadedEditedWithPhotoAndLoadedAgain() throws Exception {
        signIn("9000000001");
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, openFromMenu("profile")).setup().get();
        waitFor(() -> text(profile, R.id.etName).equals("Test User"));
        assertEquals("*Click here to verify now", text(profile, R.id.txtMobileMessage));

        // the photo: the system asks for storage access, the user allows it, then picks a picture
        profile.findViewById(R.id.imageViewUser).performClick();
        // Robolectric records the permission request instead of showing a system prompt, so its
        // request code and permissions are reused below to answer it.
        ShadowActivity.PermissionsRequest ask = shadowOf(profile).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, ask.requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grant is recorded first and the callback is then called directly, because no system
        // dialog would ever deliver it.
        profile.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        pickImage(profile);
        waitFor(() -> hasPicture(profile, R.id.imageViewUser));

        // The new number is kept so it can be compared with what the reloaded screen shows.
        String mobile = newMobile();
        set(profile, R.id.etName, "Meera Das");
        set(profile, R.id.etMobile, mobile);
        set(profile, R.id.etAddress, "4 Lake View");
        set(profile, R.id.etZipCode, "560001");
        profile.findViewById(R.id.txtUpdate).performClick();
        waitFor(() -> "Your profile has been updated.".equals(dialogText(R.id.txtMessage)));

        // This screen is built with no intent, so every value it shows has to come from the
        // server, which proves the update was stored.
        final ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitFor(() -> text(again, R.id.etName).equals("Meera Das") && hasPicture(again, R.id.imageViewUser));
        assertEquals(mobile, text(again, R.id.etMobile));
        assertEquals("4 Lake View", text(again, R.id.etAddress));
        assertEquals("560001", text(again, R.id.etZipCode));
    }

    @Test
    public void mobileIsVerifiedWithTheOtpSentAndAWrongOneIsRefused() throws Exception {
        signIn("9000000001");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS);
        // The count is taken before the screen exists, so the check after destroy covers
        // everything the screen registered.
        int receivers = receivers();
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        final ProfileActivity profile = controller.get();
        waitFor(() -> text(profile, R.id.etName).equals("Test User"));
        String mobile = newMobile();
        set(profile, R.id.etMobile, mobile);
        profile.findViewById(R.id.txtMobileMessage).performClick();
        waitFor(RegistrationActivityTest::otpDialogShowing);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etOTP)).setText(RegistrationActivityTest.wrongOtp());
        waitFor(() -> "OTP Do Not Match".equals(dialogText(R.id.txtMessage)));
        assertEquals("*Click here to verify now", text(profile, R.id.txtMobileMessage));
        // Dismissing the result dialog makes sure the next OTP dialog found is a new one.
        ShadowDialog.getLatestDialog().dismiss();

        profile.findViewById(R.id.txtMobileMessage).performClick();
        waitFor(RegistrationActivityTest::otpDialogShowing);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etOTP)).setText(lastOtp());
        waitFor(() -> text(profile, R.id.txtMobileMessage).equals("*Verified"));
        JSONObject content = post("get_profile", "user_id", Utils.userId).getJSONObject("content");
        assertEquals(mobile, content.getString("mobile_no"));
        // A mobile_status of "1" is what the server keeps once the number is verified.
        assertEquals("1", content.getString("mobile_status"));
        controller.destroy();
        assertEquals(receivers, receivers());
    }
}
