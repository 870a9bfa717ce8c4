/*
 * Shows one ad task screen, an impression, install or rewarded-video task chosen by the "task"
 * extra, along with per-type total, success and fail counts, the user's balance and two banner
 * ads. onCreate binds the views, sets up both banners with their screen receiver and home
 * watchers, then posts to the click-config endpoint. Each server response goes through a parse
 * method that updates Utils.balance, fills the counters through setData when "status" is
 * "success", and shows any "message" in a dialog. Impression and install tasks run in
 * ViewTaskActivity and report back through onActivityResult, while the video task loads a rewarded
 * ad in place and posts its outcome when the ad closes.
 */
package com.gardaza.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.gardaza.APIConstant;
import com.gardaza.ApplicationInstallBroadcastReceiver;
import com.gardaza.HomeWatcher;
import com.gardaza.R;
import com.gardaza.ScreenReceiver;
import com.gardaza.Utils;
import com.gardaza.utils.TextDrawable;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate has to run initAds1 and initAds2 before onDestroy can run, because onDestroy
 * unregisters the screen receiver and stops both home watchers without checking them first.
 */
public class TaskActivityBoth extends AppCompatActivity
{
    // #variables for api
    String name = "Task";
    /**
     * Counter views for each task type, written only by setData; until a response arrives, the
     * impression row shows "----" and the install and video rows show "-----------".
     */
    private TextView txtBalance, txtTotalImpression, txtSuccessImpression, txtFailImpression;
    private TextView txtTotalInstall, txtSuccessInstall, txtFailInstall;
    private TextView txtTotalVideo, txtSuccessVideo, txtFailVideo;

    //# variables for video ads
    private boolean isVideoWatched = false;
    /**
     * Selects what the start button does; it comes from the starting intent's "task" extra, and
     * only "impression", "video" and "install" have a branch.
     */
    private String task;
    /**
     * This is true from the tap that starts a video until that ad is rewarded, closed or fails to
     * load.
     */
    private boolean isClickedOnVideo = false;

    // # broadcast variables
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    /**
     * Created in initAds1 and initAds2 and stopped in onDestroy; each one sets Utils.isClickable
     * to false when Home is pressed or long-pressed.
     */
    private HomeWatcher mHomeWatcher1, mHomeWatcher2;


    /**
     * Outcome flags sent as "impression_status" and "video_status": "1" for finished, "0" for not.
     * getParams reads them when Volley builds the request body, so each one is set just before its
     * send call, as onActivityResult and the video close callback do.
     */
    private String impression_status = "";
    private String video_status = "";

     /*#################################################Event Overrides################################################*/

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_both);

        // name is replaced only when a "task" extra is present; without one, name keeps its
        // default "Task" and task stays null.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            if (extras.containsKey("task"))
            {
                task = extras.getString("task");
                name = extras.getString("name");
            }
        }

        // All three counter sections are made visible whatever the task, so the screen always
        // lists impression, install and video statistics together.
        LinearLayout layoutImpression = (LinearLayout) findViewById(R.id.layoutImpression);
        layoutImpression.setVisibility(View.VISIBLE);

        LinearLayout layoutInstall = (LinearLayout) findViewById(R.id.layoutInstall);
        layoutInstall.setVisibility(View.VISIBLE);

        LinearLayout layoutVideo = (LinearLayout) findViewById(R.id.layoutVideo);
        layoutVideo.setVisibility(View.VISIBLE);


        TextDrawable.builder().buildRound("Start", ContextCompat.getColor(TaskActivityBoth.this, R.color.colorPrimary));
        // The single start button dispatches on task; impression and install open ViewTaskActivity
        // with request code 100, and the result comes back to onActivityResult.
        Button imageViewStart = (Button) findViewById(R.id.imageViewStart);
        imageViewStart.setTypeface(Utils.font);
        imageViewStart.setVisibility(View.VISIBLE);
        imageViewStart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // task must be non-null here because a switch on a String reads its value; a value
                // outside the three cases makes the tap do nothing.
                switch (task)
                {
                    case "impression":
                        Intent intentImpression = new Intent(TaskActivityBoth.this, ViewTaskActivity.class);
                        // The "type" extra tells ViewTaskActivity which task to run, and the task
                        // name is passed along with it.
                        intentImpression.putExtra("type", "impression");
                        intentImpression.putExtra("name", name);
                        startActivityForResult(intentImpression, 100);

                        break;

                    case "video":
                        // This guard stops a second rewarded ad from loading while one is pending.
                        // It is cleared when the ad is closed, rewarded or fails to load.
                        if (isClickedOnVideo)
                            Toast.makeText(TaskActivityBoth.this, "Please wait, video will load soon", Toast.LENGTH_SHORT).show();
                        else
                        {
                            isClickedOnVideo = true;
                            showVideoAds();
                        }

                        break;

                    case "install":

                        // Same launch as the impression case, differing only in the "type" extra,
                        // so both results arrive through onActivityResult with the same request
                        // code.
                        Intent intentInstall = new Intent(TaskActivityBoth.this, ViewTaskActivity.class);
                        intentInstall.putExtra("type", "install");
                        intentInstall.putExtra("name", name);

                        startActivityForResult(intentInstall, 100);
                        break;
                }
            }
        });

        TextView txtImpression = (TextView) findViewById(R.id.txtImpression);
        txtImpression.setTypeface(Utils.font, Typeface.BOLD);

        TextView txtInstall = (TextView) findViewById(R.id.txtInstall);
        txtInstall.setTypeface(Utils.font, Typeface.BOLD);

        TextView txtVideo = (TextView) findViewById(R.id.txtVideo);
        txtVideo.setTypeface(Utils.font, Typeface.BOLD);

        txtTotalImpression = (TextView) findViewById(R.id.txtTotalImpression);
        txtTotalImpression.setTypeface(Utils.font, Typeface.BOLD);
        // Each counter cell is one thirteenth of Utils.screenHeight tall, using integer division:
        // a 1920-pixel screen gives 147 pixels.
        txtTotalImpression.getLayoutParams().height = Utils.screenHeight / 13;
        txtTotalImpression.setText("----");

        txtSuccessImpression = (TextView) findViewById(R.id.txtSuccessImpression);
        txtSuccessImpression.setTypeface(Utils.font, Typeface.BOLD);
        txtSuccessImpression.getLayoutParams().height = Utils.screenHeight / 13;
        txtSuccessImpression.setText("----");

        txtFailImpression = (TextView) findViewById(R.id.txtFailImpression);
        txtFailImpression.setTypeface(Utils.font, Typeface.BOLD);
        txtFailImpression.getLayoutParams().height = Utils.screenHeight / 13;
        txtFailImpression.setText("----");

        txtTotalInstall = (TextView) findViewById(R.id.txtTotalInstall);
        txtTotalInstall.setTypeface(Utils.font, Typeface.BOLD);
        txtTotalInstall.getLayoutParams().height = Utils.screenHeight / 13;
        // The install and video rows use a longer placeholder than the impression row; setData
        // overwrites both kinds.
        txtTotalInstall.setText("-----------");

        txtSuccessInstall = (TextView) findViewById(R.id.txtSuccessInstall);
        txtSuccessInstall.setTypeface(Utils.font, Typeface.BOLD);
        txtSuccessInstall.getLayoutParams().height = Utils.screenHeight / 13;
        txtSuccessInstall.setText("-----------");

        txtFailInstall = (TextView) findViewById(R.id.txtFailInstall);
        txtFailInstall.setTypeface(Utils.font, Typeface.BOLD);
        txtFailInstall.getLayoutParams().height = Utils.screenHeight / 13;
        txtFailInstall.setText("-----------");

        txtTotalVideo = (TextView) findViewById(R.id.txtTotalVideo);
        txtTotalVideo.setTypeface(Utils.font, Typeface.BOLD);
        txtTotalVideo.getLayoutParams().height = Utils.screenHeight / 13;
        txtTotalVideo.setText("-----------");

        txtSuccessVideo = (TextView) findViewById(R.id.txtSuccessVideo);
        txtSuccessVideo.setTypeface(Utils.font, Typeface.BOLD);
        txtSuccessVideo.getLayoutParams().height = Utils.screenHeight / 13;
        txtSuccessVideo.setText("-----------");

        txtFailVideo = (TextView) findViewById(R.id.txtFailVideo);
        txtFailVideo.setTypeface(Utils.font, Typeface.BOLD);
        txtFailVideo.getLayoutParams().height = Utils.screenHeight / 13;
        txtFailVideo.setText("-----------");

        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        // Shows the cached balance at once; a parse method replaces it when a response carries
        // "balance".
        txtBalance.setText(Utils.balance);

        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);
        txtName.setText(name);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");

        setSupportActionBar(toolbar);

        // Tapping anywhere on the toolbar closes the screen, not just tapping the navigation icon.
        toolbar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        // # initialize the ads at the top and bottom
        initAds1();
        // Each banner setup registers mReceiver and starts its own HomeWatcher, which is why
        // onDestroy stops two watchers.
        initAds2();

        // Loads the current counters and balance as soon as the screen opens; the reply goes to
        // parseDataResponse.
        getData(APIConstant.API_CLICK_CONFIG);
    }

    @Override
    protected void onDestroy()
    {
        // One unregister drops both registrations of the screen receiver.
        unregisterReceiver(mReceiver);
        // Both watchers are non-null here because onCreate builds them through initAds1 and
        // initAds2.
        mHomeWatcher1.stopWatch();
        mHomeWatcher2.stopWatch();
        super.onDestroy();
    }


/* ##############################################BANNER1################################################################*/


    /**
     * This method initialize the ads to be shown at the top.
     */
    private void initAds1()
    {
        // The overlay image is INVISIBLE when Utils.isAdsClickable is true, and an invisible view
        // receives no touches, so taps reach the banner; otherwise the visible overlay covers the
        // banner and takes the taps.
        ImageView imageView1 = (ImageView) findViewById(R.id.imageView1);
        if (Utils.isAdsClickable)
        {
            imageView1.setVisibility(View.INVISIBLE);
        } else
        {
            imageView1.setVisibility(View.VISIBLE);
        }

        imageView1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // # Swallows taps so they don't reach the banner below.
            }
        });


        // When Utils.bannerIds is null no top banner is added, but the receiver, timer and home
        // watcher below are still set up.
        if (Utils.bannerIds != null)
        {
            try
            {
                AdRequest adRequest = new AdRequest.Builder().build();

                AdView adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                // The top banner takes entry 1 of Utils.bannerIds; if that entry is missing,
                // getString throws, the catch below logs it, and the top slot stays empty.
                adView.setAdUnitId(Utils.bannerIds.getString(1));

                if (adView.getAdSize() != null || adView.getAdUnitId() != null)
                {
                    adView.loadAd(adRequest);
                }

                // The AdView is added to its slot right away; the loaded ad appears in it when
                // loading completes.
                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.adView1);
                linearLayout.addView(adView);

                // Mirrors the banner's full-screen state into the shared flag
                // Utils.isClickedOnFullScreen: true while the ad's opened content is showing,
                // false once it closes.
                adView.setAdListener(new AdListener()
                {
                    @Override
                    public void onAdOpened()
                    {
                        super.onAdOpened();
                        Utils.isClickedOnFullScreen = true;
                    }

                    @Override
                    public void onAdClosed()
                    {
                        super.onAdClosed();
                        Utils.isClickedOnFullScreen = false;
                    }
                });
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // mReceiver hears screen-on and screen-off broadcasts from here until onDestroy
        // unregisters it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);

        // Passes the current time in milliseconds to Utils.setTimer; initAds2 passes a fresh
        // timestamp right after.
        Utils.setTimer(this, Calendar.getInstance().getTimeInMillis());

        // Utils.isClickable starts true for this screen and is cleared by this watcher when the
        // user presses Home.
        Utils.isClickable = true;
        mHomeWatcher1 = new HomeWatcher(TaskActivityBoth.this);
        mHomeWatcher1.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener()
        {
            @Override
            public void onHomePressed()
            {
                Utils.isClickable = false;
            }

            @Override
            public void onHomeLongPressed()
            {
                Utils.isClickable = false;
            }
        });
        mHomeWatcher1.startWatch();
    }

/* ##############################################BANNER2###############################################################*/

    /**
     * This method initialize the ads to be shown at the bottom.
     */
    private void initAds2()
    {
        // Same overlay rule as the top banner: hidden when Utils.isAdsClickable is true, shown
        // over the bottom banner otherwise.
        ImageView imageView2 = (ImageView) findViewById(R.id.imageView2);
        if (Utils.isAdsClickable)
        {
            imageView2.setVisibility(View.INVISIBLE);
        } else
        {
            imageView2.setVisibility(View.VISIBLE);
        }

        imageView2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // # Swallows taps so they don't reach the banner below.
            }
        });


        if (Utils.bannerIds != null)
        {
            try
            {
                AdRequest adRequest = new AdRequest.Builder().build();

                AdView adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                // The bottom banner takes entry 2 of Utils.bannerIds, so the array needs at least
                // three entries for both banners to load; entry 0 is not read here.
                adView.setAdUnitId(Utils.bannerIds.getString(2));

                if (adView.getAdSize() != null || adView.getAdUnitId() != null)
                {
                    adView.loadAd(adRequest);
                }

                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.adView2);
                linearLayout.addView(adView);

                // Same open and close tracking as the top banner, so either banner's opened
                // content sets the one shared flag.
                adView.setAdListener(new AdListener()
                {
                    @Override
                    public void onAdOpened()
                    {
                        super.onAdOpened();
                        Utils.isClickedOnFullScreen = true;
                    }

                    @Override
                    public void onAdClosed()
                    {
                        super.onAdClosed();
                        Utils.isClickedOnFullScreen = false;
                    }
                });
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registers the same receiver object with the same filter a second time.
        registerReceiver(mReceiver, filter);

        Utils.setTimer(this, Calendar.getInstance().getTimeInMillis());

        Utils.isClickable = true;
        // The second watcher clears the same Utils.isClickable flag as the first one.
        mHomeWatcher2 = new HomeWatcher(TaskActivityBoth.this);
        mHomeWatcher2.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener()
        {
            @Override
            public void onHomePressed()
            {
                Utils.isClickable = false;
            }

            @Override
            public void onHomeLongPressed()
            {
                Utils.isClickable = false;
            }
        });
        mHomeWatcher2.startWatch();
    }


     /*#################################################Network Overrides################################################*/

    /**
     * This method handles the response for the API for getting the clicking task on the advertisement.
     */
    private void parseDataResponse(String responseString)
    {
        try
        {
            // The steps run in order, so balance is applied first: a response with no "status" key
            // still updates the balance before getString throws and the error dialog appears. Any
            // Exception is caught here and reported with the internet error title and message.
            JSONObject responseObj = new JSONObject(responseString);

            // Keeps the previous balance when the response has no "balance" key.
            Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;
            txtBalance.setText(Utils.balance);

            // Example: {"status":"fail","message":"done"} skips setData and only shows "done"; a
            // "success" response that also has a message updates the counters and shows the
            // dialog.
            if (responseObj.getString("status").equals("success"))
                setData(responseObj);

            // The message dialog cannot be cancelled, and its Okay button triggers a full-screen
            // ad before closing.
            if (responseObj.has("message"))
                showDialog(TaskActivityBoth.this, responseObj.getString("message"));
        } catch (Exception e)
        {
            e.printStackTrace();
            Utils.showErrorDialog(TaskActivityBoth.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }


    /**
     * This method handles the response which is received by API for posting data related to the impression task.
     */
    private void parseImpressionResponse(String responseString)
    {
        try
        {
            // Same flow as parseDataResponse, but only JSONException is caught, and it is reported
            // with the exception error title and message.
            JSONObject responseObj = new JSONObject(responseString);

            Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;
            txtBalance.setText(Utils.balance);

            if (responseObj.getString("status").equals("success"))
                setData(responseObj);

            if (responseObj.has("message"))
                showDialog(TaskActivityBoth.this, responseObj.getString("message"));
        } catch (JSONException e)
        {
            e.printStackTrace();
            Utils.showErrorDialog(TaskActivityBoth.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }


    /**
     * This method handles the response which is received by API for posting data related to video
     */
    private void parseVideoResponse(String responseString)
    {
        try
        {
            // Same flow as parseImpressionResponse, applied to the reply of a video post.
            JSONObject responseObj = new JSONObject(responseString);

            Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;
            txtBalance.setText(Utils.balance);

            if (responseObj.getString("status").equals("success"))
                setData(responseObj);

            if (responseObj.has("message"))
                showDialog(TaskActivityBoth.this, responseObj.getString("message"));
        } catch (JSONException e)
        {
            e.printStackTrace();
            Utils.showErrorDialog(TaskActivityBoth.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }


    /**
     * This is the API for parsing the data of the install response
     */
    private void parseClickResponse(String responseString)
    {
        try
        {
            // Same flow as the other parse methods, except that a JSON failure shows a fixed
            // "Error" / "Internal Server Error" dialog.
            JSONObject responseObj = new JSONObject(responseString);

            Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;
            txtBalance.setText(Utils.balance);

            if (responseObj.getString("status").equals("success"))
                setData(responseObj);

            if (responseObj.has("message"))
                showDialog(TaskActivityBoth.this, responseObj.getString("message"));

        } catch (JSONException e)
        {
            e.printStackTrace();
            Utils.showErrorDialog(TaskActivityBoth.this, "Error", "Internal Server Error");
        }
    }

     /*#################################################Network Request################################################*/

    /**
     * Retrieves the data for getting the task, to be performed by the user for an addvertisement.
     */
    private void getData(final String apiPath)
    {
        // A full-screen translucent dialog covers the screen while the request runs; whether the
        // user can dismiss it early depends on Utils.isDialogCancelable.
        final Dialog progressDialog = new Dialog(TaskActivityBoth.this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);

        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        progressDialog.show();

        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        // Form-encoded POST. Both callbacks return early if the activity is already destroyed,
        // because a dialog cannot be shown on a destroyed activity's window.
        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                if (isDestroyed())
                {
                    return;
                }
                progressDialog.dismiss();
                parseDataResponse(response);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (isDestroyed())
                {
                    return;
                }
                progressDialog.dismiss();
                Utils.showErrorDialog(TaskActivityBoth.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        })
        {


            @Override
            protected Map<String, String> getParams()
            {
                // Body fields: user_id from Utils.userId and the current task name.
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Utils.userId);
                params.put("name", name);
                return params;
            }

            @Override
            public String getBodyContentType()
            {
                // Declares the same form encoding Volley applies to the map from getParams.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // The initial timeout is zero, and each retry adds the current timeout times the default
        // multiplier, which is zero again, so the timeout stays zero across the default number of
        // retries.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = Utils.getRequestQueue(TaskActivityBoth.this);
        queue.add(strReq);
    }

    /**
     * After the impression task, data is posted to the server, whether the task was completed or not.
     */

    private void sendImpression(final String apiPath)
    {
        // Same blocking progress dialog as getData, shown while the impression outcome is posted.
        final Dialog progressDialog = new Dialog(TaskActivityBoth.this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);

        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        progressDialog.show();

        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                if (isDestroyed())
                {
                    return;
                }
                progressDialog.dismiss();
                // The reply goes to parseImpressionResponse, which refreshes the counters on
                // "success".
                parseImpressionResponse(response);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (isDestroyed())
                {
                    return;
                }
                progressDialog.dismiss();
                Utils.showErrorDialog(TaskActivityBoth.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        })
        {


            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Utils.userId);
                params.put("name", name);
                // impression_status is "1" or "0", as set by onActivityResult just before it
                // called this method.
                params.put("impression_status", impression_status);
                // wifi_status is whatever Utils.getWiFiStatus returns for this screen at the
                // moment the body is built.
                params.put("wifi_status", Utils.getWiFiStatus(TaskActivityBoth.this));
                return params;
            }

            @Override
            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = Utils.getRequestQueue(TaskActivityBoth.this);
        queue.add(strReq);
    }

    /**
     * After watching the video, data is posted to the server, whether the video was completely watched or not.
     */
    private void sendVideo(final String apiPath)
    {
        // Called from two paths: onActivityResult with a "video" result, and the rewarded ad's
        // close callback in showVideoAds.
        final Dialog progressDialog = new Dialog(TaskActivityBoth.this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);

        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        progressDialog.show();

        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                if (isDestroyed())
                {
                    return;
                }
                progressDialog.dismiss();
                // The reply goes to parseVideoResponse, which refreshes the counters on "success".
                parseVideoResponse(response);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (isDestroyed())
                {
                    return;
                }
                progressDialog.dismiss();
                Utils.showErrorDialog(TaskActivityBoth.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        })
        {


            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Utils.userId);
                params.put("name", name);
                // video_status is "1" when the reward fired before the close, and "0" otherwise.
                params.put("video_status", video_status);
                params.put("wifi_status", Utils.getWiFiStatus(TaskActivityBoth.this));
                return params;
            }

            @Override
            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = Utils.getRequestQueue(TaskActivityBoth.this);
        queue.add(strReq);
    }

    /**
     * Posts an install click that did not lead to an install to the server.
     */
    private void sendClickInfo(final String apiPath)
    {
        // Its only caller is onActivityResult, when an install task returns RESULT_OK while the
        // install flag is false.
        final Dialog progressDialog = new Dialog(TaskActivityBoth.this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);

        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        progressDialog.show();

        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                if (isDestroyed())
                {
                    return;
                }
                progressDialog.dismiss();
                parseClickResponse(response);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (isDestroyed())
                {
                    return;
                }
                progressDialog.dismiss();
                Utils.showErrorDialog(TaskActivityBoth.this, "Error", "Internal Server Error");
            }
        })
        {

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Utils.userId);
                // click_status is always "0" and package_name is always "invalid"; only user_id,
                // name and wifi_status vary between calls.
                params.put("click_status", "0");
                params.put("name", name);
                params.put("package_name", "invalid");
                params.put("wifi_status", Utils.getWiFiStatus(TaskActivityBoth.this));

                return params;
            }

            @Override
            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = Utils.getRequestQueue(TaskActivityBoth.this);
        queue.add(strReq);
    }


     /*#################################################Data################################################*/

    /**
     * Initializes the data by getting values from the retrived data from the server
     */
    private void setData(JSONObject responseObj)
    {
        // Each group of three counters is written only when all three of its keys are present.
        // Example: a response with totalInstall and successInstall but no failInstall leaves the
        // whole install row as it was. getString turns numbers into text, so 12 shows as "12".
        try
        {
            // # initializing the data for the impression type
            if (responseObj.has("totalImpression") && responseObj.has("successImpression") && responseObj.has("failImpression"))
            {
                txtTotalImpression.setText(responseObj.getString("totalImpression"));
                txtSuccessImpression.setText(responseObj.getString("successImpression"));
                txtFailImpression.setText(responseObj.getString("failImpression"));
            }

            // # initializing the data for the install type
            if (responseObj.has("totalInstall") && responseObj.has("successInstall") && responseObj.has("failInstall"))
            {
                txtTotalInstall.setText(responseObj.getString("totalInstall"));
                txtSuccessInstall.setText(responseObj.getString("successInstall"));
                txtFailInstall.setText(responseObj.getString("failInstall"));
            }

            // # initializing the data by the video type
            if (responseObj.has("totalVideo") && responseObj.has("successVideo") && responseObj.has("failVideo"))
            {
                txtTotalVideo.setText(responseObj.getString("totalVideo"));
                txtSuccessVideo.setText(responseObj.getString("successVideo"));
                txtFailVideo.setText(responseObj.getString("failVideo"));
            }

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


     /*#################################################Activity Result################################################*/

    /**
     * Handles the result returned by the task screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // requestCode is not checked, so every child result lands here; data must be non-null and
        // carry a "task" extra, because its string is compared directly.
        if (resultCode == Activity.RESULT_OK)
        {
            // A finished impression is posted with status "1".
            if (data.getStringExtra("task").equals("impression"))
            {
                impression_status = "1";
                sendImpression(APIConstant.API_IMPRESSION);
            }

            if (data.getStringExtra("task").equals("video"))
            {
                // A finished video result from the child screen is posted the same way as a
                // rewarded ad that closes after its reward.
                video_status = "1";
                sendVideo(APIConstant.API_VIDEO_TASK);
            }

            if (data.getStringExtra("task").equals("install"))
            {
                // The install outcome is read from the static flag
                // ApplicationInstallBroadcastReceiver.isSuccessfulInstall: false posts the failed
                // click, and true only reloads the counters.
                if (!ApplicationInstallBroadcastReceiver.isSuccessfulInstall)
                {
                    ApplicationInstallBroadcastReceiver.isSuccessfulInstall = false;
                    sendClickInfo(APIConstant.API_ADs_APP);
                } else
                {
                    // A successful install is not posted from here; this call only refreshes the
                    // counters and balance from the server.
                    getData(APIConstant.API_CLICK_CONFIG);
                }
            }


        } else if (resultCode == Activity.RESULT_CANCELED)
        {
            // A cancelled impression or video is posted with status "0"; a cancelled install sends
            // nothing.
            if (data.getStringExtra("task").equals("impression"))
            {
                impression_status = "0";
                sendImpression(APIConstant.API_IMPRESSION);
            }

            if (data.getStringExtra("task").equals("video"))
            {
                video_status = "0";
                sendVideo(APIConstant.API_VIDEO_TASK);
            }
        }

    }


     /*#################################################Dialogs################################################*/

    /**
     * Dialog to show the messages after getting the response from the server
     */
    private void showDialog(Context mContext, String message)
    {
        try
        {
            // Each call builds a new dialog with the slide animation style, so replies that arrive
            // close together can stack dialogs.
            final Dialog dialog = new Dialog(mContext, R.style.DialogSlideAnim);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_main);

            if (dialog.getWindow() != null)
            {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            // Back presses and outside taps are ignored, so the Okay button is the only way to
            // close the dialog.
            dialog.setCancelable(false);

            final TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
            txtMessage.setTypeface(Utils.font, Typeface.BOLD);

            txtMessage.setText(message);
            txtMessage.setGravity(Gravity.CENTER);

            TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
            txtTitle.setTypeface(Utils.font, Typeface.BOLD);
            txtTitle.setText("Response");

            TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
            txtOkay.setTypeface(Utils.font, Typeface.BOLD);
            txtOkay.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Utils.ShowFullScreenAds runs, with 0 as its second argument, before the
                    // dismiss on every Okay tap.
                    Utils.ShowFullScreenAds(TaskActivityBoth.this, 0);
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Method for requesting the admob for getting the video ads.
     */
    private void showVideoAds()
    {
        // Use an activity context to get the rewarded video instance.

        try
        {
            // The rewarded ad instance comes from MobileAds for this activity; the load uses the
            // first entry of Utils.videoIds, and a JSONException from reading it is caught and
            // logged below.
            final RewardedVideoAd mAd = MobileAds.getRewardedVideoAdInstance(this);

            mAd.loadAd(Utils.videoIds.getString(0), new AdRequest.Builder().build());
            mAd.setRewardedVideoAdListener(new RewardedVideoAdListener()
            {
                @Override
                public void onRewardedVideoAdLoaded()
                {
                    // Shows the video as soon as loading completes, after checking isLoaded once
                    // more.
                    if (mAd.isLoaded())
                    {
                        mAd.show();
                    }
                }

                @Override
                public void onRewardedVideoAdOpened()
                {

                }

                @Override
                public void onRewardedVideoStarted()
                {

                }

                @Override
                public void onRewardedVideoAdClosed()
                {
                    // Example: the reward fires and then the ad closes, so isVideoWatched is true,
                    // "1" is posted, and the flag is reset so the next ad starts unwatched. If the
                    // ad closes without a reward, "0" is posted.
                    if (isVideoWatched)
                    {

                        isVideoWatched = false;
                        video_status = "1";
                        sendVideo(APIConstant.API_VIDEO_TASK);
                    } else
                    {
                        video_status = "0";
                        sendVideo(APIConstant.API_VIDEO_TASK);
                    }
                    // Clearing the guard lets the start button load another video.
                    isClickedOnVideo = false;
                }

                @Override
                public void onRewarded(RewardItem rewardItem)
                {
                    // Only records the reward and clears the guard; the post waits for the close
                    // callback, so each ad is reported once.
                    isVideoWatched = true;
                    isClickedOnVideo = false;
                }

                @Override
                public void onRewardedVideoAdLeftApplication()
                {

                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int i)
                {
                    // No ad to wait for: the start button may ask for a video again.
                    isClickedOnVideo = false;
                }
            });
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

}
