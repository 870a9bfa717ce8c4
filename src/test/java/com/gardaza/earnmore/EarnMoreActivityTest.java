package com.gardaza.earnmore;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.gardaza.AppTestCase;
import com.gardaza.R;
import com.gardaza.menu.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J18: the review screenshots, from the main menu's entry. */
public class EarnMoreActivityTest extends AppTestCase {

    /** The gallery: any picked image is the one file the test wrote. */
    public static class Gallery extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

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
        File png = File.createTempFile("shot", ".png");
        FileOutputStream out = new FileOutputStream(png);
        Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Gallery.path = png.getPath();
        Robolectric.setupContentProvider(Gallery.class, "gardaza.test.gallery");

        final EarnMoreActivity activity = openReview();
        waitFor(() -> text(activity, R.id.txtAppName).startsWith("Gardaza"));
        assertEquals("Upload", text(activity, R.id.txtUpload));

        int[] views = {R.id.imageView1, R.id.imageView2, R.id.imageView3};
        for (int i = 0; i < views.length; i++) {
            final int id = views[i];
            activity.findViewById(id).performClick();
            Intent pick = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://gardaza.test.gallery/" + i)));
            waitFor(() -> image(activity, id).getDrawable() != null);
        }

        activity.findViewById(R.id.txtUpload).performClick();
        assertEquals("Please select the screenshot4!", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.imageView4).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gardaza.test.gallery/4")));
        waitFor(() -> image(activity, R.id.imageView4).getDrawable() != null);
        activity.findViewById(R.id.txtUpload).performClick();
        waitFor(() -> "Your screenshots have been saved.".equals(ShadowToast.getTextOfLatestToast()));

        final EarnMoreActivity reopened = openReview();
        assertNull(image(reopened, R.id.imageView1).getDrawable());
        waitFor(() -> image(reopened, R.id.imageView4).getDrawable() != null);
        assertNotNull(image(reopened, R.id.imageView1).getDrawable());
    }
}
