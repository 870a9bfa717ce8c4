/*
 * Lets the user view and submit two identity images: tapping the first image view picks an ID
 * proof and tapping the second picks an address proof, each from the device gallery after a
 * storage permission check. The isFrontSide flag set by the tap decides which of bitmap1 or
 * bitmap2 the picked file is decoded into. onActivityResult stores picturePath, and
 * getBitmapFromPath then reads both fields on a worker thread. Upload sends both bitmaps as Base64
 * JPEG form fields together with the user id, then shows the server's message. On creation the
 * screen fills the two views either from image URLs passed as intent extras or from URLs returned
 * by a profile request, which may also switch the upload button to an approved state.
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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Extends the permission-helper activity so askCompactPermissions and openSettingsApp are
 * available for the gallery picks. The screen-on/off receiver and home watcher that initAds sets
 * up are released again in onDestroy.
 */
public class UploadKYC extends ActivityManagePermission {

    private TextView txtBalance;
    private TextView txtUpload;
    /**
     * imageView1 shows the ID proof held in bitmap1, and imageView2 shows the address proof held
     * in bitmap2.
     */
    private ImageView imageView1, imageView2;
    /**
     * Filesystem path of the latest gallery pick. onActivityResult writes it and getBitmapFromPath
     * reads it. It holds only one path, so each pick must be decoded before the next pick replaces
     * it.
     */
    private String picturePath;
    /**
     * One request code serves both gallery picks; the side is told apart by isFrontSide, not by
     * this code.
     */
    private static final int RESULT_LOAD_IMAGE = 1;
    /**
     * Null until an image is decoded or downloaded. The upload button checks both for null before
     * sending, and uploadKYC encodes them on its worker thread.
     */
    private Bitmap bitmap1 = null, bitmap2 = null;

    /**
     * Set by the tap on imageView1 (true) or imageView2 (false) before the picker opens, and read
     * again after the pick returns, so it chooses the slot for the decoded bitmap.
     */
    private boolean isFrontSide = true;
    /**
     * Image URLs for the two documents. They are filled from intent extras or from the profile
     * reply and handed to getBitmapFromURL; both start as empty strings.
     */
    private String kyc_1 = "", kyc_2 = "";

    /**
     * Posts the user id and both selected images to the URL given as the first argument, then
     * shows the parsed reply. It is started only after the upload button has checked that both
     * bitmaps are non-null.
     */
    private class uploadKYC extends AsyncTask<String, Void, Boolean> {

        private Dialog progressDialog;
        /**
         * Raw response body. doInBackground sets it only when the response has an entity, and
         * onPostExecute reads it only when the result is true.
         */
        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A translucent, titleless dialog using the shared progress layout; whether it can be
            // cancelled follows the shared Utils.isDialogCancelable flag.
            progressDialog = new Dialog(UploadKYC.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.show();
            TextView txtPleaseWait = progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
            ProgressBar progressBar = progressDialog.findViewById(R.id.progressBar);
            // The old spinner drawable's bounds are saved and applied to its replacement, so the
            // new spinner keeps the same size and position.
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, UploadKYC.this));
            progressBar.getIndeterminateDrawable().setBounds(bounds);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                HttpPost httpPost = new HttpPost(strings[0]);
                httpPost.setHeader("Accept", "application/json");

                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                nameValuePair.add(new BasicNameValuePair("user_id", Utils.userId));
                // Each image becomes a Base64 JPEG string. If encoding throws, getBase64FromBitmap
                // returns an empty string and the field is still sent.
                nameValuePair.add(new BasicNameValuePair("kyc_1", getBase64FromBitmap(bitmap1)));
                nameValuePair.add(new BasicNameValuePair("kyc_2", getBase64FromBitmap(bitmap2)));
                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePair);
                formEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(formEntity);

                DataLoader dataLoader = new DataLoader();
                // The request goes through DataLoader with the same URL and name-value list. A
                // true result means only that a body was read, not that the server accepted the
                // images.
                HttpResponse httpResponse = dataLoader.secureLoadData(strings[0], nameValuePair);
                HttpEntity responseEntity = httpResponse.getEntity();

                if (responseEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    return true;
                } else {
                    return false;
                }
            } catch (Exception ignored) {
            }
            // Any exception, such as a network failure or a null response, ends here and is
            // reported as the generic server error toast.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The spinner is dismissed before either outcome is shown, so the dialog from
            // parseKYCResponse appears without the spinner over it.
            progressDialog.dismiss();
            if (aBoolean) {
                parseKYCResponse(responseString);
            } else {
                Toast.makeText(UploadKYC.this, "Server Error. Please check network connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Decodes the file at picturePath off the main thread into the bitmap slot chosen by
     * isFrontSide, then shows it in the matching image view.
     */
    private class getBitmapFromPath extends AsyncTask<String, Void, Boolean> {

        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(UploadKYC.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.show();
            TextView txtPleaseWait = progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
            ProgressBar progressBar = progressDialog.findViewById(R.id.progressBar);
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, UploadKYC.this));
            progressBar.getIndeterminateDrawable().setBounds(bounds);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // Half the width and height, as the app's other pickers decode a photo.
                final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inSampleSize = 2;
                // isFrontSide is read here on the worker thread, so it must still hold the value
                // set by the tap that opened the picker.
                if (isFrontSide) {
                    bitmap1 = BitmapFactory.decodeFile(picturePath, bmOptions);
                } else {
                    bitmap2 = BitmapFactory.decodeFile(picturePath, bmOptions);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Always returns true. decodeFile returns null for a file it cannot read, which
            // overwrites the chosen slot with null.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progressDialog.dismiss();
            if (aBoolean) {
                if (isFrontSide) {
                    // A null bitmap leaves the previous picture on screen, but the slot itself is
                    // now null, so the upload button will ask for this image again.
                    if (bitmap1 != null) {
                        imageView1.setImageBitmap(bitmap1);
                    }
                } else {
                    if (bitmap2 != null) {
                        imageView2.setImageBitmap(bitmap2);
                    }
                }
            }
        }
    }

    /**
     * Downloads and decodes an image synchronously and returns null when an IOException occurs.
     * Only IOException is caught here; other exceptions reach the callers, getKYC and getProfile,
     * which catch them. Both call this from AsyncTask worker threads.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap myBitmap = null;
        try {
            if (Build.VERSION.SDK_INT > 9) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null when the bytes are not a decodable image, and that null is
            // passed back as is.
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException ignored) {
        }
        return myBitmap;
    }

    /**
     * Sizes the image views and labels from the shared screen height, then wires the pick and
     * upload handlers according to Utils.kycStatus. For example, a screenHeight of 1920 gives
     * image views 640 high and labels 128 high.
     */
    private void Init() {
        imageView1 = (ImageView) findViewById(R.id.imageView1);
        imageView1.getLayoutParams().height = Utils.screenHeight / 3;

        imageView2 = (ImageView) findViewById(R.id.imageView2);
        imageView2.getLayoutParams().height = Utils.screenHeight / 3;

        TextView txtSelect1 = (TextView) findViewById(R.id.txtSelect1);
        txtSelect1.setTypeface(Utils.font);
        txtSelect1.getLayoutParams().height = Utils.screenHeight / 15;

        imageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once KYC is approved, a tap only shows a toast and never opens the picker.
                if (Utils.kycStatus) {
                    Toast.makeText(UploadKYC.this, "Congratulations!!! Your KYC is Already Approved", Toast.LENGTH_SHORT).show();
                } else {
                    // Set before the permission request so the value is already in place when
                    // onActivityResult starts the decode.
                    isFrontSide = true;
                    askCompactPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionResult() {
                        @Override
                        public void permissionGranted() {
                            // ACTION_PICK on the external images collection returns a content URI,
                            // which onActivityResult resolves to a file path.
                            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(i, RESULT_LOAD_IMAGE);
                        }

                        @Override
                        public void permissionDenied() {

                        }

                        @Override
                        public void permissionForeverDenied() {
                            // Send the user to the app settings
                            openSettingsApp(UploadKYC.this);
                        }
                    });
                }
            }
        });

        TextView txtSelect2 = (TextView) findViewById(R.id.txtSelect2);
        txtSelect2.setTypeface(Utils.font);
        txtSelect2.getLayoutParams().height = Utils.screenHeight / 15;

        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.kycStatus) {
                    Toast.makeText(UploadKYC.this, "Congratulations!!! Your KYC is Already Approved", Toast.LENGTH_SHORT).show();
                } else {
                    // Marks the address-proof slot as the target of this pick; it is read later by
                    // getBitmapFromPath.
                    isFrontSide = false;
                    askCompactPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionResult() {
                        @Override
                        public void permissionGranted() {
                            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(i, RESULT_LOAD_IMAGE);
                        }

                        @Override
                        public void permissionDenied() {

                        }

                        @Override
                        public void permissionForeverDenied() {
                            // Send the user to the app settings
                            openSettingsApp(UploadKYC.this);
                        }
                    });
                }
            }
        });

        txtUpload = (TextView) findViewById(R.id.txtUpload);
        txtUpload.setTypeface(Utils.font);

        // kycStatus is read only once, here. An approval reported later by getProfile switches the
        // button itself in its onPostExecute.
        if (Utils.kycStatus) {
            txtUpload.setText("Approved");
            txtUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.showErrorDialog(UploadKYC.this, "Warning", "Congratulations!!! Your KYC is Already Approved");
                }
            });
        } else {
            txtUpload.setText("Upload");
            txtUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The ID proof is checked first, so with neither image picked only the ID
                    // message appears.
                    if (bitmap1 == null) {
                        Toast.makeText(UploadKYC.this, "Please select the ID Proof!", Toast.LENGTH_SHORT).show();
                    } else if (bitmap2 == null) {
                        Toast.makeText(UploadKYC.this, "Please select the Address Proof!", Toast.LENGTH_SHORT).show();
                    } else {
                        // API_UPDATE_PROFILE becomes strings[0] in uploadKYC and serves as the
                        // request URL.
                        new uploadKYC().execute(APIConstant.API_UPDATE_PROFILE);
                    }
                }
            });
        }
    }

    /**
     * Copies the shared Utils.balance text into the toolbar label. txtBalance must already be
     * found, as onCreate does before calling this.
     */
    private void setActionbarBalance(Context context) {
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        txtBalance.setText(Utils.balance);
    }

    /**
     * Shows a banner ad when ad ids exist, then registers the screen receiver, starts the shared
     * timer and starts the home watcher. onDestroy undoes the receiver and the watcher, so this
     * must run exactly once per onCreate.
     */
    private void initAds() {
        ImageView adsImageView = (ImageView) findViewById(R.id.imageView);
        // The overlay image is hidden when ads are clickable and shown otherwise; its click
        // listener is empty, so it only absorbs taps.
        if (Utils.isAdsClickable) {
            adsImageView.setVisibility(View.INVISIBLE);
        } else {
            adsImageView.setVisibility(View.VISIBLE);
        }
        adsImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        /*--------------------- BANNER ADD ---------------------*/
        if (Utils.bannerIds != null) {
            try {
                /*-------------------- Create an ad request --------------------*/
                AdRequest adRequest = new AdRequest.Builder().build();
                /*-------------------- Create an ad --------------------*/
                AdView adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                // Only the first banner id is used. Any exception while building or placing the
                // banner is printed below, and the screen carries on without it.
                adView.setAdUnitId(Utils.bannerIds.getString(0));
                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }
                /*-------------------- Add the AdView to the view hierarchy --------------------*/
                LinearLayout layout = (LinearLayout) findViewById(R.id.adView);
                layout.addView(adView);
                // The listener sets the static Utils.isClickedOnFullScreen flag while an ad
                // overlay is open and clears it when the overlay closes.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        /*-------------------- Code to be executed when an ad opens an overlay that covers the screen. --------------------*/
                        Utils.isClickedOnFullScreen = true;
                    }


                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        /*-------------------- Code to execute when the user is about to return to the app after tapping on an ad. --------------------*/
                        Utils.isClickedOnFullScreen = false;
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Registers the ScreenReceiver for screen-on and screen-off broadcasts. onDestroy
        // unregisters it unconditionally, which relies on this registration having happened.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);
        // Starts the shared timer from the current time in milliseconds.
        Utils.setTimer(UploadKYC.this, Calendar.getInstance().getTimeInMillis());
        // Utils.isClickable is set true here and cleared by either home-button callback below.
        Utils.isClickable = true;
        mHomeWatcher = new HomeWatcher(UploadKYC.this);
        mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                // Do something when home is pressed
                Utils.isClickable = false;
            }

            @Override
            public void onHomeLongPressed() {
                // Do something when home is long pressed
                Utils.isClickable = false;
            }
        });
        mHomeWatcher.startWatch();
    }
    /**
     * Created together with the activity, registered in initAds and unregistered in onDestroy.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    private HomeWatcher mHomeWatcher;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both calls assume initAds has run, because it registers mReceiver and creates
        // mHomeWatcher.
        unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }

    /**
     * Downloads the images at kyc_1 and kyc_2, which come from the intent extras, and shows
     * whichever ones loaded.
     */
    private class getKYC extends AsyncTask<String, Void, Boolean> {

        private Dialog progressDialog;
        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(UploadKYC.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.show();
            TextView txtPleaseWait = progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
            ProgressBar progressBar = progressDialog.findViewById(R.id.progressBar);
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, UploadKYC.this));
            progressBar.getIndeterminateDrawable().setBounds(bounds);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                bitmap1 = getBitmapFromURL(kyc_1);
                bitmap2 = getBitmapFromURL(kyc_2);
                // getBitmapFromURL turns IO failures into null, so this usually returns true even
                // when neither image loaded. onPostExecute then leaves those views unchanged.
                return true;
            } catch (Exception ignored) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progressDialog.dismiss();
            if (aBoolean) {
                if (bitmap1 != null) {
                    imageView1.setImageBitmap(bitmap1);
                }
                if (bitmap2 != null) {
                    imageView2.setImageBitmap(bitmap2);
                }
            } else {
                Toast.makeText(UploadKYC.this, "Server Error. Please check network connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Compresses a bitmap to JPEG and returns its bytes as Base64 using the DEFAULT flag, which
     * inserts line breaks. A null bitmap throws inside the try, and the empty string is returned
     * instead.
     */
    public String getBase64FromBitmap(Bitmap bm) {
        String encodedString = "";
        ByteArrayOutputStream baos;
        try {
            baos = new ByteArrayOutputStream();
            // Quality 20 out of 100 gives up image detail in exchange for a smaller form body.
            bm.compress(Bitmap.CompressFormat.JPEG, 20, baos);
            byte[] byteArray = baos.toByteArray();
            encodedString = Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch (Exception ex) {
        }
        return encodedString;
    }

    /**
     * Sets up the toolbar so that a tap on the bar or on its navigation icon closes the screen. It
     * then runs Init and initAds and decides where the existing images come from.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kyc);
        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        setActionbarBalance(UploadKYC.this);
        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);
        txtName.setText("KYC");
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Init();
        initAds();

        // Extras containing kyc_1 mean the URLs are already known, so getKYC downloads them
        // directly; kyc_2 is read without its own check.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("kyc_1")) {
                kyc_1 = bundle.getString("kyc_1");
                kyc_2 = bundle.getString("kyc_2");
                new getKYC().execute("");
            } else {
                // With no kyc_1 extra, or with no extras at all, the profile request supplies the
                // URLs and the approval state.
                new getProfile().execute(APIConstant.API_GET_PROFILE);
            }
        } else {
            new getProfile().execute(APIConstant.API_GET_PROFILE);
        }
    }

    /**
     * Posts the user id to the profile URL and reads profile_status, message and the two image
     * URLs from the JSON reply. It downloads both images on the worker thread, and if
     * profile_status is "1" it switches the upload button to Approved.
     */
    private class getProfile extends AsyncTask<String, Void, Boolean> {

        private Dialog progressDialog;
        private String responseString;

        /**
         * Text shown by the Approved button's dialog: the reply's message, or the fixed default
         * when the reply has none.
         */
        private String message;
        boolean profileStatus;

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(UploadKYC.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.show();
            TextView txtPleaseWait = progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
            ProgressBar progressBar = progressDialog.findViewById(R.id.progressBar);
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, UploadKYC.this));
            progressBar.getIndeterminateDrawable().setBounds(bounds);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                HttpPost httpPost = new HttpPost(strings[0]);
                httpPost.setHeader("Accept", "application/json");

                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                nameValuePair.add(new BasicNameValuePair("user_id", Utils.userId));
                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePair);
                formEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(formEntity);

                DataLoader dataLoader = new DataLoader();
                HttpResponse httpResponse = dataLoader.secureLoadData(strings[0], nameValuePair);
                HttpEntity responseEntity = httpResponse.getEntity();
                if (responseEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());

                    JSONObject jsonObject = new JSONObject(responseString);

                    // Defaults to "0" when the field is absent, so profileStatus is true only for
                    // an explicit "1". For example, "1" gives true, while "2" or a missing field
                    // gives false.
                    String profile_status = "0";

                    if (jsonObject.has("profile_status")) {
                        profile_status = jsonObject.getString("profile_status");
                    }

                    if(jsonObject.has("message")){
                        message = jsonObject.getString("message");
                    } else {
                        message = "KYC Already Updated";
                    }

                    profileStatus = profile_status.equals("1");

                    // getString throws when status is missing, which sends control to the catch
                    // and the server error toast.
                    if (jsonObject.getString("status").equals("success")) {

                        // A URL missing from the reply leaves the earlier value of kyc_1 or kyc_2
                        // in place.
                        if(jsonObject.has("kyc_1")){
                            kyc_1 = jsonObject.getString("kyc_1");
                        }

                        if(jsonObject.has("kyc_2")){
                            kyc_2 = jsonObject.getString("kyc_2");
                        }
                        // The images are fetched only when status is success.
                        bitmap1 = getBitmapFromURL(kyc_1);
                        bitmap2 = getBitmapFromURL(kyc_2);
                    }
                    // Returns true even when status is not success, so onPostExecute still applies
                    // profileStatus and shows any bitmaps already held.
                    return true;
                } else {
                    return false;
                }
            } catch (Exception ignored) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progressDialog.dismiss();
            if (aBoolean) {
                if (bitmap1 != null) {
                    imageView1.setImageBitmap(bitmap1);
                }
                if (bitmap2 != null) {
                    imageView2.setImageBitmap(bitmap2);
                }
                // This can only switch the button to Approved. A false profileStatus leaves
                // whatever Init set, so an already approved button is never reverted.
                if(profileStatus){
                    txtUpload.setText("Approved");
                    txtUpload.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.showErrorDialog(UploadKYC.this, "Warning", message);
                        }
                    });
                }
            } else {
                Toast.makeText(UploadKYC.this, "Server Error. Please check network connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            try {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // Any exception from the query or the cursor, including a null cursor, is caught
                // below, and no decode is started.
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                try {
                    // Only the first row is read, and the finally block closes the cursor even if
                    // reading the column throws.
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    picturePath = cursor.getString(columnIndex);
                } finally {
                    cursor.close();
                }
                // Started only after picturePath is set, so the task reads the new path.
                new getBitmapFromPath().execute("");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Every result, whatever its request code, is passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the server's message under the shared title for both success and failure replies. If
     * the JSON cannot be parsed, or lacks status or message, the shared internet error text is
     * shown instead.
     */
    private void parseKYCResponse(String responseString) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            if (jsonObject.getString("status").equals("success")) {
                Utils.showErrorDialog(UploadKYC.this, Utils.internetErrorTitle, jsonObject.getString("message"));
            } else {
                Utils.showErrorDialog(UploadKYC.this, Utils.internetErrorTitle, jsonObject.getString("message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showErrorDialog(UploadKYC.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }
}
