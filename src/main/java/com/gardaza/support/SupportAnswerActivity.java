/*
 * Shows one support ticket whose details come in the launching intent's extras: ticket number,
 * question, answer, status and the two dates. onCreate first calls initAds, which adds the banner
 * ad, registers the screen on/off receiver and starts the home-button watcher. It then styles the
 * toolbar and text views and fills them from the extras. The status text picks the banner:
 * "solved" in any letter case gives the green background and solved icon, and any other value
 * gives the yellow pending one. onDestroy releases the receiver and watcher that initAds set up,
 * so the two calls are paired.
 */
package com.gardaza.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.gardaza.HomeWatcher;
import com.gardaza.R;
import com.gardaza.ScreenReceiver;
import com.gardaza.Utils;

import java.util.Calendar;

public class SupportAnswerActivity extends AppCompatActivity{

    /**
     * Created with the activity, so the one instance registered in initAds is the same one
     * unregistered in onDestroy.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    /**
     * Assigned only in initAds; onDestroy calls stopWatch on it directly, so initAds must have run
     * before the activity is destroyed.
     */
    private HomeWatcher mHomeWatcher;
    private TextView txtBalance;


    /**
     * Shows the shared Utils.balance after the rupee symbol string and a space; a balance of 150
     * becomes the symbol, a space, then 150.
     */
    private void setActionbarBalance(Context mContext) {
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        txtBalance.setText(mContext.getString(R.string.rupee_symbol) + " " + Utils.balance);
    }

    /**
     * Called once from onCreate; besides the banner it sets up the receiver and home watcher that
     * onDestroy later releases.
     */
    private void initAds() {

        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // The overlay image is hidden when Utils.isAdsClickable is true and shown otherwise; its
        // empty click listener makes it consume taps on itself while visible.
        if (Utils.isAdsClickable)
            imageView.setVisibility(View.INVISIBLE);
        else
            imageView.setVisibility(View.VISIBLE);

        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // The banner is built only when a list of banner ids exists, and its first entry is the
        // unit id. Any exception while reading the id, loading or attaching is printed, and the
        // receiver and watcher setup below still runs.
        if (Utils.bannerIds!=null) {
            try {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                AdView adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(0));

                if(adView.getAdSize() != null || adView.getAdUnitId() != null)
                    adView.loadAd(adRequest);

                LinearLayout layout = (LinearLayout) findViewById(R.id.adView);
                layout.addView(adView);
                // Keeps Utils.isClickedOnFullScreen true from the moment the ad opens until it
                // closes.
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
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // One receiver handles both the screen-on and the screen-off broadcast.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);

        // Hands Utils.setTimer the current time in milliseconds and sets Utils.isClickable, which
        // the watcher below clears on a short or long home press.
        Utils.setTimer(SupportAnswerActivity.this, Calendar.getInstance().getTimeInMillis());
        Utils.isClickable = true;

        mHomeWatcher = new HomeWatcher(SupportAnswerActivity.this);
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
        mHomeWatcher.startWatch();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_answer);

        // initAds does not use txtBalance, so it can run before the lookup. setActionbarBalance
        // must come after the lookup because it dereferences the field.
        initAds();

        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);

        setActionbarBalance(SupportAnswerActivity.this);

        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);

        // The title is blanked before the toolbar becomes the action bar; a tap on the toolbar
        // itself or on its navigation icon both call finish().
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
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

        // Get support action bar
        try {
            // If no support action bar is present, the resulting exception is printed and the up
            // arrow is simply not shown.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch (Exception e){
            e.printStackTrace();
        }

        ImageView imgProfile1 = (ImageView) findViewById(R.id.imageView1);
        // Both profile images become squares one eighth of Utils.screenWidth on a side; a width of
        // 1000 gives 125 pixels, and integer division drops any remainder.
        imgProfile1.getLayoutParams().width = Utils.screenWidth / 8;
        imgProfile1.getLayoutParams().height = Utils.screenWidth / 8;

        ImageView imgProfile2 = (ImageView) findViewById(R.id.imageView2);
        imgProfile2.getLayoutParams().width = Utils.screenWidth / 8;
        imgProfile2.getLayoutParams().height = Utils.screenWidth / 8;

        final TextView txtQuestion = (TextView) findViewById(R.id.txtQuestion);
        final TextView txtAnswer = (TextView) findViewById(R.id.txtAnswer);
        final TextView txtMessage = (TextView) findViewById(R.id.txtMessage);
        final TextView txtQuestionDate = (TextView) findViewById(R.id.txtQuestionDate);
        final TextView txtAnswerDate = (TextView) findViewById(R.id.txtAnswerDate);

        txtQuestion.setTypeface(Utils.font);
        txtAnswer.setTypeface(Utils.font);
        txtQuestionDate.setTypeface(Utils.font);
        txtAnswerDate.setTypeface(Utils.font);
        txtMessage.setTypeface(Utils.font);

        ImageView imgMessage = (ImageView) findViewById(R.id.imgMessage);
        imgMessage.setVisibility(View.GONE);

        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);

        Bundle bundle = getIntent().getExtras();

        // Without extras, the ticket fields keep their layout defaults, the status banner stays
        // unstyled and its icon hidden.
        if (bundle != null) {
            imgMessage.setVisibility(View.VISIBLE);
            txtName.setText(bundle.getString("ticket_no"));
            txtQuestion.setText(bundle.getString("question"));
            txtMessage.setText(bundle.getString("status"));
            txtQuestionDate.setText(bundle.getString("question_date"));

            String answer = bundle.getString("answer");

            // A missing or empty answer is replaced by a wait message, so the answer area is never
            // blank.
            if (answer == null || answer.equals(""))
                answer = "We are working hard to solve your issue. Please be patient we will be right there soon";

            txtAnswer.setText(answer);
            txtAnswerDate.setText(bundle.getString("answer_date"));

            // The raw status set above is lower-cased before comparing, so "Solved" matches too;
            // the text is then overwritten with the sentence shown to the user. Any other status,
            // including a missing one, takes the pending branch.
            if (txtMessage.getText().toString().toLowerCase().equals("solved")) {
                imgMessage.setImageResource(R.drawable.ic_solve);
                layout.setBackgroundColor(getResources().getColor(R.color.colorGreen));
                txtMessage.setText("Your Query is Solved...!!!");
            } else {
                imgMessage.setImageResource(R.drawable.ic_pending);
                layout.setBackgroundColor(getResources().getColor(R.color.colorYellow));
                txtMessage.setText("Your Query is Pending...!!!");
            }
        }
    }

    /**
     * Releases the receiver and watcher that initAds set up.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }
}
