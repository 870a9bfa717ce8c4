/*
 * Holds the app's shared state in static fields, together with the helpers that screens call
 * around it. User details go through the "userPref" preferences: setUserDetail writes a reply's
 * content there, and getUserDetail copies it back into the static fields. A screen therefore sees
 * new details only after getUserDetail runs. setData and setMenu keep the settings and the menu
 * from server replies. The other helpers check the network, parse HTML by platform version, show
 * the shared message dialog, build spinner drawables and load interstitial ads.
 */
package com.gardaza;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.gardaza.menu.MenuItem;
import com.jpardogo.android.googleprogressbar.library.ChromeFloatingCirclesDrawable;
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable;
import com.jpardogo.android.googleprogressbar.library.GoogleMusicDicesDrawable;
import com.jpardogo.android.googleprogressbar.library.NexusRotationCrossDrawable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    public static final String fontName = "DejaVuSans.ttf";
    public static Typeface font;

    public static final String SENDER_ID = "GARDZA";
    public static String OTPReceived = "";

    public static String internetErrorTitle = "No Internet Connection";
    public static String internetErrorMessage = "Please check your internet connection and try again.";
    public static String exceptionErrorTitle = "Something Went Wrong";
    public static String exceptionErrorMessage = "Something went wrong. Please try again later.";

    // SplashScreen measures these; a screen started by name before it gets the same sizes from
    // the system's display, not 0 (which would hide the fields sized by them).
    public static int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels,
            screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels,
            textBoxSize = screenHeight / 14;
    /**
     * GCM_ID starts as null, unlike the empty strings beside it.
     */
    public static String imeiNo = "", version_code = "1", GCM_ID;

    // The stored user (preferences "userPref").
    public static String userId = "", userName = "", email = "", mobileNo = "", logo = "",
            zip_code = "", city = "", state = "", address = "";
    /**
     * Loaded by getUserDetail; each is false until then, or when its stored key is missing.
     */
    public static boolean profileStatus, kycStatus, reviewStatus, screenshotStatus;

    // The settings of the server's last reply.
    public static String balance = "0", incomeType = "Points", AdsPath = "", AdsLink = "", mainMessage = "";
    /**
     * Replaced only when a reply carries the key (see setData), and null until then; if
     * fullScreenIds is null, ShowFullScreenAds ends in its catch block.
     */
    public static JSONArray bannerIds, fullScreenIds, videoIds;
    public static boolean customAdsStatus, isAdsClickable, isDialogCancelable;

    /**
     * Starts as an empty MenuItem, so there is a non-null value before setMenu has run.
     */
    public static MenuItem menuItems = new MenuItem();

    public static boolean isClickable, isClickedOnFullScreen;
    /**
     * Written by setTimer.
     */
    public static long startTime;

    private static final String USER_PREF = "userPref";
    /**
     * Created on first use by getRequestQueue and reused after that.
     */
    private static RequestQueue requestQueue;

    /** The app's one Volley queue: its threads serve every screen's requests. */
    public static RequestQueue getRequestQueue(Context context) {
        // Built from the application context, so the queue holds no reference to the screen that
        // asked for it first.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Reads the reply's "content" object and throws JSONException if it is missing. Each field
     * uses optString or optBoolean, so a missing field is stored as "" or false. The mobile number
     * is stored under "mobileNoKey", the key getUserDetail reads. apply updates the in-memory
     * preferences at once, so a getUserDetail call right after sees the new values.
     */
    public static void setUserDetail(JSONObject responseObj, Context context) throws JSONException {
        JSONObject content = responseObj.getJSONObject("content");
        SharedPreferences.Editor editor = context.getSharedPreferences(USER_PREF, Context.MODE_PRIVATE).edit();
        editor.putString("userId", content.optString("user_id"));
        editor.putString("userName", content.optString("username"));
        editor.putString("email", content.optString("email"));
        editor.putString("mobileNoKey", content.optString("mobile_no"));
        editor.putString("logo", content.optString("logo"));
        editor.putString("zip_code", content.optString("zip_code"));
        editor.putString("city", content.optString("city"));
        editor.putString("state", content.optString("state"));
        editor.putString("address", content.optString("address"));
        editor.putBoolean("profileStatus", content.optBoolean("profile_status"));
        editor.putBoolean("kycStatus", content.optBoolean("kyc_status"));
        editor.putBoolean("reviewStatus", content.optBoolean("review_status"));
        editor.putBoolean("screenshotStatus", content.optBoolean("screenshot_status"));
        editor.apply();
    }

    /**
     * Copies the stored details into the static fields; keys that were never written give "" or
     * false. customAdsStatus is restored here too, from the value setData stored.
     */
    public static void getUserDetail(Context context) {
        SharedPreferences pref = context.getSharedPreferences(USER_PREF, Context.MODE_PRIVATE);
        userId = pref.getString("userId", "");
        userName = pref.getString("userName", "");
        email = pref.getString("email", "");
        mobileNo = pref.getString("mobileNoKey", "");
        logo = pref.getString("logo", "");
        zip_code = pref.getString("zip_code", "");
        city = pref.getString("city", "");
        state = pref.getString("state", "");
        address = pref.getString("address", "");
        profileStatus = pref.getBoolean("profileStatus", false);
        kycStatus = pref.getBoolean("kycStatus", false);
        reviewStatus = pref.getBoolean("reviewStatus", false);
        screenshotStatus = pref.getBoolean("screenshotStatus", false);
        customAdsStatus = pref.getBoolean("customAdsStatus", false);
    }

    /**
     * Stored under "isLogin"; getLoginDetail returns false when it was never set.
     */
    public static void setLoginDetail(Context context, boolean isLogin) {
        context.getSharedPreferences(USER_PREF, Context.MODE_PRIVATE).edit().putBoolean("isLogin", isLogin).apply();
    }

    public static boolean getLoginDetail(Context context) {
        return context.getSharedPreferences(USER_PREF, Context.MODE_PRIVATE).getBoolean("isLogin", false);
    }

    /**
     * Keeps the settings that come with the server's reply to the start, login and sign-up.
     */
    public static void setData(JSONObject responseObj, Context context) {
        // Each optString uses the current value as its fallback, so a setting the reply omits is
        // kept. For example, a reply without "balance" leaves balance as it was.
        balance = responseObj.optString("balance", balance);
        incomeType = responseObj.optString("incomeType", incomeType);
        AdsPath = responseObj.optString("AdsPath", AdsPath);
        AdsLink = responseObj.optString("AdsLink", AdsLink);
        mainMessage = responseObj.optString("mainMessage", mainMessage);
        // The has() check keeps the old array when the key is missing; if the key is present but
        // not an array, optJSONArray sets the field to null.
        if (responseObj.has("bannerIds")) bannerIds = responseObj.optJSONArray("bannerIds");
        if (responseObj.has("fullScreenIds")) fullScreenIds = responseObj.optJSONArray("fullScreenIds");
        if (responseObj.has("videoIds")) videoIds = responseObj.optJSONArray("videoIds");
        customAdsStatus = responseObj.optBoolean("customAdsStatus", customAdsStatus);
        isAdsClickable = responseObj.optBoolean("isAdsClickable", isAdsClickable);
        isDialogCancelable = responseObj.optBoolean("isDialogCancelable", isDialogCancelable);
        // Only customAdsStatus is written to preferences, so getUserDetail can restore it on a
        // later start; the other settings live only in memory.
        context.getSharedPreferences(USER_PREF, Context.MODE_PRIVATE).edit().putBoolean("customAdsStatus", customAdsStatus).apply();
    }

    public static void setMenu(String responseString, Context context) {
        // Gson maps the JSON onto MenuItem, and unparsable input makes Gson throw
        // JsonSyntaxException, which is not caught here. A null result, or one whose menu field is
        // null, leaves the previous menu in place.
        MenuItem items = new Gson().fromJson(responseString, MenuItem.class);
        if (items != null && items.menu != null) {
            menuItems = items;
        }
    }

    /**
     * True only when there is an active network and it is connected; this does not show whether
     * the server can be reached.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Returns "1" when the active network is Wi-Fi and "0" for any other type or for no network.
     */
    public static String getWiFiStatus(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? "1" : "0";
    }

    public static Spanned fromHtml(String html) {
        // The overload with flags exists from API 24 (N); older versions use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    public static void setTimer(Context context, long time) {
        startTime = time;
    }

    /**
     * Shorthand for a dialog whose Okay leaves the screen open.
     */
    public static void showErrorDialog(Context context, String title, String message) {
        showErrorDialog(context, title, message, false);
    }

    /**
     * The app's message dialog; with finishActivity the Okay button also closes the screen.
     */
    public static void showErrorDialog(final Context context, String title, String message, final boolean finishActivity) {
        final Dialog dialog = new Dialog(context, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);
        // isDialogCancelable comes from setData and is false until a reply sets it; while it is
        // false, Back and taps outside do not close the dialog, so only Okay does.
        dialog.setCancelable(isDialogCancelable);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(font, Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER);

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(font, Typeface.BOLD);
        txtTitle.setText(title);

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(font, Typeface.BOLD);
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Only an Activity context can be finished; with any other context only the dialog
                // closes.
                if (finishActivity && context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
        dialog.show();
    }

    /**
     * Four theme colours shared by the coloured spinner styles below.
     */
    private static int[] getProgressDrawableColors(Context context) {
        return new int[]{
                context.getResources().getColor(R.color.colorRed),
                context.getResources().getColor(R.color.colorPrimary),
                context.getResources().getColor(R.color.colorGreen),
                context.getResources().getColor(R.color.colorRipple)
        };
    }

    /**
     * The spinner styles of SplashScreen: 0 folding circles, 1 nexus cross, 2 music dices,
     * 3 chrome circles; any other value gives null.
     */
    public static Drawable getProgressDrawable(int value, Context context) {
        switch (value) {
            case 0:
                return new FoldingCirclesDrawable.Builder(context).colors(getProgressDrawableColors(context)).build();
            case 1:
                return new NexusRotationCrossDrawable.Builder(context).colors(getProgressDrawableColors(context)).build();
            case 2:
                // The music dices style is built without the shared colours.
                return new GoogleMusicDicesDrawable.Builder().build();
            case 3:
                return new ChromeFloatingCirclesDrawable.Builder(context).colors(getProgressDrawableColors(context)).build();
        }
        return null;
    }

    /**
     * Loads the full-screen ad of Utils.fullScreenIds at that index and shows it once loaded.
     */
    public static void ShowFullScreenAds(Context context, int index) {
        // Any failure, such as fullScreenIds being null or an index outside the array (a
        // JSONException), is printed and no ad is shown.
        try {
            final InterstitialAd interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(fullScreenIds.getString(index));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The ad is shown as soon as it has loaded, with no further call needed from
                    // the caller.
                    interstitialAd.show();
                }
            });
            interstitialAd.loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
