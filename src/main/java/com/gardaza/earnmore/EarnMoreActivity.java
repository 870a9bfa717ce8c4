/*
 * Lets the user fill four image slots from the gallery, shows the slots and a promoted app that
 * the server already holds, and uploads all four images as base64 JPEG form fields. onCreate wires
 * the views in Init, sets up the banner, receiver and home watcher in initAds, then starts
 * getPhotos to fill the slots from the server. Tapping a slot raises that slot's flag and opens
 * the picker; onActivityResult resolves the file path and getBitmapFromPath decodes it into the
 * flagged slot. Upload is refused until all four bitmaps exist; uploadPhotos then posts them and
 * parseResponse shows the outcome. The bitmap and text fields are written by background tasks and
 * read on the UI thread in their onPostExecute.
 */
package com.gardaza.earnmore;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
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
import org.json.JSONObject;

/**
 * Per-slot state lives in four parallel sets of fields: slot n uses bitmapN, isImageViewN,
 * imageViewN and photo_N together, so any change to one slot's handling must be repeated for the
 * others.
 */
public class EarnMoreActivity extends AppCompatActivity {

    private TextView txtBalance;
    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult, so that
     * results from other requests are ignored.
     */
    private static final int RESULT_LOAD_IMAGE = 1;
    /**
     * Written by onActivityResult just before getBitmapFromPath starts, and read in that task's
     * doInBackground.
     */
    private String picturePath;

    /**
     * A null bitmap means the slot is empty; the Upload handler refuses to send until all four are
     * non-null. A slot is filled either from a server URL in getPhotos or by decoding a picked
     * file in getBitmapFromPath.
     */
    private Bitmap bitmap1 = null, bitmap2 = null, bitmap3 = null, bitmap4 = null;
    /**
     * Picker results carry only the request code, so these flags record which slot the next
     * decoded image belongs to; each click handler sets its own flag true and the other three
     * false.
     */
    private boolean isImageView1 = false, isImageView2 = false, isImageView3 = false, isImageView4 = false;
    private ImageView imageView1, imageView2, imageView3, imageView4, imgAppIcon;
    /**
     * Image URLs taken from the getPhotos response; a slot's field stays "" when its key is
     * absent.
     */
    private String photo_1 = "", photo_2 = "", photo_3 = "", photo_4 = "";

    /**
     * Registered for screen on/off in initAds and unregistered in onDestroy; the two calls must
     * stay paired.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    /**
     * Created and started in initAds and stopped in onDestroy, so onDestroy depends on initAds
     * having run during onCreate.
     */
    private HomeWatcher mHomeWatcher;

    private TextView txtAppName;
    /**
     * Filled in getPhotos from the app_review_* keys, each defaulting to "" when missing; appLink
     * is the URI opened when the app row is tapped.
     */
    private String appName = "", appIcon = "", appLink = "", appMessage = "";

    /**
     * Opens an HTTP connection to src and decodes the body as a bitmap. It returns null when an
     * IOException occurs or when the stream is not a decodable image. It is called from
     * getPhotos.doInBackground, once for each photo URL present.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap myBitmap = null;
        try {
            // Replaces the calling thread's StrictMode policy with one that permits everything, so
            // network access on that thread is not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException e) {

        }
        return myBitmap;
    }

    /**
     * Sizes the views relative to the screen held in Utils and attaches every click handler. For
     * example, a screenHeight of 1920 gives each image slot 480 px and each select label 128 px.
     * Utils.screenHeight and Utils.font must be set before this runs.
     */
    private void Init() {
        imageView1 = (ImageView) findViewById(R.id.imageView1);
        // The existing LayoutParams are edited in place, which takes effect because the views have
        // not been laid out yet when onCreate calls this.
        imageView1.getLayoutParams().height = Utils.screenHeight / 4;
        imageView2 = (ImageView) findViewById(R.id.imageView2);
        imageView2.getLayoutParams().height = Utils.screenHeight / 4;
        imageView3 = (ImageView) findViewById(R.id.imageView3);
        imageView3.getLayoutParams().height = Utils.screenHeight / 4;
        imageView4 = (ImageView) findViewById(R.id.imageView4);
        imageView4.getLayoutParams().height = Utils.screenHeight / 4;

        TextView txtSelect1 = (TextView) findViewById(R.id.txtSelect1);
        txtSelect1.setTypeface(Utils.font);
        txtSelect1.getLayoutParams().height = Utils.screenHeight / 15;
        imageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once Utils.screenshotStatus is true, tapping a slot only shows a toast and no
                // picker opens.
                if (Utils.screenshotStatus) {
                    Toast.makeText(EarnMoreActivity.this, "Congratulations!!! Your Screenshot is Already Approved", Toast.LENGTH_SHORT).show();
                } else {
                    // The flag must be set before the picker launches, because onActivityResult
                    // and getBitmapFromPath rely on it to pick the target slot.
                    isImageView1 = true;
                    isImageView2 = isImageView3 = isImageView4 = false;
                    // ACTION_PICK on the external images URI returns the chosen item's content URI
                    // as the result's data.
                    Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, RESULT_LOAD_IMAGE);
                }
            }
        });

        TextView txtSelect2 = (TextView) findViewById(R.id.txtSelect2);
        txtSelect2.setTypeface(Utils.font);
        txtSelect2.getLayoutParams().height = Utils.screenHeight / 15;
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.screenshotStatus) {
                    Toast.makeText(EarnMoreActivity.this, "Congratulations!!! Your Screenshot is Already Approved", Toast.LENGTH_SHORT).show();
                } else {
                    isImageView2 = true;
                    isImageView1 = isImageView3 = isImageView4 = false;
                    Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, RESULT_LOAD_IMAGE);
                }
            }
        });

        TextView txtSelect3 = (TextView) findViewById(R.id.txtSelect3);
        txtSelect3.setTypeface(Utils.font);
        txtSelect3.getLayoutParams().height = Utils.screenHeight / 15;
        imageView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.screenshotStatus) {
                    Toast.makeText(EarnMoreActivity.this, "Congratulations!!! Your Screenshot is Already Approved", Toast.LENGTH_SHORT).show();
                } else {
                    isImageView3 = true;
                    isImageView2 = isImageView1 = isImageView4 = false;
                    Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, RESULT_LOAD_IMAGE);
                }
            }
        });

        TextView txtSelect4 = (TextView) findViewById(R.id.txtSelect4);
        txtSelect4.setTypeface(Utils.font);
        txtSelect4.getLayoutParams().height = Utils.screenHeight / 15;
        imageView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.screenshotStatus) {
                    Toast.makeText(EarnMoreActivity.this, "Congratulations!!! Your Screenshot is Already Approved", Toast.LENGTH_SHORT).show();
                } else {
                    isImageView4 = true;
                    isImageView2 = isImageView3 = isImageView1 = false;
                    Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, RESULT_LOAD_IMAGE);
                }
            }
        });


        LinearLayout appLayout = (LinearLayout) findViewById(R.id.appLayout);
        appLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // When no activity can handle the URI, the exception is caught and printed, so
                    // the tap does nothing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appLink)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        txtAppName = (TextView) findViewById(R.id.txtAppName);
        txtAppName.setTypeface(Utils.font, Typeface.BOLD);

        imgAppIcon = (ImageView) findViewById(R.id.imgAppIcon);
        // The icon is a square whose side is a fifth of the screen width, e.g. 1080 px wide gives
        // 216 × 216.
        imgAppIcon.getLayoutParams().width = Utils.screenWidth / 5;
        imgAppIcon.getLayoutParams().height = Utils.screenWidth / 5;


        TextView txtUpload = (TextView) findViewById(R.id.txtUpload);
        txtUpload.setTypeface(Utils.font);

        // The label and its handler are chosen once, when the activity is created; a later change
        // to Utils.screenshotStatus does not update them here.
        if (Utils.screenshotStatus) {
            txtUpload.setText("Approved");
            txtUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(EarnMoreActivity.this, "Congratulations!!! Your Screenshot is Already Approved", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            txtUpload.setText("Upload");
            txtUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The slots are checked in order and only the first empty one is reported;
                    // with slots 1 and 3 filled, the toast asks for screenshot2.
                    if (bitmap1 == null) {
                        Toast.makeText(EarnMoreActivity.this, "Please select the screenshot1!", Toast.LENGTH_SHORT).show();
                    } else if (bitmap2 == null) {
                        Toast.makeText(EarnMoreActivity.this, "Please select the screenshot2!", Toast.LENGTH_SHORT).show();
                    } else if (bitmap3 == null) {
                        Toast.makeText(EarnMoreActivity.this, "Please select the screenshot3!", Toast.LENGTH_SHORT).show();
                    } else if (bitmap4 == null) {
                        Toast.makeText(EarnMoreActivity.this, "Please select the screenshot4!", Toast.LENGTH_SHORT).show();
                    } else {
                        // The endpoint reaches doInBackground as strings[0].
                        new uploadPhotos().execute(APIConstant.API_SAVE_REVIEW);
                    }
                }
            });

        }
    }

    /**
     * Shows Utils.balance as it stands at call time behind the rupee symbol; onCreate is the only
     * caller, so the text is not refreshed later.
     */
    private void setActionbarBalance(Context context) {
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        txtBalance.setText(context.getString(R.string.rupee_symbol) + " " + Utils.balance);
    }

    /**
     * Sets up the banner ad, the screen receiver, the timer and the home-button watcher; the
     * receiver and watcher started here are released in onDestroy.
     */
    private void initAds() {

        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // The overlay image is shown only when ads are not clickable; its empty click listener
        // makes it consume taps that land on it.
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

        // Only the id at index 0 is used. Any exception while reading it or building the ad is
        // caught and printed, so the receiver and watcher below are still set up.
        if (Utils.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();

                AdView adView = new AdView(EarnMoreActivity.this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(0));

                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }

                LinearLayout layout = (LinearLayout) findViewById(R.id.adView);
                layout.addView(adView);

                // Keeps Utils.isClickedOnFullScreen true while the ad's overlay is open and resets
                // it to false when the overlay closes.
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

        // ScreenReceiver gets screen on and off broadcasts for as long as this activity is alive.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        registerReceiver(mReceiver, filter);

        // Passes the current wall-clock time in milliseconds to Utils.setTimer.
        Utils.setTimer(EarnMoreActivity.this, Calendar.getInstance().getTimeInMillis());

        // Set true on entry and cleared by either a home press or a long press, as reported by
        // HomeWatcher.
        Utils.isClickable = true;
        mHomeWatcher = new HomeWatcher(EarnMoreActivity.this);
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
        // The watcher only reports presses after startWatch; onDestroy calls stopWatch to end
        // this.
        mHomeWatcher.startWatch();
    }

    /**
     * The order matters: txtBalance must be found before setActionbarBalance uses it, and Init
     * must bind the views before getPhotos' onPostExecute writes into them. initAds creates
     * mHomeWatcher, which onDestroy needs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earn_more);

        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);

        setActionbarBalance(EarnMoreActivity.this);

        // The default title is kept unless the launching intent carries a "name" extra.
        String name = "Upload Screenshot";
        Bundle bun = getIntent().getExtras();
        if (bun != null && bun.containsKey("name")) {
            name = bun.getString("name");
        }

        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);
        txtName.setText(name);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // A tap anywhere on the toolbar closes the screen, just as a tap on its navigation icon
        // does.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        new getPhotos().execute(APIConstant.API_GET_REVIEW);
    }

    @Override
    protected void onDestroy() {
        // Releases the receiver and watcher set up by initAds.
        unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
        super.onDestroy();
    }

    /**
     * Compresses the bitmap to JPEG at quality 20 and returns it as base64. Base64.DEFAULT inserts
     * line breaks into long output. Any exception, such as a null bitmap, is swallowed and gives
     * "".
     */
    public String getBase64FromBitmap(Bitmap bmp) {
        String imageString = "";
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 20, baos);
            byte[] imageBytes = baos.toByteArray();
            imageString = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        } catch (Exception e) {

        }
        return imageString;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores cancelled picks, other request codes and results without data.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data) {
            try {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // Asks the resolver for the DATA column, which holds a file path that decodeFile
                // can read. If the query returns null, the resulting exception is caught below and
                // no decode task starts.
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                try {
                    // Only the first row of the query result is read.
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    picturePath = cursor.getString(columnIndex);
                } finally {
                    // The finally block closes the cursor even when reading the path throws.
                    cursor.close();
                }

                // Decoding runs off the main thread; the task ignores its argument and reads
                // picturePath and the slot flags instead.
                new getBitmapFromPath().execute("");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a modal progress dialog, posts the user id and the four base64 images, and keeps the
     * response body in responseString for onPostExecute. Success here means only that a response
     * entity came back; parseResponse decides what the server actually reported.
     */
    private class uploadPhotos extends AsyncTask<String, Void, Boolean> {
        private String responseString;
        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new Dialog(EarnMoreActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);

            // The old drawable's bounds are copied onto the replacement so that it draws at the
            // same size.
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, EarnMoreActivity.this));
            progressBar.getIndeterminateDrawable().setBounds(bounds);

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // The result is true only when a response entity is read; any exception, including a
            // null response, maps to false.
            Boolean checkStatus = null;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost request = new HttpPost(strings[0]);
                request.setHeader("Accept", "application/json");

                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("user_id", Utils.userId));
                nameValuePairs.add(new BasicNameValuePair("photo_1", getBase64FromBitmap(bitmap1)));
                nameValuePairs.add(new BasicNameValuePair("photo_2", getBase64FromBitmap(bitmap2)));
                nameValuePairs.add(new BasicNameValuePair("photo_3", getBase64FromBitmap(bitmap3)));
                nameValuePairs.add(new BasicNameValuePair("photo_4", getBase64FromBitmap(bitmap4)));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

                request.setHeader("Accept", "application/json");
                request.setEntity(entity);

                DataLoader dataLoader = new DataLoader();
                // The URL and the form pairs are handed to DataLoader.secureLoadData, and its
                // response is the one read below.
                HttpResponse response = dataLoader.secureLoadData(strings[0], nameValuePairs);

                HttpEntity httpEntity = response.getEntity();

                if (httpEntity != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                    checkStatus = true;
                } else {
                    checkStatus = false;
                }
            } catch (Exception e) {
                checkStatus = false;
            }
            return checkStatus;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // If the activity was destroyed while the request ran, all UI work is skipped.
            if (isDestroyed()) {
                return;
            }
            super.onPostExecute(aBoolean);
            progressDialog.dismiss();

            // On transport success, parseResponse chooses between a toast and an error dialog; on
            // failure only a generic network toast appears.
            if (aBoolean) {
                parseResponse(responseString);
            } else {
                Toast.makeText(EarnMoreActivity.this, "Server Error. Please check network connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the user's stored images and the promoted app's details. Each image URL is
     * downloaded inside doInBackground, so network and decoding stay off the main thread and
     * onPostExecute only assigns the finished bitmaps.
     */
    private class getPhotos extends AsyncTask<String, Void, Boolean> {
        private String responseString;
        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(EarnMoreActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);

            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, EarnMoreActivity.this));
            progressBar.getIndeterminateDrawable().setBounds(bounds);

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            Boolean checkStatus = null;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost request = new HttpPost(strings[0]);
                request.setHeader("Accept", "application/json");

                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("user_id", Utils.userId));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

                request.setHeader("Accept", "application/json");
                request.setEntity(entity);

                DataLoader dataLoader = new DataLoader();
                HttpResponse response = dataLoader.secureLoadData(strings[0], nameValuePairs);

                HttpEntity httpEntity = response.getEntity();

                if (httpEntity != null) {
                    responseString = EntityUtils.toString(response.getEntity());

                    //parse the response
                    JSONObject jsonObject = new JSONObject(responseString);
                    // Fields are read only when status is "success". Any other status still leaves
                    // checkStatus true with nothing updated, so {"status":"failed"} shows no error
                    // and leaves the views unchanged.
                    if (jsonObject.getString("status").equals("success")) {

                        // A missing key, or a URL that fails to download, leaves that slot's
                        // bitmap null, so the user must pick it before Upload will send.
                        if (jsonObject.has("photo_1")) {
                            photo_1 = jsonObject.getString("photo_1");
                            bitmap1 = getBitmapFromURL(photo_1);
                        }

                        if (jsonObject.has("photo_2")) {
                            photo_2 = jsonObject.getString("photo_2");
                            bitmap2 = getBitmapFromURL(photo_2);
                        }

                        if (jsonObject.has("photo_3")) {
                            photo_3 = jsonObject.getString("photo_3");
                            bitmap3 = getBitmapFromURL(photo_3);
                        }

                        if (jsonObject.has("photo_4")) {
                            photo_4 = jsonObject.getString("photo_4");
                            bitmap4 = getBitmapFromURL(photo_4);
                        }

                        // Each app field falls back to "" when its key is absent.
                        appIcon = jsonObject.has("app_review_logo") ? jsonObject.getString("app_review_logo") : "";
                        appName = jsonObject.has("app_review_name") ? jsonObject.getString("app_review_name") : "";
                        appLink = jsonObject.has("app_review_link") ? jsonObject.getString("app_review_link") : "";
                        appMessage = jsonObject.has("app_review_message") ? jsonObject.getString("app_review_message") : "";
                    }

                    // True whenever the body was read and parsed; a malformed body or a missing
                    // status key throws and yields false.
                    checkStatus = true;
                } else {
                    checkStatus = false;
                }
            } catch (Exception e) {
                checkStatus = false;
            }
            return checkStatus;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (isDestroyed()) {
                return;
            }
            super.onPostExecute(aBoolean);
            progressDialog.dismiss();

            if (aBoolean) {

                // Only slots that received a bitmap are updated, so the other views keep their
                // layout image.
                if (bitmap1 != null)
                    imageView1.setImageBitmap(bitmap1);

                if (bitmap2 != null)
                    imageView2.setImageBitmap(bitmap2);

                if (bitmap3 != null)
                    imageView3.setImageBitmap(bitmap3);

                if (bitmap4 != null)
                    imageView4.setImageBitmap(bitmap4);


                try {
                    // The label shows the name on the first line and the message on the second.
                    txtAppName.setText(appName + "\n" + appMessage);
                    // Picasso shows ic_loading while the icon downloads and ic_no_found if the
                    // download fails; exceptions thrown while setting up the load are caught and
                    // printed.
                    Picasso.with(EarnMoreActivity.this)
                            .load(appIcon)
                            .error(R.drawable.ic_no_found)
                            .placeholder(R.drawable.ic_loading)
                            .into(imgAppIcon);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(EarnMoreActivity.this, "Server Error. Please check network connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Decodes the file at picturePath into the bitmap of the flagged slot on a background thread,
     * then shows it. It always returns true; when decodeFile cannot read the file it returns null,
     * and the slot's view is left unchanged.
     */
    private class getBitmapFromPath extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(EarnMoreActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
            txtPleaseWait.setText("Please Wait...");

            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);

            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, EarnMoreActivity.this));
            progressBar.getIndeterminateDrawable().setBounds(bounds);

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();

                // The first true flag wins; the click handlers leave exactly one flag true.
                if (isImageView1) {
                    bitmap1 = BitmapFactory.decodeFile(picturePath, bmOptions);
                } else if (isImageView2) {
                    bitmap2 = BitmapFactory.decodeFile(picturePath, bmOptions);
                } else if (isImageView3) {
                    bitmap3 = BitmapFactory.decodeFile(picturePath, bmOptions);
                } else if (isImageView4) {
                    bitmap4 = BitmapFactory.decodeFile(picturePath, bmOptions);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (isDestroyed()) {
                return;
            }
            super.onPostExecute(aBoolean);
            progressDialog.dismiss();

            // Only the chosen slot's view is refreshed, and only when decoding produced a bitmap.
            if (aBoolean) {
                if (isImageView1) {
                    if (bitmap1 != null) {
                        imageView1.setImageBitmap(bitmap1);
                    }
                } else if (isImageView2) {
                    if (bitmap2 != null) {
                        imageView2.setImageBitmap(bitmap2);
                        isImageView2 = false;
                    }
                } else if (isImageView3) {
                    if (bitmap3 != null) {
                        imageView3.setImageBitmap(bitmap3);
                        isImageView3 = false;
                    }
                } else if (isImageView4) {
                    if (bitmap4 != null) {
                        imageView4.setImageBitmap(bitmap4);
                        isImageView4 = false;
                    }
                }
            }
        }
    }

    /**
     * A "success" status shows the server's message as a toast, and any other status shows it in
     * an error dialog; in both cases nothing appears when there is no "message" key. A body that
     * does not parse, or has no status, brings up the generic internet error dialog from Utils.
     */
    private void parseResponse(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);

            if (jsonObject.getString("status").equals("success")) {
                if (jsonObject.has("message"))
                    Toast.makeText(EarnMoreActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
            } else {
                if (jsonObject.has("message"))
                    Utils.showErrorDialog(EarnMoreActivity.this, Utils.internetErrorTitle, jsonObject.getString("message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showErrorDialog(EarnMoreActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }
}
