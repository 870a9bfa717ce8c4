/*
 * Reacts to broadcasts whose data is a package URI by taking the package name from it and
 * reloading shared Utils state: user details, font, screen size and device id. It then makes up to
 * three independent credit posts. It sends an install credit when EarnMoreFragment has a pending
 * new install for that same package. It sends a click credit when a ViewTaskActivity banner or
 * interstitial was clicked, and another when a full-screen ad was opened. Each ad flag is cleared
 * before its post, so a later broadcast does not resend it. Responses update Utils.balance and
 * show toasts; any exception inside onReceive is caught and printed.
 */
package com.gardaza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.gardaza.earnmore.EarnMoreFragment;
import com.gardaza.menu.MainActivity;
import com.gardaza.task.ViewTaskActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationInstallBroadcastReceiver extends BroadcastReceiver {
    /**
     * Replaced on every broadcast; the response callbacks use it later to show toasts.
     */
    private Context mContext;
    /**
     * Package from the most recent broadcast, sent with both ad-click credits.
     */
    private String packageName;
    /**
     * Set true after any parsable click-credit response; nothing in this receiver resets it.
     */
    public static boolean isSuccessfulInstall = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            mContext = context;

            // A broadcast without data throws when its string is taken, and the outer catch ends
            // the call before any request.
            Uri data = intent.getData();
            // Stripping the prefix turns "package:a.b" into "a.b".
            EarnMoreFragment.downloadPackageName = data.toString().replace("package:", "");
            packageName = data.toString().replace("package:", "");
            // Init must run before any send, because the request bodies read Utils.userId,
            // Utils.imeiNo and Utils.mobileNo.
            Init(context);

            // The install credit needs all three conditions: a non-empty package, a pending
            // new-app flag and a match with the package the user clicked.
            if (!EarnMoreFragment.downloadPackageName.equals("")) {
                if (EarnMoreFragment.NewAppInstall) {
                    if (EarnMoreFragment.downloadPackageName.equals(EarnMoreFragment.clickedPackageName)) {
                        sendAppInstallInfo(APIConstant.API_INSTALL_APP);
                    }
                }
            }
            if (ViewTaskActivity.isClickedOnBanner || ViewTaskActivity.isClickedOnInterstitial) {
                ViewTaskActivity.isClickedOnBanner = false;
                ViewTaskActivity.isClickedOnInterstitial = false;
                sendCreditInfo(APIConstant.API_ADs_APP);
            }
            if (Utils.isClickedOnFullScreen) {
                Utils.isClickedOnFullScreen = false;
                sendCredit(APIConstant.API_ADs_APP);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Refreshes the shared Utils values that other code reads, since a receiver can run when no
     * activity has set them.
     */
    private void Init(Context context) {
        Utils.getUserDetail(context);
        //set font of entire app
        Utils.font = Typeface.createFromAsset(context.getAssets(), Utils.fontName);
        //get size of screen
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        Utils.screenWidth = displayMetrics.widthPixels;
        Utils.screenHeight = displayMetrics.heightPixels;
        // Text boxes are a twelfth of the screen height; 1920 pixels gives 160.
        Utils.textBoxSize = displayMetrics.heightPixels / 12;
        //get Imei No
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The device id is read only with READ_PHONE_STATE granted; otherwise Utils.imeiNo
            // keeps its earlier value.
            if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                Utils.imeiNo = telephonyManager.getDeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the old balance when the response has no balance field and shows the server message
     * only if one is present. A response that is not JSON shows the failure toast and leaves
     * isSuccessfulInstall unchanged.
     */
    private void parseCreditInfoResponse(String responseString) {
        //parse response
        try {
            JSONObject responseObj = new JSONObject(responseString);
            Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;
            if (responseObj.has("message"))
                Toast.makeText(mContext, responseObj.getString("message"), Toast.LENGTH_SHORT).show();
            ApplicationInstallBroadcastReceiver.isSuccessfulInstall = true;
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Something went wrong can not credit " + Utils.incomeType + " in your account at the moment.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same parsing as parseCreditInfoResponse, but without setting isSuccessfulInstall.
     */
    private void parseCreditResponse(String responseString) {
        //parse response
        try {
            JSONObject responseObj = new JSONObject(responseString);
            Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;
            if (responseObj.has("message"))
                Toast.makeText(mContext, responseObj.getString("message"), Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Something went wrong can not credit " + Utils.incomeType + " in your account at the moment.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts a click credit that also carries ViewTaskActivity.name.
     */
    private void sendCreditInfo(String apiPath) {
        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseCreditInfoResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, "Something went wrong can not credit " + Utils.incomeType + " in your account at the moment.", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.userId);
                params.put("click_status", "1");
                params.put("package_name", packageName);
                params.put("name", ViewTaskActivity.name);
                params.put("wifi_status", Utils.getWiFiStatus(mContext));
                return params;
            }

            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // An initial timeout of 0 ms is passed; the retry count and backoff use the Volley
        // defaults.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestQueue queue = Utils.getRequestQueue(mContext);
        queue.add(strReq);
    }

    /**
     * Posts a full-screen ad click credit; a network error shows a generic server error toast.
     */
    private void sendCredit(String apiPath) {
        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseCreditResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, "Internal Server Error", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.userId);
                params.put("click_status", "1");
                params.put("package_name", packageName);
                params.put("wifi_status", Utils.getWiFiStatus(mContext));
                return params;
            }

            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestQueue queue = Utils.getRequestQueue(mContext);
        queue.add(strReq);
    }

    /**
     * These values are copied into finals at call time. parseAppInstallResponse clears the
     * EarnMoreFragment fields on success, and getParams and the callback still see the values this
     * request was made with.
     */
    private void sendAppInstallInfo(String apiPath) {
        final String user_id = Utils.userId;
        final String imei_no = Utils.imeiNo;
        final String package_name = EarnMoreFragment.downloadPackageName;
        final String mobile_no = Utils.mobileNo;
        final String amount = EarnMoreFragment.earnMoreAmount;
        final String app_id = EarnMoreFragment.earnMoreId;

        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseAppInstallResponse(response, amount);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, "Something went wrong can not credit " + Utils.incomeType + " in your account at the moment.", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", user_id);
                params.put("imei_no", imei_no);
                params.put("package_name", package_name);
                params.put("mobile_no", mobile_no);
                params.put("amount", amount);
                params.put("app_id", app_id);
                return params;
            }

            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestQueue queue = Utils.getRequestQueue(mContext);
        queue.add(strReq);
    }

    /**
     * The balance and action bar are updated before the status check, so a non-success response
     * still changes the balance shown. The status match ignores case. A missing status field
     * throws, and the catch shows the failure toast.
     */
    private void parseAppInstallResponse(String responseString, String amount) {
        //parse response
        try {
            JSONObject responseObj = new JSONObject(responseString);
            Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;
            MainActivity.setActionBarBalance(mContext);
            String status = responseObj.getString("status");
            if (status.toLowerCase().equals("success")) {
                // The server message only decides whether a toast appears; the toast itself is
                // built locally from the amount.
                if (responseObj.has("message"))
                    Toast.makeText(mContext, "Your Account Credited With " + amount + " " + Utils.incomeType + " Thank You.", Toast.LENGTH_SHORT).show();
                // Clearing the pending-install fields stops a later broadcast for the same package
                // from being credited again.
                MainActivity.isDownloadCompleted = true;
                EarnMoreFragment.NewAppInstall = false;
                EarnMoreFragment.clickedPackageName = "";
                EarnMoreFragment.downloadPackageName = "";
            } else {
                Toast.makeText(mContext, "Something went wrong. Can't credit " + Utils.incomeType + " to your account", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(mContext, "Something went wrong. Can't credit " + Utils.incomeType + " to your account", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
}
