/*
 * Shows one earning task fetched from the server and reports back to the caller whether it was
 * done. onCreate reads the type and name extras, places three banner ads, styles the views and
 * posts the user id, type and name through getTask. parseTaskResponse then sets up the screen for
 * the returned task kind: a countdown for "impression", a full-screen ad button for "install", a
 * rewarded video button for "video", or message taps for "complete". The timer and the ad
 * listeners set instance flags (isCompleteTask, isClicked, isVideoWatched), and onBackPress turns
 * the flag for the current task into RESULT_OK or RESULT_CANCELED, with the task kind as an extra.
 */
package com.gardaza.task;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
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
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.gardaza.APIConstant;
import com.gardaza.R;
import com.gardaza.Utils;
import com.gardaza.progressbar.CircularProgressBarMain;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewTaskActivity extends AppCompatActivity
{

    /**
     * txtMessage shows the server's message, txtTimer the seconds left, txtBalance the cached
     * balance, and txtName first the name extra and later the type.
     */
    private TextView txtFullScreen, txtMessage, txtTimer, txtBalance, txtName;
    private LinearLayout layoutTimer;
    private CircularProgressBarMain progressBar;

    /**
     * Countdown length in milliseconds, set from impression_time before startTimer runs. onTick
     * also divides by it to get the progress percentage.
     */
    private long totalTimeInMil = 0;
    /**
     * Kept so onDestroy can cancel a running countdown.
     */
    private CountDownTimer countDownTimer;
    /**
     * Starts at impression_time in seconds and drops by one per tick.
     */
    private int progress = 0;
    /**
     * Becomes true only in the timer's onFinish, and onBackPress reads it for the "impression"
     * task.
     */
    private boolean isCompleteTask = false;
    /**
     * Task kind from the server reply. It stays empty until a reply with a "task" key is parsed,
     * which sends back presses to the default branch of onBackPress.
     */
    private String task = "";

    /**
     * Static flags, so they are shared by every instance of this screen. Only the ad listeners
     * below set and clear them.
     */
    public static boolean isClickedOnBanner = false;
    public static boolean isClickedOnInterstitial = false;

    /**
     * Static as well, so when an intent carries no "type" extra it keeps the value an earlier
     * screen stored.
     */
    public static String name = "";
    /**
     * Set when a banner or the interstitial opens, and decides the result of an "install" task.
     */
    private boolean isClicked = false;
    /**
     * Sent as the "type" form field and shown in txtName once the reply arrives.
     */
    private String type = "";

    /**
     * Set only by onRewarded, and decides the result of a "video" task.
     */
    private boolean isVideoWatched = false;
    /**
     * Guards the Watch Video button while a rewarded ad is loading. It is set on tap and cleared
     * on reward or close.
     */
    private boolean isClickedOnVideo = false;
    /**
     * Holds "1" when the video closed after a reward and "0" otherwise.
     */
    private String video_status = "";

    private ImageView imageView1, imageView2, imageView3;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_task);

        // Both extras are read only when "type" is present. Without it, type stays "" and name
        // keeps its static value.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            if (bundle.containsKey("type"))
            {
                type = bundle.getString("type");
                name = bundle.getString("name");
            }
        }

        imageView1 = (ImageView) findViewById(R.id.imageView1);
        LinearLayout adView1 = (LinearLayout) findViewById(R.id.adView1);
        // Each banner helper adds its own AdView to the given layout and uses a different index
        // into Utils.bannerIds.
        showBanner1(adView1);

        imageView2 = (ImageView) findViewById(R.id.imageView2);
        LinearLayout adView2 = (LinearLayout) findViewById(R.id.adView2);
        showBanner2(adView2);

        imageView3 = (ImageView) findViewById(R.id.imageView3);
        LinearLayout adView3 = (LinearLayout) findViewById(R.id.adView3);
        showBanner3(adView3);

        layoutTimer = (LinearLayout) findViewById(R.id.layoutTimer);
        progressBar = (CircularProgressBarMain) findViewById(R.id.progressBar);
        // The progress ring is a square one third of the screen width, for example 360 by 360 px
        // on a 1080 px wide screen.
        progressBar.getLayoutParams().width = (Utils.screenWidth / 3);
        progressBar.getLayoutParams().height = (Utils.screenWidth / 3);
        // The maximum is 100 because onTick passes a percentage rather than milliseconds.
        progressBar.setMax(100);

        txtFullScreen = (TextView) findViewById(R.id.txtFullScreen);
        txtFullScreen.setTypeface(Utils.font, Typeface.BOLD);

        txtMessage = (TextView) findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);

        txtTimer = (TextView) findViewById(R.id.txtTimer);
        txtTimer.setTypeface(Utils.font, Typeface.NORMAL);
        txtTimer.setText("");

        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        // Shows the cached balance until the reply replaces it.
        txtBalance.setText(Utils.balance);

        txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);
        txtName.setText(name);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // A tap anywhere on the toolbar leaves the screen through the same result logic as the
        // navigation icon.
        toolbar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPress();
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPress();
            }
        });
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Runs last so every view field is assigned before parseTaskResponse can touch it.
        getTask(APIConstant.API_TASK);
    }

    @Override
    protected void onDestroy()
    {
        // A screen left before the impression time is up gets no late result from the timer.
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Builds a one-second countdown over totalTimeInMil and keeps it in countDownTimer. It is
     * called only from the "impression" branch, after the duration is set.
     */
    private void startTimer()
    {
        countDownTimer = new CountDownTimer(totalTimeInMil, 1000)
        {
            public void onTick(long millisUntilFinished)
            {
                // Only the seconds within the current minute are formatted into txtTimer.
                int seconds = (int) (millisUntilFinished / 1000) % 60;
                int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
                int hours = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);
                txtTimer.setText(String.format("%02d", seconds));
                progress = progress - 1;
                // Each tick resets the flag, so only onFinish can leave it true.
                isCompleteTask = false;
                // Elapsed share of the total. For example, with 15000 ms total and 12000 ms left:
                // 12000 * 100 / 15000 = 80, so per = 20.
                int per = (int) (100 - ((millisUntilFinished * 100) / totalTimeInMil));
                progressBar.setProgress(per);
                if (per <= 0)
                {
                    progressBar.setProgress(0);
                }
            }

            // Completion sets RESULT_OK and closes the screen directly, without going through
            // onBackPress.
            public void onFinish()
            {
                progressBar.setProgress(0);
                isCompleteTask = true;
                Intent i = new Intent();
                i.putExtra("task", task);
                setResult(RESULT_OK, i);
                finish();
            }
        }.start();
    }

    /**
     * Parses the task reply and configures the views for its "task" kind. Any exception in parsing
     * or setup falls through to one error dialog.
     */
    private void parseTaskResponse(final String response)
    {
        try
        {
            // Declared final because the "complete" click listeners read the message from this
            // object later.
            final JSONObject jsonObject = new JSONObject(response);
            // A reply without "balance" keeps the previously cached value.
            Utils.balance = jsonObject.has("balance") ? jsonObject.getString("balance") : Utils.balance;
            txtBalance.setText(Utils.balance);
            // A missing "message" throws here, before the task is read, so the screen keeps its
            // defaults and the catch shows the error dialog.
            txtMessage.setText(jsonObject.getString("message"));
            // A reply with no "task" key only updates the balance and message, and task stays
            // empty.
            if (jsonObject.has("task"))
            {
                task = jsonObject.getString("task");
                // The label switches from the name extra to the type extra.
                txtName.setText(type);
                if (jsonObject.getString("task").equals("impression"))
                {
                    imageView1.setVisibility(View.VISIBLE);
                    imageView1.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {

                        }
                    });
                    imageView2.setVisibility(View.VISIBLE);
                    imageView2.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {

                        }
                    });
                    imageView3.setVisibility(View.VISIBLE);
                    imageView3.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {

                        }
                    });
                    txtFullScreen.setVisibility(View.GONE);
                    layoutTimer.setVisibility(View.VISIBLE);
                    // impression_time is in seconds, for example "15" becomes 15000 ms. A
                    // non-numeric value throws NumberFormatException, which the outer catch
                    // handles before any timer starts.
                    totalTimeInMil = Long.parseLong(jsonObject.getString("impression_time")) * 1000;
                    progress = Integer.parseInt(jsonObject.getString("impression_time"));
                    startTimer();
                }
                else if (jsonObject.getString("task").equals("install"))
                {
                    layoutTimer.setVisibility(View.GONE);
                    // "full" shows the full-screen button that loads an interstitial, and "banner"
                    // hides it so only the banners remain. Any other value leaves the button's
                    // visibility unchanged.
                    if (jsonObject.getString("clickOn").equals("full"))
                    {
                        txtFullScreen.setVisibility(View.VISIBLE);
                        imageView1.setVisibility(View.VISIBLE);
                        imageView1.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {

                            }
                        });
                        imageView2.setVisibility(View.VISIBLE);
                        imageView2.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {

                            }
                        });
                        imageView3.setVisibility(View.VISIBLE);
                        imageView3.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {

                            }
                        });
                        txtFullScreen.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Each tap builds and loads a new interstitial.
                                showInterstitial();
                            }
                        });
                    }
                    else if (jsonObject.getString("clickOn").equals("banner"))
                    {
                        txtFullScreen.setVisibility(View.GONE);
                    }
                }
                else if (jsonObject.getString("task").equals("video"))
                {
                    // For a video task the button is relabeled, and a tap requests a rewarded ad.
                    // The result comes from isVideoWatched.
                    layoutTimer.setVisibility(View.GONE);
                    txtFullScreen.setVisibility(View.VISIBLE);
                    txtFullScreen.setText("Watch Video");
                    txtFullScreen.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // A second tap while the ad is still loading only shows a toast and
                            // requests nothing.
                            if (isClickedOnVideo)
                            {
                                Toast.makeText(ViewTaskActivity.this, "Please wait, video will load soon", Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                isClickedOnVideo = true;
                                showVideoAds();
                                Toast.makeText(ViewTaskActivity.this, "Please wait...", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    imageView1.setVisibility(View.VISIBLE);
                    imageView1.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {

                        }
                    });
                    imageView2.setVisibility(View.VISIBLE);
                    imageView2.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {

                        }
                    });
                    imageView3.setVisibility(View.VISIBLE);
                    imageView3.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {

                        }
                    });
                }
                else if (jsonObject.getString("task").equals("complete"))
                {
                    // For the "complete" kind, tapping any image repeats the server message in a
                    // dialog. No completion flag is set, so back presses report RESULT_CANCELED.
                    imageView1.setVisibility(View.VISIBLE);
                    imageView1.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // getString throws the checked JSONException, so each listener catches
                            // it on its own.
                            try
                            {
                                Utils.showErrorDialog(ViewTaskActivity.this, "Complete", jsonObject.getString("message"));
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                    imageView2.setVisibility(View.VISIBLE);
                    imageView2.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                Utils.showErrorDialog(ViewTaskActivity.this, "Complete", jsonObject.getString("message"));
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                    imageView3.setVisibility(View.VISIBLE);
                    imageView3.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                Utils.showErrorDialog(ViewTaskActivity.this, "Complete", jsonObject.getString("message"));
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                    txtFullScreen.setVisibility(View.GONE);
                    layoutTimer.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e)
        {
            // Catches JSON, number-format and view errors alike, and shows the network error
            // texts.
            e.printStackTrace();
            Utils.showErrorDialog(this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    /**
     * Shows a translucent full-screen progress dialog, posts the form fields to url through the
     * shared Volley queue, and dismisses the dialog on either outcome.
     */
    private void getTask(String url)
    {
        final Dialog progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Whether the user can dismiss the wait dialog is controlled by Utils.isDialogCancelable.
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null)
        {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        final TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        // Initialize a new StringRequest
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                // A reply that arrives after the screen is destroyed is dropped, so no dialog or
                // view is touched on a dead activity.
                if (isDestroyed())
                {
                    return;
                }
                progressDialog.dismiss();
                parseTaskResponse(response);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Same guard for failures. A live screen gets the generic exception dialog instead
                // of parsing.
                if (isDestroyed())
                {
                    return;
                }
                progressDialog.dismiss();
                Utils.showErrorDialog(ViewTaskActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                // The form fields are the stored user id plus the type and name taken from the
                // intent extras.
                final Map<String, String> params = new HashMap<>();
                params.put("user_id", Utils.userId);
                params.put("type", type);
                params.put("name", name);
                return params;
            }

            @Override
            public String getBodyContentType()
            {
                // Declares form encoding to match the key-value map from getParams.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Passes an initial timeout of 0 ms to the retry policy, together with Volley's default
        // retry count and backoff multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = Utils.getRequestQueue(this);
        queue.add(strReq);
    }

    @Override
    public void onBackPressed()
    {
        // The system back key follows the same result rules as the toolbar.
        onBackPress();
    }

    /**
     * Maps the current task and its completion flag to RESULT_OK or RESULT_CANCELED, puts the task
     * kind in the extra, and finishes. Every branch closes the screen. For example, leaving an
     * impression task with 5 of 15 seconds left gives RESULT_CANCELED.
     */
    private void onBackPress()
    {
        switch (task)
        {
            case "impression":
                if (isCompleteTask)
                {
                    Intent i = new Intent();
                    i.putExtra("task", task);
                    setResult(RESULT_OK, i);
                    finish();
                }
                else
                {
                    Intent i = new Intent();
                    i.putExtra("task", task);
                    setResult(RESULT_CANCELED, i);
                    finish();
                }
                break;
            case "install":
                if (isClicked)
                {
                    Intent i = new Intent();
                    i.putExtra("task", task);
                    setResult(RESULT_OK, i);
                    finish();
                }
                else
                {
                    Intent i = new Intent();
                    i.putExtra("task", task);
                    setResult(RESULT_CANCELED, i);
                    finish();
                }
                break;
            case "video":
                if (isVideoWatched)
                {
                    Intent i = new Intent();
                    i.putExtra("task", task);
                    setResult(RESULT_OK, i);
                    finish();
                }
                else
                {
                    Intent i = new Intent();
                    i.putExtra("task", task);
                    setResult(RESULT_CANCELED, i);
                    finish();
                }
                break;
            default:
                // No task yet (the reply is pending or failed) or "complete": nothing was done.
                Intent i = new Intent();
                i.putExtra("task", task);
                setResult(RESULT_CANCELED, i);
                finish();
                break;
        }
    }

    /**
     * Loads a fresh interstitial and shows it as soon as it loads. Opening it marks an install
     * task as done, and closing it leaves the screen.
     */
    private void showInterstitial()
    {
        try
        {
            AdRequest adRequest = new AdRequest.Builder().build();
            final InterstitialAd interstitial = new InterstitialAd(ViewTaskActivity.this);
            interstitial.setAdListener(new AdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    // Checked again so show is called only on a loaded ad.
                    if (interstitial.isLoaded())
                    {
                        interstitial.show();
                    }
                }

                @Override
                public void onAdOpened()
                {
                    isClickedOnInterstitial = true;
                    // Opening the full-screen ad is what counts as completing an "install" task.
                    isClicked = true;
                    super.onAdOpened();
                }

                @Override
                public void onAdClosed()
                {
                    // Closing the ad goes through onBackPress. After onAdOpened set isClicked, an
                    // install task returns RESULT_OK.
                    onBackPressed();
                    isClickedOnInterstitial = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode)
                {
                    isClickedOnInterstitial = false;
                    super.onAdFailedToLoad(errorCode);
                }
            });
            // Any exception from reading the id list, including a missing entry at index 0, is
            // caught below, and then no ad loads.
            interstitial.setAdUnitId(Utils.fullScreenIds.getString(0));
            // An empty ad unit id skips loading, so this path never sets isClicked.
            if (!interstitial.getAdUnitId().equals(""))
            {
                interstitial.loadAd(adRequest);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Adds a banner for the first id in Utils.bannerIds to the layout. Opening it counts toward an
     * install task, and closing it leaves the screen.
     */
    private void showBanner1(LinearLayout adViewLayout)
    {
        try
        {
            AdRequest adRequest = new AdRequest.Builder().build();
            AdListener listener = new AdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    // The static flag is set as soon as the banner loads, not only on a click.
                    isClickedOnBanner = true;
                }

                @Override
                public void onAdClosed()
                {
                    // Returning from an opened banner closes the screen. isClicked was set in
                    // onAdOpened, so an install task reports RESULT_OK.
                    onBackPressed();
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode)
                {
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdOpened()
                {
                    isClickedOnBanner = true;
                    // Opening the banner is what counts as completing an "install" task.
                    isClicked = true;
                }

                @Override
                public void onAdLeftApplication()
                {
                    isClickedOnBanner = true;
                }
            };
            AdView adView = new AdView(ViewTaskActivity.this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(Utils.bannerIds.getString(0));
            adViewLayout.addView(adView);
            // With an empty id the AdView stays in the layout but never loads.
            if (!adView.getAdUnitId().equals(""))
            {
                adView.loadAd(adRequest);
            }
            // The listener is attached after loadAd is called.
            adView.setAdListener(listener);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Same as showBanner1, using the id at index 1 of Utils.bannerIds.
     */
    private void showBanner2(LinearLayout adViewLayout)
    {
        try
        {
            AdRequest adRequest = new AdRequest.Builder().build();
            AdListener listener = new AdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    isClickedOnBanner = true;
                }

                @Override
                public void onAdClosed()
                {
                    onBackPressed();
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode)
                {
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdOpened()
                {
                    isClickedOnBanner = true;
                    isClicked = true;
                }

                @Override
                public void onAdLeftApplication()
                {
                    isClickedOnBanner = true;
                }
            };
            AdView adView = new AdView(ViewTaskActivity.this);
            adView.setAdSize(AdSize.BANNER);
            // A list with fewer than two ids fails here and is caught below, so this slot stays
            // empty.
            adView.setAdUnitId(Utils.bannerIds.getString(1));
            adViewLayout.addView(adView);
            if (!adView.getAdUnitId().equals(""))
            {
                adView.loadAd(adRequest);
            }
            adView.setAdListener(listener);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Same as showBanner1, using the id at index 2 of Utils.bannerIds.
     */
    private void showBanner3(LinearLayout adViewLayout)
    {
        try
        {
            AdRequest adRequest = new AdRequest.Builder().build();
            AdListener listener = new AdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    isClickedOnBanner = true;
                }

                @Override
                public void onAdClosed()
                {
                    onBackPressed();
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode)
                {
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdOpened()
                {
                    isClickedOnBanner = true;
                    isClicked = true;
                }

                @Override
                public void onAdLeftApplication()
                {
                    isClickedOnBanner = true;
                }
            };
            AdView adView = new AdView(ViewTaskActivity.this);
            adView.setAdSize(AdSize.BANNER);
            // A list with fewer than three ids fails here and is caught below, so this slot stays
            // empty.
            adView.setAdUnitId(Utils.bannerIds.getString(2));
            adViewLayout.addView(adView);
            if (!adView.getAdUnitId().equals(""))
            {
                adView.loadAd(adRequest);
            }
            adView.setAdListener(listener);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Requests a rewarded video on the SDK's rewarded-ad instance for this activity and shows it
     * once loaded. A reward, a close or a load failure ends the screen through onBackPress.
     */
    private void showVideoAds()
    {
        try
        {
            final RewardedVideoAd mAd = MobileAds.getRewardedVideoAdInstance(ViewTaskActivity.this);
            // The ad unit id is entry 0 of Utils.videoIds, and a missing entry raises the
            // JSONException caught below.
            mAd.loadAd(Utils.videoIds.getString(0), new AdRequest.Builder().build());
            mAd.setRewardedVideoAdListener(new RewardedVideoAdListener()
            {
                @Override
                public void onRewardedVideoAdLoaded()
                {
                    // Shows the video only when the instance reports it as loaded.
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
                    // Both branches leave through onBackPress, and video_status records whether a
                    // reward came before the close.
                    if (isVideoWatched)
                    {
                        isVideoWatched = false;
                        video_status = "1";
                        onBackPress();
                    }
                    else
                    {
                        video_status = "0";
                        onBackPress();
                    }
                    isClickedOnVideo = false;
                }

                @Override
                public void onRewarded(RewardItem rewardItem)
                {
                    // The reward marks the video as watched and leaves at once. task is "video" on
                    // this path, so onBackPress returns RESULT_OK.
                    isVideoWatched = true;
                    isClickedOnVideo = false;
                    onBackPress();
                }

                @Override
                public void onRewardedVideoAdLeftApplication()
                {

                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int i)
                {
                    // A failed load leaves the screen with RESULT_CANCELED, because isVideoWatched
                    // is false.
                    isVideoWatched = false;
                    onBackPress();
                }
            });
        }
        catch (JSONException e)
        {
            // No ad is requested when the id cannot be read.
            e.printStackTrace();
        }
    }
}
