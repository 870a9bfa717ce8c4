/*
 * Runs a daily earning screen. It asks the server which task applies today, lays out four banner
 * ad slots, and then shows either a multiple-choice captcha quiz, a click-and-install note, a
 * completion message or a blocked notice. onCreate wires the views and ads and calls getTask,
 * whose reply parseTaskResponse uses to pick the layout and, for the impression task, to start the
 * captcha loop. Each answer goes from checkAns to getCapchaCode; parseCapchaResponse shows the
 * next captcha and counts right verdicts until totalCapcha is reached, when sendImpression asks
 * for the credit and parseImpressionResponse closes the screen. Balance, user id, font and several
 * click flags are static fields of Utils and MainActivity that this screen both reads and writes.
 */
package com.gardaza.task;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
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
import com.gardaza.APIConstant;
import com.gardaza.HomeWatcher;
import com.gardaza.R;
import com.gardaza.ScreenReceiver;
import com.gardaza.Utils;
import com.gardaza.menu.MainActivity;
import com.gardaza.support.SupportActivity;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all its state in plain fields and does not override onSaveInstanceState. A recreated
 * instance therefore runs getTask again and counts right answers from zero.
 */
public class TaskActivity extends AppCompatActivity {

    /**
     * The four ad-slot images. initAds gives each one an empty click handler, and
     * parseTaskResponse later swaps in handlers for the complete and blocked states.
     */
    private ImageView imageView1, imageView2, imageView3, imageView4;

    private RadioGroup radioGroup;
    private RadioButton rbtnA;
    private RadioButton rbtnB;
    private RadioButton rbtnC;
    private RadioButton rbtnD;

    /**
     * Label sent as the "type" form field with every captcha and credit request. It stays null
     * until parseTaskResponse sets it in the impression or install branch; the complete branch
     * leaves it as it was.
     */
    private String type;
    /**
     * Right verdicts counted within this activity instance only. parseCapchaResponse increments it
     * and compares it with totalCapcha.
     */
    private int rightCapcha = 0;
    /**
     * Right answers needed before the credit request is sent. It is 15 unless the task reply
     * carries "impression_time", which replaces it.
     */
    private int totalCapcha = 15;
    /**
     * Sent as "click_status" with captcha and credit requests; no code in this class reassigns it.
     */
    private String click_status = "1";
    /**
     * One receiver object shared by the four registrations made in initAds1 to initAds4.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    /**
     * One watcher per ad slot. Each is created and started in its initAds method and stopped in
     * onDestroy, so onDestroy relies on initAds having run from onCreate.
     */
    private HomeWatcher mHomeWatcher1, mHomeWatcher2, mHomeWatcher3, mHomeWatcher4;

    private TextView txtCount, txtName, txtBalance, txtClickNote;

    private RelativeLayout relativeLayout1, relativeLayout2, relativeLayout3, relativeLayout4;

    private ImageView imageViewCapcha;

    /**
     * Image URL of the latest successful captcha reply, read by setImage. An empty value means no
     * captcha has arrived yet.
     */
    private String currentImage = "";
    /**
     * Answer labels from the same reply. They are applied to the four radio buttons only when
     * setImage has a URL to load.
     */
    private String ansA = "";
    private String ansB = "";
    private String ansC = "";
    private String ansD = "";

    private ProgressBar progressBar;
    private LinearLayout layoutCapcha;

    /**
     * Value of the "task" intent extra, forwarded as "type" in the task request. It stays empty
     * when the extra is absent.
     */
    private String taskType = "";

    /**
     * Shows the static Utils.balance after the R.string.rupee_symbol text and a space. For
     * example, a balance of "12.50" appears as that symbol followed by " 12.50".
     */
    private void setActionbarBalance(Context context) {
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        txtBalance.setText(context.getString(R.string.rupee_symbol) + " " + Utils.balance);
    }

    /**
     * Displays the captcha stored by parseCapchaResponse. The image loads asynchronously through
     * Picasso while the answer labels are set at once, so new labels can appear before the new
     * image does.
     */
    private void setImage() {
        try {
            // With no URL yet, only the spinner is hidden, and the radio labels keep whatever text
            // they had.
            if (currentImage != null && !currentImage.equals("")) {
                progressBar.setVisibility(View.VISIBLE);
                // Both callbacks hide the spinner. On failure Picasso shows ic_no_found instead,
                // so a broken URL still ends the loading state.
                Picasso.with(this)
                        .load(currentImage)
                        .error(R.drawable.ic_no_found)
                        .into(imageViewCapcha, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                rbtnA.setText(ansA);
                rbtnB.setText(ansB);
                rbtnC.setText(ansC);
                rbtnD.setText(ansD);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            // Any exception is only logged, leaving the spinner and labels in whatever state they
            // reached.
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);

        // The optional "task" extra is passed to the server in getTask. Without it, taskType stays
        // empty and is still sent.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("task")) {
                taskType = bundle.getString("task");
            }
        }

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);

        // All four ad rows and the click note start hidden, and parseTaskResponse decides which to
        // show. A failed or non-success task reply therefore leaves them hidden.
        relativeLayout1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
        relativeLayout1.setVisibility(View.INVISIBLE);

        relativeLayout2 = (RelativeLayout) findViewById(R.id.relativeLayout2);
        relativeLayout2.setVisibility(View.INVISIBLE);

        relativeLayout3 = (RelativeLayout) findViewById(R.id.relativeLayout3);
        relativeLayout3.setVisibility(View.INVISIBLE);

        relativeLayout4 = (RelativeLayout) findViewById(R.id.relativeLayout4);
        relativeLayout4.setVisibility(View.INVISIBLE);

        txtClickNote = (TextView) findViewById(R.id.txtClickNote);
        txtClickNote.setTypeface(Utils.font, Typeface.BOLD);
        txtClickNote.setVisibility(View.INVISIBLE);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Raises the spinner above its siblings so it stays visible while an image loads.
        progressBar.bringToFront();
        Drawable progressDrawable = ContextCompat.getDrawable(TaskActivity.this, R.drawable.custom_progress_background);
        progressBar.setProgressDrawable(progressDrawable);

        rbtnA = (RadioButton) findViewById(R.id.rbtnA);
        rbtnA.setTypeface(Utils.font, Typeface.NORMAL);

        rbtnB = (RadioButton) findViewById(R.id.rbtnB);
        rbtnB.setTypeface(Utils.font, Typeface.NORMAL);

        rbtnC = (RadioButton) findViewById(R.id.rbtnC);
        rbtnC.setTypeface(Utils.font, Typeface.NORMAL);

        rbtnD = (RadioButton) findViewById(R.id.rbtnD);
        rbtnD.setTypeface(Utils.font, Typeface.NORMAL);

        // The captcha area stays gone unless the task reply reports the impression task.
        layoutCapcha = (LinearLayout) findViewById(R.id.layoutCapcha);
        layoutCapcha.setVisibility(View.GONE);

        TextView txtNote = (TextView) findViewById(R.id.txtNote);
        txtNote.setTypeface(Utils.font, Typeface.NORMAL);

        txtCount = (TextView) findViewById(R.id.txtCount);
        txtCount.setTypeface(Utils.font, Typeface.NORMAL);

        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);

        // Fills the balance from the static Utils.balance, which may be stale until a captcha or
        // credit reply brings a new value.
        setActionbarBalance(TaskActivity.this);

        txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);
        txtName.setText("Today's Task");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // A tap anywhere on the toolbar closes the screen, just as the navigation icon does below.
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

        // Must run in onCreate: it creates the four HomeWatcher instances that onDestroy stops,
        // and it registers the screen receiver that onDestroy unregisters.
        initAds();

        imageViewCapcha = (ImageView) findViewById(R.id.imageViewCapcha);
        // Makes the captcha image a square a third of Utils.screenWidth wide, using integer
        // division. For example, 1080 gives 360 by 360 and 1000 gives 333 by 333.
        imageViewCapcha.getLayoutParams().width = (Utils.screenWidth / 3);
        imageViewCapcha.getLayoutParams().height = (Utils.screenWidth / 3);

        TextView txtOk = (TextView) findViewById(R.id.txtOk);
        txtOk.setTypeface(Utils.font);
        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This check only gates the call. checkAns reads the selection through selectedAns
                // after its delay, so the answer sent is whichever button is checked when the wait
                // ends.
                if (rbtnA.isChecked() || rbtnB.isChecked() || rbtnC.isChecked() || rbtnD.isChecked()) {
                    checkAns();
                } else {
                    Toast.makeText(TaskActivity.this, "Please select at least one answer", Toast.LENGTH_SHORT).show();
                }
            }
        });

        TextView txtReload = (TextView) findViewById(R.id.txtReload);
        txtReload.setTypeface(Utils.font);
        txtReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload asks for a new captcha with an empty answer. getCapchaCode clears any
                // selection first, and the reply's "right" field alone decides whether the count
                // moves.
                getCapchaCode(APIConstant.API_CAPCHA, "");
            }
        });


        // The task request is issued last, after every view its reply handler touches has been
        // looked up.
        getTask(APIConstant.API_TASK);

    }

    @Override
    protected void onDestroy() {
        // One unregister drops all four registrations of the screen receiver.
        unregisterReceiver(mReceiver);
        // Stops the four watchers started in initAds1 to initAds4, before super.onDestroy.
        mHomeWatcher1.stopWatch();
        mHomeWatcher2.stopWatch();
        mHomeWatcher3.stopWatch();
        mHomeWatcher4.stopWatch();
        super.onDestroy();
    }

    /**
     * Shows a full-screen wait dialog, then after a fixed 5000 ms closes it and submits the
     * selected letter through getCapchaCode. Whether the dialog can be cancelled depends on
     * Utils.isDialogCancelable; cancelling does not remove the posted runnable, so the answer is
     * still submitted when the delay ends.
     */
    private void checkAns() {

        final Dialog progressDialog = new Dialog(TaskActivity.this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        progressDialog.show();

        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
        txtPleaseWait.setText("Verifying the your answer");

        // The Handler is created on the main thread from the button click, so the runnable also
        // runs there and may update views.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delay can outlive the activity. Returning here skips dismissing a dialog
                // whose window is gone and sending a request from a destroyed screen.
                if (isDestroyed()) {
                    return;
                }
                progressDialog.dismiss();
                // The server checks the answer against the captcha it served, and sends its
                // verdict with the next captcha (parseCapchaResponse).
                getCapchaCode(APIConstant.API_CAPCHA, selectedAns());
            }
        }, 5000);
    }

    /**
     * Maps the checked button to its letter, testing A through D in order so the first checked one
     * wins; for example, B checked gives "b". With nothing checked it returns an empty string,
     * which the server receives the same way as a reload.
     */
    private String selectedAns() {
        String answer = "";
        if (rbtnA.isChecked()) {
            answer = "a";
        } else if (rbtnB.isChecked()) {
            answer = "b";
        } else if (rbtnC.isChecked()) {
            answer = "c";
        } else if (rbtnD.isChecked()) {
            answer = "d";
        }
        return answer;
    }

    /**
     * Sets up the four ad slots in order. Slot n reads index n-1 of Utils.bannerIds, so slots 1 to
     * 4 use ids 0 to 3.
     */
    private void initAds() {
        initAds1();
        initAds2();
        initAds3();
        initAds4();
    }

    /**
     * Besides the banner, arms the screen on/off receiver, starts Utils' timer from the current
     * time, sets Utils.isClickable to true, and starts a home-key watcher that clears that flag.
     * initAds2 to initAds4 repeat the same steps for their own slots.
     */
    private void initAds1() {
        imageView1 = (ImageView) findViewById(R.id.imageView1);
        // Placeholder handler. parseTaskResponse replaces it in the complete and blocked cases and
        // leaves it in place otherwise.
        imageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // The same receiver object and filter are registered in each initAds call, four times in
        // all.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);
        // Passes the current time as milliseconds since the epoch.
        Utils.setTimer(TaskActivity.this, Calendar.getInstance().getTimeInMillis());
        Utils.isClickable = true;
        mHomeWatcher1 = new HomeWatcher(this);
        // Pressing or long-pressing home clears the shared Utils.isClickable flag set just above.
        // In this class only another initAds call sets it back to true.
        mHomeWatcher1.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                Utils.isClickable = false;
            }

            @Override
            public void onHomeLongPressed() {
                Utils.isClickable = false;
            }
        });
        mHomeWatcher1.startWatch();

        // With no banner ids loaded, no ad view is created for this slot, but the receiver, timer
        // and watcher above are still set up.
        if (Utils.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView1 = new AdView(this);
                adView1.setAdSize(AdSize.BANNER);
                // An absent id throws here; the catch below logs it, and the slot gets no ad view
                // because addView is never reached.
                adView1.setAdUnitId(Utils.bannerIds.getString(0));
                if (adView1.getAdSize() != null || adView1.getAdUnitId() != null) {
                    adView1.loadAd(adRequest);
                }
                LinearLayout adViewLayout1 = (LinearLayout) findViewById(R.id.adView1);
                adViewLayout1.addView(adView1);
                adView1.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                    }

                    // Opening and closing an ad toggle the shared Utils.isClickedOnFullScreen
                    // flag. The load and failure callbacks only run the default behaviour.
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
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same steps as initAds1 for the second slot, using mHomeWatcher2 and banner id index 1.
     */
    private void initAds2() {
        imageView2 = (ImageView) findViewById(R.id.imageView2);
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);
        Utils.setTimer(TaskActivity.this, Calendar.getInstance().getTimeInMillis());
        Utils.isClickable = true;
        mHomeWatcher2 = new HomeWatcher(this);
        mHomeWatcher2.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                Utils.isClickable = false;
            }

            @Override
            public void onHomeLongPressed() {
                Utils.isClickable = false;
            }
        });
        mHomeWatcher2.startWatch();

        if (Utils.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView2 = new AdView(this);
                adView2.setAdSize(AdSize.BANNER);
                // Index 1 of Utils.bannerIds; a missing entry throws into the catch below, and
                // slot 2 stays without an ad.
                adView2.setAdUnitId(Utils.bannerIds.getString(1));
                if (adView2.getAdSize() != null || adView2.getAdUnitId() != null) {
                    adView2.loadAd(adRequest);
                }
                LinearLayout adViewLayout2 = (LinearLayout) findViewById(R.id.adView2);
                adViewLayout2.addView(adView2);
                adView2.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        // Same shared full-screen flag as the other three slots, so whichever ad
                        // opened or closed last sets its value.
                        Utils.isClickedOnFullScreen = true;
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        Utils.isClickedOnFullScreen = false;
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Third slot: same steps as initAds1, with mHomeWatcher3 and banner id index 2.
     */
    private void initAds3() {
        imageView3 = (ImageView) findViewById(R.id.imageView3);
        imageView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);
        Utils.setTimer(TaskActivity.this, Calendar.getInstance().getTimeInMillis());
        Utils.isClickable = true;
        mHomeWatcher3 = new HomeWatcher(this);
        mHomeWatcher3.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                Utils.isClickable = false;
            }

            @Override
            public void onHomeLongPressed() {
                Utils.isClickable = false;
            }
        });
        mHomeWatcher3.startWatch();

        if (Utils.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView3 = new AdView(this);
                adView3.setAdSize(AdSize.BANNER);
                // Index 2 of Utils.bannerIds; a missing entry leaves slot 3 without an ad.
                adView3.setAdUnitId(Utils.bannerIds.getString(2));
                if (adView3.getAdSize() != null || adView3.getAdUnitId() != null) {
                    adView3.loadAd(adRequest);
                }
                LinearLayout adViewLayout3 = (LinearLayout) findViewById(R.id.adView3);
                adViewLayout3.addView(adView3);
                adView3.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                    }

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
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Fourth slot: same steps as initAds1, with mHomeWatcher4 and banner id index 3.
     */
    private void initAds4() {
        imageView4 = (ImageView) findViewById(R.id.imageView4);
        imageView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);
        Utils.setTimer(TaskActivity.this, Calendar.getInstance().getTimeInMillis());
        Utils.isClickable = true;
        mHomeWatcher4 = new HomeWatcher(this);
        mHomeWatcher4.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                Utils.isClickable = false;
            }

            @Override
            public void onHomeLongPressed() {
                Utils.isClickable = false;
            }
        });
        mHomeWatcher4.startWatch();

        if (Utils.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView4 = new AdView(this);
                adView4.setAdSize(AdSize.BANNER);
                // Index 3 of Utils.bannerIds; a missing entry leaves slot 4 without an ad.
                adView4.setAdUnitId(Utils.bannerIds.getString(3));
                if (adView4.getAdSize() != null || adView4.getAdUnitId() != null) {
                    adView4.loadAd(adRequest);
                }
                LinearLayout adViewLayout4 = (LinearLayout) findViewById(R.id.adView4);
                adViewLayout4.addView(adView4);
                adView4.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                    }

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
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Non-cancelable dialog showing the server's block message. Its button is the only way out: it
     * clears MainActivity.isTaskCompleted, finishes the activity and then kills the app process.
     */
    private void showBlockedDialog(String message) {
        final Dialog dialog = new Dialog(TaskActivity.this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_block);
        dialog.setCancelable(false);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.START);

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText(getString(R.string.block));

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Utils.font, Typeface.BOLD);
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                MainActivity.isTaskCompleted = false;
                TaskActivity.this.finish();
                // Killing the process also discards all static state held in Utils and
                // MainActivity.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        // The button shows the same R.string.block text as the title.
        txtOkay.setText(getString(R.string.block));
        dialog.show();
    }

    /**
     * Picks the layout by substring tests on the "task" value in the order "impression",
     * "install", "complete", so a value containing two of these takes the earlier branch. Only the
     * impression branch starts captchas. A "current_status" containing "block" in any letter case
     * is applied afterwards and overrides the summary text and image handlers. A non-success reply
     * only shows its message, and malformed JSON or a missing required key shows the generic error
     * dialog.
     */
    private void parseTaskResponse(String response) {
        try {
            // Declared final so the click handlers created below can still read "message" when
            // tapped later.
            final JSONObject responseObj = new JSONObject(response);
            if (responseObj.getString("status").equals("success")) {
                if (responseObj.has("task")) {
                    if (responseObj.getString("task").contains("impression")) {
                        // This label goes out as "type" with every captcha request and the credit
                        // request.
                        type = "Impression";
                        layoutCapcha.setVisibility(View.VISIBLE);

                        txtClickNote.setVisibility(View.INVISIBLE);

                        // The impression layout shows rows 1 and 4 and removes rows 2 and 3 from
                        // the layout.
                        relativeLayout1.setVisibility(View.VISIBLE);
                        relativeLayout2.setVisibility(View.GONE);
                        relativeLayout3.setVisibility(View.GONE);
                        relativeLayout4.setVisibility(View.VISIBLE);

                        imageView1.setVisibility(View.VISIBLE);
                        imageView2.setVisibility(View.VISIBLE);
                        imageView3.setVisibility(View.VISIBLE);
                        imageView4.setVisibility(View.VISIBLE);

                        if (responseObj.has("impression_time")) {
                            // The count arrives as a string. For example, "10" means ten right
                            // verdicts are needed before sendImpression runs.
                            totalCapcha = Integer.parseInt(responseObj.getString("impression_time"));
                            txtName.setText("Impression");

                            // Reads total_impression and today_impression with getString. If
                            // either is missing, it throws into the JSON catch before
                            // getCapchaCode below, so no captcha is requested.
                            String task = "<font color='#000000'>Today Task</font> <b><font color='#f7931a'>Quiz</b></font><br>" +
                                    "<font color='#000000'>Total capcha to solve is </font>" +
                                    "<font color='#f7931a'><b>" +
                                    responseObj.getString("impression_time") +
                                    "</b></font>" +
                                    "<font color='#000000'> Times.</font><br>" +
                                    "<font color='#000000'>You can do this task today </font>" +
                                    "<font color='#f7931a'><b>" + responseObj.getString("total_impression") + "</b></font>" +
                                    "</font><font color='#000000'> Times.</font><br>" +
                                    "<font color='#000000'>You completed today's task </font>" +
                                    "<font color='#f7931a'><b>" + responseObj.getString("today_impression") + "</b></font>" +
                                    "</font><font color='#000000'> Times.</font><br>";
                            txtCount.setText(Utils.fromHtml(task));
                        }

                        // Starts the captcha loop with an empty answer, since no captcha has been
                        // shown yet.
                        getCapchaCode(APIConstant.API_CAPCHA, "");
                    } else if (responseObj.getString("task").contains("install")) {
                        // The install task shows no captcha; rows 1, 3 and 4 are shown with all
                        // four images invisible.
                        type = "Click and Install";
                        layoutCapcha.setVisibility(View.GONE);

                        txtClickNote.setVisibility(View.VISIBLE);
                        txtClickNote.setText("Today's Task 'Click and Install App'\nClick and Earn Money");

                        relativeLayout1.setVisibility(View.VISIBLE);
                        relativeLayout2.setVisibility(View.GONE);
                        relativeLayout3.setVisibility(View.VISIBLE);
                        relativeLayout4.setVisibility(View.VISIBLE);

                        imageView1.setVisibility(View.INVISIBLE);
                        imageView2.setVisibility(View.INVISIBLE);
                        imageView3.setVisibility(View.INVISIBLE);
                        imageView4.setVisibility(View.INVISIBLE);

                        // The summary is built only when "click_time" is present, yet it reads
                        // total_click and today_click. A missing one of those throws into the
                        // generic error.
                        if (responseObj.has("click_time")) {
                            txtName.setText("Click");

                            String task = "<font color='#000000'>Today's Click and Install App </font>" +
                                    "<font color='#f7931a'><b>" +
                                    responseObj.getString("total_click") +
                                    "</b></font>" +
                                    "</font><font color='#000000'> Times.</font><br>" +
                                    "<br><font color='#000000'>Your Completed Today's Click and Install App </font>" +
                                    "<font color='#f7931a'><b>" + responseObj.getString("today_click") + "</b></font>" +
                                    "</font><font color='#000000'> Times.</font> ";
                            txtCount.setText(Utils.fromHtml(task));
                        }
                    } else if (responseObj.getString("task").contains("complete")) {
                        // The complete state leaves type unchanged. It shows the server's message
                        // both as the note and in a dialog when any ad image is tapped.
                        layoutCapcha.setVisibility(View.GONE);

                        txtClickNote.setVisibility(View.VISIBLE);
                        txtClickNote.setText(responseObj.getString("message"));

                        relativeLayout1.setVisibility(View.VISIBLE);
                        relativeLayout2.setVisibility(View.GONE);
                        relativeLayout3.setVisibility(View.VISIBLE);
                        relativeLayout4.setVisibility(View.VISIBLE);

                        imageView1.setVisibility(View.VISIBLE);
                        imageView1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Utils.showErrorDialog(TaskActivity.this, "Complete", responseObj.getString("message"));
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                        imageView2.setVisibility(View.VISIBLE);
                        imageView2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Utils.showErrorDialog(TaskActivity.this, "Complete", responseObj.getString("message"));
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                        imageView3.setVisibility(View.VISIBLE);
                        imageView3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Utils.showErrorDialog(TaskActivity.this, "Complete", responseObj.getString("message"));
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                        imageView4.setVisibility(View.VISIBLE);
                        imageView4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Utils.showErrorDialog(TaskActivity.this, "Complete", responseObj.getString("message"));
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                }

                // Runs after the task branch, so a blocked status overrides that branch's summary
                // and image handlers. In the impression case a captcha has already been requested
                // by this point. For example, "Blocked" matches through the lowercase check.
                if (responseObj.has("current_status")) {
                    if (responseObj.getString("current_status").toLowerCase().contains("block")) {
                        layoutCapcha.setVisibility(View.GONE);

                        String status = "You Are <font color='#e00d3f'>Blocked</font>. <br>You can not do any task at the moment." +
                                "<br>Please contact at <font color='#f7931a'><u><b>Support</u></b></font>";
                        txtCount.setText(Utils.fromHtml(status));
                        // Tapping the blocked notice opens the support screen and closes this one.
                        txtCount.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(TaskActivity.this, SupportActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });

                        imageView1.setVisibility(View.VISIBLE);
                        imageView1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(TaskActivity.this, "You are blocked.", Toast.LENGTH_SHORT).show();
                            }
                        });
                        imageView2.setVisibility(View.VISIBLE);
                        imageView2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(TaskActivity.this, "You are blocked.", Toast.LENGTH_SHORT).show();
                            }
                        });
                        imageView3.setVisibility(View.VISIBLE);
                        imageView3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(TaskActivity.this, "You are blocked.", Toast.LENGTH_SHORT).show();
                            }
                        });
                        imageView4.setVisibility(View.VISIBLE);
                        imageView4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(TaskActivity.this, "You are blocked.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

            } else {
                // A non-success status shows its message if present; otherwise nothing visible
                // changes and the rows stay hidden.
                if (responseObj.has("message")) {
                    Utils.showErrorDialog(TaskActivity.this, "Response from Server", responseObj.getString("message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON or a missing required key, such as "status", ends here.
            Utils.showErrorDialog(TaskActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Handles the credit reply. The balance is updated from any reply that carries it, before the
     * status is checked. "success" sets MainActivity.isTaskCompleted and closes the screen. "fail"
     * reads the optional "content" object and shows either the block dialog or an out-click error.
     * Any other status shows a "Sending Credit" dialog.
     */
    private void parseImpressionResponse(String response) {
        try {
            final JSONObject responseObj = new JSONObject(response);

            Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;
            MainActivity.setActionBarBalance(TaskActivity.this);
            // The local label gets the raw balance, without the symbol prefix that
            // setActionbarBalance adds.
            txtBalance.setText(Utils.balance);

            if (responseObj.getString("status").equals("success")) {
                MainActivity.isTaskCompleted = true;
                // The toast is shown after finish, so the message appears as the screen closes.
                finish();
                if (responseObj.has("message")) {
                    Toast.makeText(TaskActivity.this, responseObj.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } else if (responseObj.getString("status").equals("fail")) {
                // Defaults to out_click "0" and not blocked when "content" or its keys are
                // missing. For example, content {"out_click":"3"} without is_block gives an error
                // dialog titled "Out Click(3)".
                String out_click = "0";
                boolean isBlocked = false;
                if (responseObj.has("content")) {
                    JSONObject jsonObject = responseObj.getJSONObject("content");
                    if (jsonObject.has("out_click")) {
                        out_click = jsonObject.getString("out_click");
                    } else {
                        out_click = "0";
                    }
                    if (jsonObject.has("is_block")) {
                        // org.json getBoolean also accepts the strings "true" and "false"; any
                        // other value throws into the generic error.
                        if (jsonObject.getBoolean("is_block")) {
                            isBlocked = true;
                        } else {
                            isBlocked = false;
                        }
                    } else {
                        isBlocked = false;
                    }
                }
                if (isBlocked) {
                    // Uses getString here, so a blocked reply without "message" throws and shows
                    // the generic error instead of the block dialog.
                    showBlockedDialog(responseObj.getString("message"));
                } else {
                    if (responseObj.has("message")) {
                        Utils.showErrorDialog(TaskActivity.this, "Out Click(" + out_click + ")", responseObj.getString("message"));
                    }
                }
            } else {
                if (responseObj.has("message")) {
                    Utils.showErrorDialog(TaskActivity.this, "Sending Credit", responseObj.getString("message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showErrorDialog(TaskActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Handles each captcha reply, which carries both the next captcha and the verdict on the
     * previous answer. The balance is refreshed first from any reply that has it. Success requires
     * "logo", "a", "b", "c" and "d"; if one is missing, the exception comes before setImage and
     * the old captcha stays on screen.
     */
    private void parseCapchaResponse(String response) {
        try {
            final JSONObject responseObj = new JSONObject(response);

            Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;
            MainActivity.setActionBarBalance(TaskActivity.this);
            txtBalance.setText(Utils.balance);

            if (responseObj.getString("status").equals("success")) {

                // Stores the new captcha in fields first, because setImage reads only the fields.
                currentImage = responseObj.getString("logo");
                ansA = responseObj.getString("a");
                ansB = responseObj.getString("b");
                ansC = responseObj.getString("c");
                ansD = responseObj.getString("d");

                setImage();

                // The server's message, if any, is toasted before the verdict is counted.
                if (responseObj.has("message")) {
                    Toast.makeText(TaskActivity.this, responseObj.getString("message"), Toast.LENGTH_SHORT).show();
                }
                // "right" is the server's verdict on the answer sent; past the total (an earlier
                // credit request failed) each further right answer asks for the credit again.
                if (responseObj.optBoolean("right")) {
                    rightCapcha = rightCapcha + 1;
                    // For example, with totalCapcha 15, the fifteenth right verdict makes
                    // rightCapcha 15 and calls sendImpression; the count display below is still
                    // updated.
                    if (rightCapcha >= totalCapcha) {
                        sendImpression(APIConstant.API_IMPRESSION);
                    }
                    // Shows progress such as "Total 7 right from 15", with the two numbers in bold
                    // colors.
                    String message = "Total <font " + "color='#0b6b2b'><b>" + rightCapcha + "</b></font> " + "right from <font " + "color='#048cd9'><b>" + totalCapcha + "</b></font>";
                    txtCount.setText(Utils.fromHtml(message));
                }
            } else if (responseObj.getString("status").equals("fail")) {
                // Mirrors the fail branch of parseImpressionResponse, with the same defaults for a
                // missing content object and the same block or out-click dialogs.
                String out_click = "0";
                boolean isBlocked = false;
                if (responseObj.has("content")) {
                    JSONObject jsonObject = responseObj.getJSONObject("content");
                    if (jsonObject.has("out_click")) {
                        out_click = jsonObject.getString("out_click");
                    } else {
                        out_click = "0";
                    }
                    if (jsonObject.has("is_block")) {
                        if (jsonObject.getBoolean("is_block")) {
                            isBlocked = true;
                        } else {
                            isBlocked = false;
                        }
                    } else {
                        isBlocked = false;
                    }
                }
                if (isBlocked) {
                    showBlockedDialog(responseObj.getString("message"));
                } else {
                    if (responseObj.has("message")) {
                        Utils.showErrorDialog(TaskActivity.this, "Out Click(" + out_click + ")", responseObj.getString("message"));
                    }
                }
            } else {
                // Any status other than success or fail shows a "Sending Credit" dialog when a
                // message is present.
                if (responseObj.has("message")) {
                    Utils.showErrorDialog(TaskActivity.this, "Sending Credit", responseObj.getString("message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showErrorDialog(TaskActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Posts the user id and taskType as a form body and hands the reply to parseTaskResponse. A
     * network error only closes the wait dialog, leaving every ad row hidden and showing no
     * message.
     */
    private void getTask(String apiPath) {

        final Dialog progressDialog = new Dialog(TaskActivity.this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        // A transparent window background lets only the dialog's own layout show over the screen.
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();

        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Volley can deliver after the activity is destroyed. Returning early skips
                // dismissing a dialog whose window is gone and touching views of a dead screen.
                if (isDestroyed()) {
                    return;
                }
                progressDialog.dismiss();
                parseTaskResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (isDestroyed()) {
                    return;
                }
                progressDialog.dismiss();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.userId);
                params.put("type", taskType);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adds the request to the queue that Utils supplies; it is sent asynchronously, and Volley
        // delivers both callbacks on the main thread.
        RequestQueue queue = Utils.getRequestQueue(this);
        queue.add(strReq);
    }

    /**
     * Credit request, made from parseCapchaResponse once the right count reaches totalCapcha;
     * parseImpressionResponse handles the reply. A network error only closes the wait dialog and
     * rightCapcha stays at or above the total, so the next right verdict triggers this request
     * again.
     */
    private void sendImpression(String apiPath) {

        final Dialog progressDialog = new Dialog(TaskActivity.this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();

        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (isDestroyed()) {
                    return;
                }
                progressDialog.dismiss();
                parseImpressionResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (isDestroyed()) {
                    return;
                }
                progressDialog.dismiss();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.userId);
                params.put("click_status", click_status);
                params.put("type", type);
                // The Wi-Fi status is read when Volley builds the request body, not when the
                // request is queued.
                params.put("wifi_status", Utils.getWiFiStatus(TaskActivity.this));
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = Utils.getRequestQueue(this);
        queue.add(strReq);
    }

    /**
     * Requests a captcha, carrying the previous answer letter or an empty string; the single reply
     * both judges that answer and supplies the next captcha. A network error only closes the wait
     * dialog, and the quiz waits for Reload or another answer.
     */
    private void getCapchaCode(String apiPath, final String answer) {

        // Clears the selection before sending. Callers pass the answer as an argument, so checkAns
        // has already read it through selectedAns and clearing here cannot blank it.
        radioGroup.clearCheck();

        final Dialog progressDialog = new Dialog(TaskActivity.this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();

        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (isDestroyed()) {
                    return;
                }
                progressDialog.dismiss();
                parseCapchaResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (isDestroyed()) {
                    return;
                }
                progressDialog.dismiss();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.userId);
                params.put("click_status", click_status);
                params.put("type", type);
                params.put("wifi_status", Utils.getWiFiStatus(TaskActivity.this));
                // The letter from selectedAns, or empty for the first captcha and for Reload.
                params.put("answer", answer);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = Utils.getRequestQueue(this);
        queue.add(strReq);
    }
}
