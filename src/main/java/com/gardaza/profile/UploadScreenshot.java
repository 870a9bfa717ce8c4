/*
 * Lets the user pick a screenshot from the gallery, preview it and upload it to the server as
 * Base64, and on start fetches any screenshot and app-review details already stored for the user.
 * onCreate sets up the toolbar and title, then Init wires the clicks, initAds sets up the banner,
 * screen receiver, timer and home watcher, and finally getScreenshot runs. Tapping the image asks
 * for storage permission and opens the picker. onActivityResult then resolves the file path into
 * picturePath, and getBitmapFromPath decodes it. The bitmap field is shared: getScreenshot and
 * getBitmapFromPath write it on background threads, and the Upload click and uploadScreenshot read
 * it, so whichever task writes it last decides what gets uploaded.
 */
package com.gardaza.profile;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.gardaza.APIConstant;
import com.gardaza.HomeWatcher;
import com.gardaza.R;
import com.gardaza.ScreenReceiver;
import com.gardaza.Utils;
import com.gardaza.https.DataLoader;
import com.gardaza.permissionhelper.ActivityManagePermission;
import com.gardaza.permissionhelper.PermissionResult;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ActivityManagePermission for askCompactPermissions and openSettingsApp, which the image
 * tap uses to gate the gallery picker behind storage permission.
 */
public class UploadScreenshot extends ActivityManagePermission {
    private ImageView imgReview, imgAppIcon;
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int RESULT_LOAD_IMAGE = 1;
    /**
     * A null value means nothing can be uploaded; the Upload click checks this. It can hold either
     * the server copy from getScreenshot or a file picked by the user.
     */
    private Bitmap bitmap = null;
    /**
     * URL of the stored screenshot from the server; it keeps its initial value when the response
     * lacks reviews_photo.
     */
    private String photo = "";
    private TextView txtBalance, txtAppName, txtUpload;
    /**
     * Created with the activity, registered in initAds and unregistered in onDestroy.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    private HomeWatcher mHomeWatcher;
    /**
     * Set on the UI thread by onActivityResult and read by getBitmapFromPath on its background
     * thread.
     */
    private String picturePath;
    /**
     * Filled by getScreenshot; appLink is opened by the app layout click, appName and appIcon fill
     * the header in getScreenshot.onPostExecute.
     */
    private String appName = "", appIcon = "", appLink = "";

    /**
     * Blocking download and decode of an image URL, called from getScreenshot.doInBackground. It
     * returns null when an IOException occurs or when the bytes are not a decodable image.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap bitmap = null;
        try {
            // Applies a permit-all thread policy to the calling thread, so StrictMode does not
            // flag the network I/O that follows.
            if (Build.VERSION.SDK_INT > 9) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null rather than throwing when the stream is not an image.
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException e) {
        }
        return bitmap;
    }

    /**
     * Reads Utils.reviewStatus only here, so Approved versus Upload mode is fixed when the
     * activity is created, until getScreenshot may swap the listeners.
     */
    private void Init() {

        LinearLayout appLayout = (LinearLayout) findViewById(R.id.appLayout);
        appLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Before getScreenshot finishes, appLink is still its initial value. Any
                    // failure to start the viewer, such as no activity to handle it, is caught and
                    // logged.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appLink)));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        imgReview = (ImageView) findViewById(R.id.imgReview);
        // Preview takes half the screen height; Utils.screenHeight must already be set.
        imgReview.getLayoutParams().height = Utils.screenHeight / 2;

        imgReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In approved mode the tap only shows a toast. getScreenshot.onPostExecute may
                // later replace this whole listener when reviews_status is "1".
                if (Utils.reviewStatus) {
                    Toast.makeText(UploadScreenshot.this, "Congratulations!!! Your Screenshot was Already Approved", Toast.LENGTH_SHORT).show();
                } else {
                    // Only permissionGranted opens the picker, with RESULT_LOAD_IMAGE. A plain
                    // denial does nothing, and a permanent denial sends the user to the app's
                    // settings.
                    askCompactPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionResult() {
                        @Override
                        public void permissionGranted() {
                            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, RESULT_LOAD_IMAGE);
                        }
                        @Override
                        public void permissionDenied() {
                        }
                        @Override
                        public void permissionForeverDenied() {
                            openSettingsApp(UploadScreenshot.this);
                        }
                    });

                }
            }
        });

        txtAppName = (TextView) findViewById(R.id.txtAppName);
        txtAppName.setTypeface(Utils.font, Typeface.BOLD);

        imgAppIcon = (ImageView) findViewById(R.id.imgAppIcon);
        // Square icon, one fifth of the screen width on each side.
        imgAppIcon.getLayoutParams().width = Utils.screenWidth / 5;
        imgAppIcon.getLayoutParams().height = Utils.screenWidth / 5;

        txtUpload = (TextView) findViewById(R.id.txtUpload);
        txtUpload.setTypeface(Utils.font);

        if (Utils.reviewStatus) {
            txtUpload.setText("Approved");
            txtUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(UploadScreenshot.this, "Congratulations!!! Your Screenshot was Already Approved", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            txtUpload.setText("Upload");
            txtUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bitmap may be the server copy loaded by getScreenshot, so Upload can
                    // resend it without a new pick.
                    if (bitmap == null) {
                        Toast.makeText(UploadScreenshot.this, "Please select the Screenshot!", Toast.LENGTH_SHORT).show();
                    } else {
                        new uploadScreenshot().execute(APIConstant.API_UPLOAD_SCREENSHOT);
                    }
                }
            });
        }
    }

    /**
     * Shows Utils.balance in the toolbar; txtBalance must be looked up first, as onCreate does.
     */
    private void setActionbarBalance(Context context) {
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        txtBalance.setText(Utils.balance);
    }

    private void initAds() {
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // The overlay is hidden when ads are clickable and shown otherwise; its empty click
        // listener consumes taps on it.
        if (Utils.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // The banner is built only when Utils.bannerIds is set, using the first id. A failing
        // getString(0) is caught here, so the receiver, timer and home watcher below are still set
        // up.
        if (Utils.bannerIds != null) {
            try {
                final AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(0));
                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }
                ((LinearLayout) findViewById(R.id.adView)).addView(adView);
                // Keeps Utils.isClickedOnFullScreen true only while the ad is open.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        Utils.isClickedOnFullScreen = true;
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        Utils.isClickedOnFullScreen = false;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Registers for screen on and off; onDestroy unregisters the same receiver, so this must
        // run before the activity is destroyed.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        this.registerReceiver(mReceiver, filter);

        // Starts the shared timer at the current time and marks the screen clickable; a home press
        // or long press clears that flag.
        Utils.setTimer(UploadScreenshot.this, Calendar.getInstance().getTimeInMillis());
        Utils.isClickable = true;

        mHomeWatcher = new HomeWatcher(this);
        mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                Utils.isClickable = false;
            }

            @Override
            public void onHomeLongPressed() {
                Utils.isClickable = false;
            }
        });
        // Paired with stopWatch in onDestroy.
        mHomeWatcher.startWatch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Relies on initAds having registered the receiver and created mHomeWatcher, which
        // onCreate always does.
        unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenshot);
        // txtBalance must be assigned before setActionbarBalance dereferences it.
        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        setActionbarBalance(UploadScreenshot.this);

        String name = "Upload Screenshot";

        // The title comes from the "name" extra when present; otherwise the default string is
        // kept.
        Bundle bun = getIntent().getExtras();
        if (bun != null) {
            if (bun.containsKey("name")) {
                name = bun.getString("name");
            }
        }

        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);
        txtName.setText(name);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Both a tap on the toolbar and on its navigation icon close the screen.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Init must run before getScreenshot because its onPostExecute uses imgReview, txtUpload,
        // txtAppName and imgAppIcon assigned in Init.
        Init();
        initAds();
        new getScreenshot().execute(APIConstant.API_GET_SCREENSHOT);
    }

    /**
     * Encodes as JPEG at quality 20 and then as Base64 with Base64.DEFAULT, which wraps lines.
     * Returns "" when compression throws, for example on a null bitmap.
     */
    public String getBase64FromBitmap(Bitmap bmp) {
        String imgString = "";
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Quality 20 keeps the byte count low before Base64 and URL encoding enlarge it in the
            // form body.
            bmp.compress(Bitmap.CompressFormat.JPEG, 20, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            imgString = Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch (Exception ex) {
        }
        return imgString;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks, other request codes and null data skip straight to super.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {
            try {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // If the query returns null, the resulting NullPointerException is caught by the
                // outer catch and no decode starts.
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                try {
                    // An empty cursor makes getString throw; the finally clause still closes the
                    // cursor before the outer catch logs the error.
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    picturePath = cursor.getString(columnIndex);
                } finally {
                    cursor.close();
                }
                // Decoding runs off the UI thread. The path travels through picturePath, so the
                // empty argument is ignored.
                new getBitmapFromPath().execute("");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A "success" status shows the server message as a toast, and any other status shows it in an
     * error dialog. Invalid JSON or a missing key shows the generic internet error instead.
     */
    private void parseScreenshotResponse(String jsonResp) {
        try {
            JSONObject jsonObject = new JSONObject(jsonResp);
            if (jsonObject.getString("status").equals("success")) {
                Toast.makeText(UploadScreenshot.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
            } else {
                Utils.showErrorDialog(UploadScreenshot.this, Utils.internetErrorTitle, jsonObject.getString("message"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Utils.showErrorDialog(UploadScreenshot.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    /**
     * Sends user_id and the Base64 screenshot. The result is true whenever a response body
     * arrives, whatever the HTTP status. Interpreting the body is left to parseScreenshotResponse.
     */
    private class uploadScreenshot extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;
        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A translucent, untitled dialog with a transparent background serves as a full-screen
            // spinner; whether back cancels it follows Utils.isDialogCancelable.
            progressDialog = new Dialog(UploadScreenshot.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.show();
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
            final ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
            // The old drawable's bounds are copied onto the replacement so the new spinner keeps
            // the same size.
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, UploadScreenshot.this));
            progressBar.getIndeterminateDrawable().setBounds(bounds);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... url) {

            Boolean res = false;
            try {
                HttpClient client = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url[0]);

                httpPost.setHeader("Accept", "application/json");

                List<NameValuePair> nameValuePair = new ArrayList<>();
                nameValuePair.add(new BasicNameValuePair("user_id", Utils.userId));
                // Reads the shared bitmap on the background thread. If compression fails, the
                // field is sent as an empty string.
                nameValuePair.add(new BasicNameValuePair("reviews_photo", getBase64FromBitmap(bitmap)));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);

                // The request goes out through DataLoader.secureLoadData with the same pairs; the
                // body is only stored here and parsed on the UI thread.
                DataLoader dataLoader = new DataLoader();
                final HttpResponse response = dataLoader.secureLoadData(url[0], nameValuePair);
                final HttpEntity httpEntity = response.getEntity();

                if (httpEntity != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                    res = true;
                } else {
                    res = false;
                }
            } catch (Exception ex) {
                res = false;
            }
            return res;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog is dismissed before either outcome is handled.
            progressDialog.dismiss();
            if (result) {

                parseScreenshotResponse(responseString);

            } else {
                Toast.makeText(UploadScreenshot.this, "Server Error. Please check network connection.", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Posts user_id and, on a success status, stores the review fields and downloads the stored
     * screenshot in the background. onPostExecute then fills the views and may switch the screen
     * to "Review Uploaded" mode.
     */
    private class getScreenshot extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;
        private String responseString;

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(UploadScreenshot.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.show();
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
            final ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, UploadScreenshot.this));
            progressBar.getIndeterminateDrawable().setBounds(bounds);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... url) {
            Boolean res = false;
            try {
                HttpClient client = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url[0]);

                httpPost.setHeader("Accept", "application/json");

                List<NameValuePair> nameValuePair = new ArrayList<>();
                nameValuePair.add(new BasicNameValuePair("user_id", Utils.userId));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);

                DataLoader dataLoader = new DataLoader();
                final HttpResponse response = dataLoader.secureLoadData(url[0], nameValuePair);
                final HttpEntity httpEntity = response.getEntity();

                if (httpEntity != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                    JSONObject jsonObject = new JSONObject(responseString);
                    // A non-success status leaves the fields and bitmap untouched, but the task
                    // still reports true.
                    if (jsonObject.getString("status").equals("success")) {
                        // The other three keys are read only when reviews_photo exists, and a
                        // missing one throws. For example, reviews_photo present but
                        // app_review_link absent makes res false, so the user sees the server
                        // error toast even though photo was already set.
                        if (jsonObject.has("reviews_photo")) {
                            photo = jsonObject.getString("reviews_photo");
                            appIcon = jsonObject.getString("app_review_logo");
                            appName = jsonObject.getString("app_review_name");
                            appLink = jsonObject.getString("app_review_link");
                        }
                        // Runs for every success status, with whatever photo holds. A null result
                        // leaves imgReview unchanged in onPostExecute.
                        bitmap = getBitmapFromURL(photo);
                    }
                    // True for any response body; onPostExecute parses the body again to choose
                    // the mode.
                    res = true;
                } else {
                    res = false;
                }
            } catch (Exception ex) {
                res = false;
            }
            return res;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result) {
                if (bitmap != null) {
                    imgReview.setImageBitmap(bitmap);
                }

                try{
                    // Appends a second line prompting the user to rate; with an empty appName only
                    // the prompt is visible.
                    txtAppName.setText(appName+"\nClick here to rate now!!!");
                    // Picasso shows the loading drawable until the icon arrives and the not-found
                    // drawable on failure. Exceptions thrown while starting the load are caught so
                    // the status handling below still runs.
                    Picasso.with(UploadScreenshot.this).load(appIcon).error(R.drawable.ic_no_found).placeholder(R.drawable.ic_loading).into(imgAppIcon);
                }catch (Exception ex){
                    ex.printStackTrace();
                }

                // Default text, used only when a "1" status arrives without a message key.
                String message = "Review already uploaded. Wait until it will approved.";
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    if (jsonObject.getString("status").equals("success")) {
                        // Defaults to "0", and only the exact string "1" switches modes. For
                        // example, {"status":"success","reviews_status":"1","message":"X"} makes
                        // both the image and the button show a dialog reading "X", replacing the
                        // picker and upload listeners.
                        String review_status = "0";
                        if (jsonObject.has("reviews_status")) {
                            review_status = jsonObject.getString("reviews_status");
                        }
                        if (jsonObject.has("message")) {
                            message = jsonObject.getString("message");
                        }
                        if (review_status.equals("1")) {
                            final String message1 = message;
                            imgReview.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Utils.showErrorDialog(UploadScreenshot.this, "Response", message1);
                                }
                            });
                            txtUpload.setText("Review Uploaded");
                            txtUpload.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Utils.showErrorDialog(UploadScreenshot.this, "Response", message1);
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(UploadScreenshot.this, "Server Error. Please check network connection.", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Decodes the picked file into the shared bitmap field and shows it in the preview.
     */
    private class getBitmapFromPath extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(UploadScreenshot.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.show();
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
            final ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, UploadScreenshot.this));
            progressBar.getIndeterminateDrawable().setBounds(bounds);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... url) {

            Boolean res = false;
            try {

                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // Half the width and height, as the app's other pickers decode a photo.
                bmOptions.inSampleSize = 2;
                // With inSampleSize 2, a 4000x3000 photo decodes to 2000x1500. decodeFile returns
                // null for a missing or undecodable file, which overwrites any server copy and
                // makes Upload ask for a new selection.
                bitmap = BitmapFactory.decodeFile(picturePath, bmOptions);

                res = true;
            } catch (Exception ex) {
                try {
                    ex.printStackTrace();
                    // A failed decode still counts as done; onPostExecute checks the bitmap
                    res = true;
                } catch (Exception ex1) {
                    res = false;
                }
            }
            return res;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Both checks are needed, since a true result does not guarantee the decode produced a
            // bitmap.
            if (result && bitmap != null) {
                imgReview.setImageBitmap(bitmap);
            }
        }

    }
}
