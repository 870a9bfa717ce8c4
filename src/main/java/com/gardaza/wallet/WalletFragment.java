/*
 * Shows the user's wallet balances as figures and progress bars, fetched from a server endpoint.
 * onCreateView binds the views, sets the labels and wires three fetch paths (swipe, refresh image,
 * first load); each checks the network and runs the inner AsyncTask. The task posts the user id in
 * the background, keeps the raw response, and on completion hands the text to parseJSONResponse,
 * which fills the views and the shared Utils.balance. initAds also places a banner ad, registers a
 * screen on/off receiver and starts a HomeWatcher; onDestroyView unregisters and stops them, so
 * the two must stay paired for each created view. Shared static flags in Utils and MainActivity
 * are written here as ads open, the home key is pressed or back is released.
 */
package com.gardaza.wallet;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.gardaza.menu.MainActivity;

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

public class WalletFragment extends Fragment {

    /**
     * Value views filled by parseJSONResponse; each is assigned in onCreateView before the first
     * fetch starts, and reassigned for each new view.
     */
    private TextView txtRefPoints, txtPendingPoints, txtBankPoints, txtAppPoints,
            txtTotalPoints, txtWelcomePoints, txtYourPoints, txtFriendsPoints;
    /**
     * All seven bars share one max, the total credit, so each shows its amount as a share of that
     * total; heights and starting progress are set in onCreateView.
     */
    private ProgressBar progressBarRefPoint, progressBarPendingPoint, progressBarBankPoint,
            progressBarApplicationPoint, progressBarFriendsPoint, progressBarWelcomePoint,
            progressBarYourPoint;

    /**
     * Created with the fragment, registered on the activity in initAds and unregistered in
     * onDestroyView; the same instance is reused if the view is created again.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    /**
     * Replaced with a new watcher each time initAds runs; onDestroyView stops the current one.
     */
    private HomeWatcher mHomeWatcher;

    /**
     * Besides the ad, sets up view-wide behavior: the refresh gesture, the screen receiver, a
     * timer start and home-key tracking. Called once per created view from onCreateView, before
     * the value views are looked up.
     */
    private void initAds(View rootView)
    {
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        // The image is hidden while Utils.isAdsClickable is true and shown otherwise.
        if(Utils.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        // Setting even an empty listener makes the view clickable, so taps on it are taken and do
        // nothing.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        // GONE also removes the button from layout, unlike the INVISIBLE used for the image above.
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The swipe spinner is cleared at once; the task's own dialog shows
                        // progress instead.
                        swipeRefreshLayout.setRefreshing(false);

                        // Same network check as the refresh image and the first load: with no
                        // network no task starts and an error dialog is shown.
                        if(Utils.isNetworkAvailable(getActivity()))
                        {
                            new getWallet().execute(APIConstant.API_WALLET);
                        }
                        else
                        {
                            // Display a Dialog Box
                            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                        }
                    }
                }
        );

        // With no banner ids the ad block is skipped; any exception inside, such as a missing
        // entry at index 4, is printed and the rest of initAds still runs.
        if (Utils.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                // Uses the entry at index 4 of Utils.bannerIds as this screen's unit id.
                adView.setAdUnitId(Utils.bannerIds.getString(4));
                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }
                LinearLayout view = (LinearLayout) rootView.findViewById(R.id.adView);
                view.addView(adView);
                // Utils.isClickedOnFullScreen stays true from the ad opening until it closes.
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
        // Screen on/off broadcasts reach only receivers registered at runtime, so this receiver is
        // registered here on the activity, until the view is destroyed.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(mReceiver, filter);

        // Passes the current time in milliseconds since the epoch to Utils.setTimer.
        Utils.setTimer(getActivity(), Calendar.getInstance().getTimeInMillis());


        // Set true for each new view and false on any home press or long press, until the next
        // view sets it again.
        Utils.isClickable = true;
        mHomeWatcher = new HomeWatcher(getActivity());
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
        // Watching stays on until onDestroyView calls stopWatch.
        mHomeWatcher.startWatch();

    }

    /**
     * Empty public no-argument constructor, which the framework needs when it recreates the
     * fragment.
     */
    public WalletFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wallet, container, false);

        initAds(rootView);

        progressBarRefPoint = (ProgressBar) rootView.findViewById(R.id.progressBarRefPoint);
        // Bar height is an integer share of the screen height: for a screenHeight of 1920 it is
        // 1920/60 = 32 pixels, fractions dropped.
        progressBarRefPoint.getLayoutParams().height = Utils.screenHeight/60;
        // Progress starts at zero, so an empty bar shows until the response arrives.
        progressBarRefPoint.setProgress(0);
        progressBarPendingPoint = (ProgressBar) rootView.findViewById(R.id.progressBarPendingPoint);
        progressBarPendingPoint.getLayoutParams().height = Utils.screenHeight/60;
        progressBarPendingPoint.setProgress(0);
        progressBarWelcomePoint = (ProgressBar) rootView.findViewById(R.id.progressBarWelcomePoint);
        progressBarWelcomePoint.getLayoutParams().height = Utils.screenHeight/60;
        progressBarWelcomePoint.setProgress(0);
        progressBarYourPoint = (ProgressBar) rootView.findViewById(R.id.progressBarYourPoint);
        progressBarYourPoint.getLayoutParams().height = Utils.screenHeight/60;
        progressBarYourPoint.setProgress(0);
        progressBarFriendsPoint = (ProgressBar) rootView.findViewById(R.id.progressBarFriendsPoint);
        progressBarFriendsPoint.getLayoutParams().height = Utils.screenHeight/60;
        progressBarFriendsPoint.setProgress(0);
        progressBarApplicationPoint = (ProgressBar) rootView.findViewById(R.id.progressBarApplicationPoint);
        progressBarApplicationPoint.getLayoutParams().height = Utils.screenHeight/60;
        progressBarApplicationPoint.setProgress(0);
        progressBarBankPoint = (ProgressBar) rootView.findViewById(R.id.progressBarBankPoint);
        progressBarBankPoint.getLayoutParams().height = Utils.screenHeight/60;
        progressBarBankPoint.setProgress(0);

        ImageView imgRefresh = (ImageView) rootView.findViewById(R.id.imgRefresh);
        imgRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual refresh follows the same path as a swipe: start a new task if online,
                // else show the internet error.
                if(Utils.isNetworkAvailable(getActivity()))
                {
                    new getWallet().execute(APIConstant.API_WALLET);
                }
                else
                {
                    // Display a Dialog Box
                    Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
        });

        txtRefPoints = (TextView) rootView.findViewById(R.id.txtRefPoints);
        txtRefPoints.setTypeface(Utils.font, Typeface.BOLD);
        txtPendingPoints = (TextView) rootView.findViewById(R.id.txtPendingPoints);
        txtPendingPoints.setTypeface(Utils.font, Typeface.BOLD);
        txtBankPoints = (TextView) rootView.findViewById(R.id.txtBankPoints);
        txtBankPoints.setTypeface(Utils.font, Typeface.BOLD);
        txtAppPoints = (TextView) rootView.findViewById(R.id.txtAppPoints);
        txtAppPoints.setTypeface(Utils.font, Typeface.BOLD);
        txtTotalPoints = (TextView) rootView.findViewById(R.id.txtTotalPoints);
        txtTotalPoints.setTypeface(Utils.font, Typeface.BOLD);
        txtWelcomePoints = (TextView) rootView.findViewById(R.id.txtWelcomePoints);
        txtWelcomePoints.setTypeface(Utils.font, Typeface.BOLD);
        txtYourPoints = (TextView) rootView.findViewById(R.id.txtYourPoints);
        txtYourPoints.setTypeface(Utils.font, Typeface.BOLD);
        txtFriendsPoints = (TextView) rootView.findViewById(R.id.txtFriendsPoints);
        txtFriendsPoints.setTypeface(Utils.font, Typeface.BOLD);

        TextView lblWelcomePoints = (TextView) rootView.findViewById(R.id.lblWelcomePoints);
        lblWelcomePoints.setTypeface(Utils.font);
        // Each label is a fixed word plus Utils.incomeType, so this one reads "Welcome " followed
        // by that value.
        lblWelcomePoints.setText("Welcome " + Utils.incomeType);
        TextView lblPendingPoints = (TextView) rootView.findViewById(R.id.lblPendingPoints);
        lblPendingPoints.setTypeface(Utils.font);
        lblPendingPoints.setText("Pending " + Utils.incomeType);
        TextView lblYourPoints = (TextView) rootView.findViewById(R.id.lblYourPoints);
        lblYourPoints.setTypeface(Utils.font);
        lblYourPoints.setText("Self " + Utils.incomeType);
        TextView lblFriendsPoints = (TextView) rootView.findViewById(R.id.lblFriendsPoints);
        lblFriendsPoints.setTypeface(Utils.font);
        lblFriendsPoints.setText("Team " + Utils.incomeType);
        TextView lblBankPoints = (TextView) rootView.findViewById(R.id.lblBankPoints);
        lblBankPoints.setTypeface(Utils.font);
        lblBankPoints.setText("Total Withdrawal " + Utils.incomeType);
        TextView lblAppPoints = (TextView) rootView.findViewById(R.id.lblAppPoints);
        lblAppPoints.setTypeface(Utils.font);
        lblAppPoints.setText("Extra Self Earn " + Utils.incomeType);
        TextView lblRefPoints = (TextView) rootView.findViewById(R.id.lblRefPoints);
        lblRefPoints.setTypeface(Utils.font);
        lblRefPoints.setText("Referral " + Utils.incomeType);

        // The root view must be focusable and focused to receive key events for the listener
        // below.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key release is handled, so one press triggers once; returning false
                // leaves the event unconsumed, so the back key is still handled elsewhere.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    onBackPressed();
                }
                return false;
            }
        });

        if(Utils.isNetworkAvailable(getActivity()))
        {
            new getWallet().execute(APIConstant.API_WALLET);
        }
        else
        {
            // Display a Dialog Box
            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }

    /**
     * Resets the shared MainActivity.selectedItem to 0; the key event itself is passed on by the
     * listener.
     */
    private void onBackPressed() {
        MainActivity.selectedItem = 0;

    }


    /**
     * Parses the server JSON on the main thread. With status "success", each key present is copied
     * into its text view and bar, and absent keys leave earlier values. "fail" or any other status
     * only shows the server message in a dialog, or nothing if there is none.
     */
    private void parseJSONResponse(String responseString)
    {
        try {
            JSONObject responseObj = new JSONObject(responseString);
            // A missing status key throws JSONException, which ends in the generic exception
            // dialog below.
            if(responseObj.getString("status").equals("success"))
            {
                if(responseObj.has("total_credit"))
                {
                    txtTotalPoints.setText(responseObj.getString("total_credit"));
                    // Stores the raw total in Utils.balance before the action bar is refreshed
                    // from it.
                    Utils.balance = responseObj.getString("total_credit");
                    MainActivity.setActionBarBalance(getActivity());

                    // Commas are stripped before parsing, so "1,250" becomes 1250 and is the max
                    // for all seven bars. Only JSONException is caught here, so the value must be
                    // a whole number within int range.
                    int max = Integer.parseInt(Utils.balance.replace(",", ""));
                    progressBarWelcomePoint.setMax(max);
                    progressBarYourPoint.setMax(max);
                    progressBarFriendsPoint.setMax(max);
                    progressBarApplicationPoint.setMax(max);
                    progressBarBankPoint.setMax(max);
                    progressBarPendingPoint.setMax(max);
                    progressBarRefPoint.setMax(max);
                }
                // With max 1250, a welcome_coin of "50" sets progress 50, filling 50/1250 = 4% of
                // the bar. If total_credit is absent, the bars keep their earlier max.
                if(responseObj.has("welcome_coin"))
                {
                    txtWelcomePoints.setText(responseObj.getString("welcome_coin"));
                    int progress = Integer.parseInt(responseObj.getString("welcome_coin").replace(",", ""));
                    progressBarWelcomePoint.setProgress(progress);
                }
                if(responseObj.has("my_credit"))
                {
                    txtYourPoints.setText(responseObj.getString("my_credit"));
                    int progress = Integer.parseInt(responseObj.getString("my_credit").replace(",", ""));
                    progressBarYourPoint.setProgress(progress);
                }
                if(responseObj.has("referral_credit"))
                {
                    txtRefPoints.setText(responseObj.getString("referral_credit"));
                    int progress = Integer.parseInt(responseObj.getString("referral_credit").replace(",", ""));
                    progressBarRefPoint.setProgress(progress);
                }
                if(responseObj.has("friend_credit"))
                {
                    txtFriendsPoints.setText(responseObj.getString("friend_credit"));
                    int progress = Integer.parseInt(responseObj.getString("friend_credit").replace(",", ""));
                    progressBarFriendsPoint.setProgress(progress);
                }
                if(responseObj.has("install_credit"))
                {
                    txtAppPoints.setText(responseObj.getString("install_credit"));
                    int progress = Integer.parseInt(responseObj.getString("install_credit").replace(",", ""));
                    progressBarApplicationPoint.setProgress(progress);
                }
                if(responseObj.has("total_withdrawal"))
                {
                    txtBankPoints.setText(responseObj.getString("total_withdrawal"));
                    int progress = Integer.parseInt(responseObj.getString("total_withdrawal").replace(",", ""));
                    progressBarBankPoint.setProgress(progress);
                }
                if(responseObj.has("pending_withdrawal"))
                {
                    txtPendingPoints.setText(responseObj.getString("pending_withdrawal"));
                    int progress = Integer.parseInt(responseObj.getString("pending_withdrawal").replace(",", ""));
                    progressBarPendingPoint.setProgress(progress);
                }

                // On success a message, if sent, is shown as a short toast rather than a dialog.
                if(responseObj.has("message"))
                {
                    Toast.makeText(getActivity(), responseObj.getString("message"), Toast.LENGTH_SHORT).show();
                }
            }
            else if(responseObj.getString("status").equals("fail"))
            {
                // Display Error Message
                if(responseObj.has("message"))
                {
                    Utils.showErrorDialog(getActivity(), "Response From Server", responseObj.getString("message"));
                }
            }
            else
            {
                if(responseObj.has("message"))
                {
                    Utils.showErrorDialog(getActivity(), "Response From Server", responseObj.getString("message"));
                }
            }

        } catch (JSONException e) {
            // Malformed JSON or a missing key read with getString reaches here; the views keep
            // whatever values were set before the failure.
            e.printStackTrace();
            // Display Error Message
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }


    /**
     * Fetches the wallet from the URL passed to execute. Each fetch builds a new instance, since
     * an AsyncTask runs once. onPreExecute shows a dialog, doInBackground reads the body off the
     * main thread, and onPostExecute dismisses the dialog and parses the body.
     */
    private class getWallet extends AsyncTask<String, Void, Boolean>
    {
        private Dialog progressDialog;
        /**
         * Read when the task is constructed, so a later change to Utils.userId does not affect a
         * task already created.
         */
        private String user_id = Utils.userId;
        /**
         * Set only when the response has a body; read in onPostExecute only when the result is
         * true.
         */
        private String responseString;
        /*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new Dialog(getActivity(),
                    android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            // Whether back can dismiss the dialog depends on Utils.isDialogCancelable.
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));

            progressDialog.show();
            TextView txtPleaseWait = (TextView) progressDialog
                    .findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
            txtPleaseWait.setText("Getting Balance...");
            // We Will Show Progress Now
            ProgressBar progressBar = (ProgressBar) progressDialog
                    .findViewById(R.id.progressBar);

            // The old drawable's bounds are saved and put on the replacement, so the new spinner
            // keeps the size and position the old one had.
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar
                    .setIndeterminateDrawable(Utils.getProgressDrawable(1, getActivity()));
            progressBar.getIndeterminateDrawable().setBounds(bounds);
            progressBar.setVisibility(View.VISIBLE);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // False unless a response body is read; any exception, from the network or from
            // reading, also returns false.
            boolean isSuccess = false;

            try {
                HttpClient client = new DefaultHttpClient();
                HttpEntity httpresponseEntity = null;
                HttpPost httpPost = new HttpPost(params[0]);

                // A single user_id pair forms the request data.
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);

                nameValuePair.add(new BasicNameValuePair("user_id", user_id ));
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
                        nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);

                DataLoader dataLoader = new DataLoader();
                // The response comes from DataLoader.secureLoadData with the URL in params[0] and
                // this pair list.
                HttpResponse response = dataLoader.secureLoadData(params[0], nameValuePair);
                httpresponseEntity = response.getEntity();

                if (httpresponseEntity != null) {
                    // The entity is read into a string here, in the background, so onPostExecute
                    // only has to parse it.
                    responseString = EntityUtils.toString(response.getEntity());
                    isSuccess = true;
                } else {
                    isSuccess = false;
                }
            } catch (Exception ex) {
                isSuccess = false;
            }
            return isSuccess;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            // Once the user has left the page there is nothing left to update or show.
            if (!isAdded()) {
                return;
            }
            super.onPostExecute(result);
            // Dismissed before parsing, so any result dialog or toast appears without the progress
            // dialog behind it.
            progressDialog.dismiss();
            if(result)
            {
                // False covers both a failed request and an empty body, and both show the internet
                // error dialog.
                parseJSONResponse(responseString);
            }
            else
            {
                // Display a Dialog Box
                Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }
}
