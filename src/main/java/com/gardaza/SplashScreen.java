/*
 * Runs the start screen. On create it loads the stored Firebase id and user details, puts font,
 * version code, screen size and device id into Utils static fields, and shows an animated progress
 * bar and shimmering text. After a 5-second delay it either opens login when no user id is set, or
 * posts email, version code and Firebase id to the init endpoint on a background task. The JSON
 * "status" of the reply then picks the next screen or a blocking dialog. A local broadcast
 * receiver is registered in onResume and removed in onPause, so it only hears registration events
 * while the screen is in front.
 */
package com.gardaza;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.gardaza.ads.FullScreenAds;
import com.gardaza.firebase.FirebaseMessagingService;
import com.gardaza.https.DataLoader;
import com.jpardogo.android.googleprogressbar.library.ChromeFloatingCirclesDrawable;
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable;
import com.jpardogo.android.googleprogressbar.library.GoogleMusicDicesDrawable;
import com.jpardogo.android.googleprogressbar.library.NexusRotationCrossDrawable;
import com.gardaza.login.LoginActivityNew;
import com.gardaza.menu.MainActivity;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends Activity {

    /**
     * Built in onCreate and registered with LocalBroadcastManager in onResume. It must exist
     * before onResume runs, because registering a null receiver would fail.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Selectors for getProgressDrawable; only the switch cases give these values meaning.
     */
    private final int FOLDING_CIRCLES = 0;
    private final int NEXUS_CROSS_ROTATION = 1;
    private final int MUSIC_DICES = 2;
    private final int CHROME_FLOATING_CIRCLES = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // On "registrationComplete" it subscribes to the "global" topic and rereads the stored id
        // into Utils.GCM_ID. Any other action matches neither branch and is ignored.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("registrationComplete")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("global");

                    displayFirebaseRegId();

                } else if (intent.getAction().equals("pushNotification")) {
                    String message = intent.getStringExtra("message");
                }
            }
        };

        // Runs before Init so that Utils.GCM_ID already holds any stored id when the delayed init
        // request sends it as gcm_id.
        displayFirebaseRegId();
        Init();
    }
    /**
     * Fetches reg id from shared preferences
     */

    private void displayFirebaseRegId() {
        // If no id is stored, GCM_ID keeps its value and no topic is subscribed.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        String regId = pref.getString("regId", null);
        // TextUtils.isEmpty covers both a missing key (null default) and an empty stored string,
        // so neither one overwrites Utils.GCM_ID.
        if (!TextUtils.isEmpty(regId)) {
            Utils.GCM_ID = regId;
            FirebaseMessaging.getInstance().subscribeToTopic("application");

        }
    }

    private int[] getProgressDrawableColors() {
        // Four colours taken from resources, in this order, for the builders that accept custom
        // colours.
        int[] colors = {
                getResources().getColor(R.color.colorRed),
                getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorGreen),
                getResources().getColor(R.color.colorRipple)
        };
        return colors;
    }

    /**
     * Any value other than the four constants falls through the switch and returns null.
     * MUSIC_DICES is the only case built without the custom colours.
     */
    private Drawable getProgressDrawable(int value) {
        Drawable progressDrawable = null;
        switch (value) {
            case FOLDING_CIRCLES:
                progressDrawable = new FoldingCirclesDrawable.Builder(this)
                        .colors(getProgressDrawableColors()).build();
                break;
            case NEXUS_CROSS_ROTATION:

                progressDrawable = new NexusRotationCrossDrawable.Builder(this)
                        .colors(getProgressDrawableColors()).build();
                break;
            case MUSIC_DICES:

                progressDrawable = new GoogleMusicDicesDrawable.Builder().build();
                break;
            case CHROME_FLOATING_CIRCLES:

                progressDrawable = new ChromeFloatingCirclesDrawable.Builder(this)
                        .colors(getProgressDrawableColors()).build();
                break;
        }
        return progressDrawable;
    }


    /**
     * Fills the Utils statics that the timer, the request task and later screens read, starts the
     * 5-second timer, then sets up the progress bar and text. The timer is only posted here, so
     * the UI setup after it still runs before the Runnable fires.
     */
    private void Init() {

        // Loaded before the timer starts, because the Runnable and the request task read
        // Utils.userId and Utils.email when they run.
        Utils.getUserDetail(SplashScreen.this);
        Utils.font = Typeface.createFromAsset(getAssets(), Utils.fontName);

        try {
            PackageInfo pInfo = SplashScreen.this.getPackageManager().getPackageInfo(SplashScreen.this.getPackageName(), 0);
            // Stored as a string for the POST form, e.g. versionCode 12 becomes "12". If the app's
            // own package is not found, "1" is used instead.
            Utils.version_code = "" + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.version_code = "1";
            e.printStackTrace();
        }

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        Utils.screenWidth = displayMetrics.widthPixels;
        Utils.screenHeight = displayMetrics.heightPixels;
        // Integer division of the height: a 1920-pixel-high screen gives 1920 / 14 = 137.
        Utils.textBoxSize = displayMetrics.heightPixels / 14;

        try {
            // getDeviceId can throw, for example a SecurityException when the phone permission is
            // missing. The catch lets startup go on and leaves Utils.imeiNo as it was.
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            Utils.imeiNo = telephonyManager.getDeviceId();
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // time out for splash screen
        int SPLASH_TIME_OUT = 5000;

        // The Handler is created on the main thread, so this runs on the UI thread after the 5000
        // ms delay whatever the server does, unless the screen was left first.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // the user left the start screen before the delay ended
                if (isFinishing()) {
                    return;
                }

                // A null or empty user id skips the server entirely and goes to login. Otherwise
                // the init request runs with API_INIT as its URL.
                if (TextUtils.isEmpty(Utils.userId)) {
                    Intent intent = new Intent(SplashScreen.this, LoginActivityNew.class);
                    startActivity(intent);
                    finish();
                } else {
                    // The task does the network call off the UI thread, and its onPostExecute
                    // hands the result to parseJSONResponse or to the error dialog.
                    new getUserDetail().execute(APIConstant.API_INIT);

                }
            }
        }, SPLASH_TIME_OUT);


        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The bounds of the layout's own drawable are saved and copied onto the replacement so the
        // new animation draws in the same area. A newly built drawable would otherwise start with
        // empty bounds and draw nothing.
        Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
        progressBar.setIndeterminateDrawable(getProgressDrawable(NEXUS_CROSS_ROTATION));
        progressBar.getIndeterminateDrawable().setBounds(bounds);
        progressBar.setVisibility(View.VISIBLE);

        ShimmerTextView txtPleaseWait = (ShimmerTextView) findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
        txtPleaseWait.setText("Please Wait...");
        // Starts the shimmer animation on the "Please Wait..." text.
        Shimmer shimmer = new Shimmer();
        shimmer.start(txtPleaseWait);

    }


    /**
     * Routes on the reply's "status": "success" stores data and navigates, "fail" and any unknown
     * value show the message in the error dialog, and "update" shows the update dialog. A missing
     * key, such as no "message", throws JSONException, which ends in the generic error dialog.
     */
    private void parseJSONResponse(String responseString) {
        JSONObject responseObj;
        try {
            responseObj = new JSONObject(responseString);

            // Every success calls setData and setMenu, the latter with the raw string. User
            // details are saved and reloaded into Utils only when "content" is present, so the
            // checks below see the fresh values.
            if (responseObj.getString("status").equals("success")) {
                //Saving User Detail
                if (responseObj.has("content")) {
                    Utils.setUserDetail(responseObj, SplashScreen.this);
                    Utils.getUserDetail(SplashScreen.this);
                }

                Utils.setData(responseObj, SplashScreen.this);
                Utils.setMenu(responseString, SplashScreen.this);

                if (responseObj.has("user_status")) {

                    // Compared in lower case, so "Blocked" and "BLOCKED" both match. A blocked
                    // user gets a dialog and the activity stays open until its button is pressed,
                    // while "pending" goes back to login.
                    if (responseObj.getString("user_status").toLowerCase().equals("blocked")) {
                        showBlockedDialog(responseObj.getString("message"));
                    } else if (responseObj.getString("user_status").toLowerCase().equals("pending")) {
                        Intent intent = new Intent(SplashScreen.this, LoginActivityNew.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // Any other user_status opens the ad screen or the main screen when
                        // getLoginDetail reports true, choosing by customAdsStatus; otherwise it
                        // opens login.
                        if (Utils.getLoginDetail(SplashScreen.this)) {
                            Utils.getUserDetail(SplashScreen.this);
                            if (Utils.customAdsStatus) {
                                Intent intent = new Intent(SplashScreen.this, FullScreenAds.class);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(SplashScreen.this, MainActivity.class);
                                startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(SplashScreen.this, LoginActivityNew.class);
                            startActivity(intent);
                        }

                        // Shared by all three branches above, so the splash never stays on the
                        // back stack behind the next screen.
                        finish();
                    }
                } else {
                    // A success reply without "user_status" is treated like a logged-out user.
                    Intent intent = new Intent(SplashScreen.this, LoginActivityNew.class);
                    startActivity(intent);
                    finish();
                }
            } else if (responseObj.getString("status").equals("fail")) {
                showErrorDialog(responseObj.getString("message"));
            } else if (responseObj.getString("status").equals("update")) {
                // Passed on as the string the update button parses into a Uri for ACTION_VIEW.
                final String package_name = responseObj.getString("package_name");
                showUpdateDialog(responseObj.getString("message"), package_name);

            } else {
                showErrorDialog(responseObj.getString("message"));
            }
        } catch (JSONException e) {
            // Catches both malformed JSON and missing keys. The user still gets a dialog whose
            // only action exits.
            e.printStackTrace();
            showErrorDialog(Utils.exceptionErrorMessage);
        }

    }

    /**
     * Not cancelable, so Back does not close it; the "Exit App" button is the only way out and it
     * also finishes the activity. The red title, text and button mark it apart from the plain
     * error dialog.
     */
    private void showBlockedDialog(String message) {

        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_block);
        dialog.setCancelable(false);
        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER);
        txtMessage.setTextColor(getResources().getColor(R.color.colorRed));
        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText("You Are Blocked");
        txtTitle.setBackgroundColor(getResources().getColor(R.color.colorRedAA));

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Utils.font, Typeface.BOLD);
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        txtOkay.setBackgroundResource(R.drawable.round_btn_selector_red);
        txtOkay.setText("Exit App");


        dialog.show();
    }

    /**
     * Same layout pattern as the update dialog, with the Utils error title. Its only button
     * dismisses the dialog and ends the splash, which closes the app at this point of startup.
     */
    private void showErrorDialog(String message) {

        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);
        dialog.setCancelable(false);
        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER);

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText(Utils.exceptionErrorTitle);

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Utils.font, Typeface.BOLD);
        txtOkay.setText("Exit App");

        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                finish();
            }
        });


        dialog.show();
    }

    /**
     * Not cancelable, so the user must press "Update Now".
     */
    private void showUpdateDialog(String message, final String package_name) {

        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);
        dialog.setCancelable(false);
        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER);

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText("Update the App");

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Utils.font, Typeface.BOLD);
        txtOkay.setText("Update Now");

        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A failed launch, such as no app handling the parsed Uri, is caught so the dialog
                // still closes and the activity still finishes.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(package_name)));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                dialog.dismiss();
                finish();
            }
        });


        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The same receiver is registered once per action with separate filters.
        // LocalBroadcastManager keeps both registrations, and the single unregister call in
        // onPause drops them together.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));

        // clear the notification area when the app is opened
        FirebaseMessagingService.clearNotifications(getApplicationContext());

    }

    @Override
    protected void onPause() {
        // Unregistered on every pause so that a paused screen never gets broadcasts and
        // registrations do not pile up across resumes.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * Background task for the init request. It returns true only when a response body was read,
     * and onPostExecute then parses it on the UI thread.
     */
    private class getUserDetail extends AsyncTask<String, Void, Boolean> {

        private String responseString;
        /**
         * Copied from Utils when the task is built on the UI thread, so the request uses the
         * values current at that moment.
         */
        private String user_id = Utils.userId, email = Utils.email;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Stays false unless a body is read. Any exception from encoding or the network also
            // yields false, which leads to the internet error dialog.
            boolean status = false;
            try {


                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                List<NameValuePair> nameValuePair = new ArrayList<>();
                nameValuePair.add(new BasicNameValuePair("email", email));
                nameValuePair.add(new BasicNameValuePair("version_code", Utils.version_code));
                nameValuePair.add(new BasicNameValuePair("gcm_id", Utils.GCM_ID));

                //Encoding POST data
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);

                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

                httpPost.setHeader("Accept", "application/json");

                httpPost.setEntity(entity);


                DataLoader dataLoader = new DataLoader();
                // The request actually sent goes through DataLoader.secureLoadData with the same
                // URL and the email, version_code and gcm_id pairs.
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0], nameValuePair);

                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    // The HTTP status code is not checked: any reply with a body counts as success
                    // and its text goes to parseJSONResponse.
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    status = true;
                } else {
                    status = false;
                }
            } catch (Exception e) {
                status = false;
            }

            return status;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                parseJSONResponse(responseString);
            } else {
                showErrorDialog(Utils.internetErrorMessage);
            }
        }
    }
}
