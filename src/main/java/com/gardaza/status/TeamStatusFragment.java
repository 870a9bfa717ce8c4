/*
 * Shows a team status screen with two circular gauges for the active and blocked percentages, plus
 * text counts of active, blocked and total users, all filled from a server response. onCreateView
 * builds the views from the stored percentages and calls initAds to set up the ad views and the
 * screen and home watchers. It then starts a getStatus task on open and on each pull-to-refresh,
 * if a network is available. getStatus shows a progress dialog, posts the user id on a background
 * thread and passes the response text to parseJSONResponse, which updates the gauges, the action
 * bar balance and the counts. The receiver and home watcher started in initAds are released in
 * onDestroyView, so the two must stay paired for each created view.
 */
package com.gardaza.status;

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
import android.text.Html;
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
import com.gardaza.progressbar.CircularProgressBarMain;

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

public class TeamStatusFragment extends Fragment {
    private CircularProgressBarMain progressBarActive;
    private TextView txtActive, lblActive;

    private CircularProgressBarMain progressBarBlock;
    private TextView txtBlock;
    private TextView txtTotalUser;
    private TextView txtNote;

    /**
     * Created once per fragment but registered and unregistered once per view, so the same
     * instance serves each view the fragment creates.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    private HomeWatcher mHomeWatcher;

    /**
     * Holds the last whole-number percentage parsed from the server. onCreateView draws the gauge
     * from it, so a view rebuilt on the same fragment starts at that value instead of 0.
     */
    private int activePercentage = 0;
    private int blockPercentage = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_team_status, container, false);
        initAds(rootView);

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is cleared at once because getStatus shows its own progress
                // dialog while loading.
                swipeRefreshLayout.setRefreshing(false);
                if (Utils.isNetworkAvailable(getActivity())) {
                    new getStatus().execute(APIConstant.API_TEAM_STATUS);
                } else {
                    Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
        });

        progressBarActive = (CircularProgressBarMain) rootView.findViewById(R.id.progressBarActive);
        // Each gauge is a square one third of the screen width, so a width of 1080 gives 360 by
        // 360 with a title size of 54.
        progressBarActive.getLayoutParams().width = Utils.screenWidth / 3;
        progressBarActive.getLayoutParams().height = Utils.screenWidth / 3;
        progressBarActive.setMax(100);
        progressBarActive.setProgress(activePercentage);
        progressBarActive.setTitle(activePercentage + "% Active");
        progressBarActive.setTitleColor(getResources().getColor(R.color.colorGreen));
        progressBarActive.setSubTitleColor(getResources().getColor(R.color.colorGreen));
        progressBarActive.setTitleSize(Utils.screenWidth / 20);
        progressBarActive.setSubTitleSize(Utils.screenWidth / 25);

        progressBarBlock = (CircularProgressBarMain) rootView.findViewById(R.id.progressBarBlock);
        progressBarBlock.getLayoutParams().width = Utils.screenWidth / 3;
        progressBarBlock.getLayoutParams().height = Utils.screenWidth / 3;
        progressBarBlock.setMax(100);
        progressBarBlock.setProgress(blockPercentage);
        progressBarBlock.setTitle(blockPercentage + "% Block");
        progressBarBlock.setTitleColor(getResources().getColor(R.color.colorRed));
        progressBarBlock.setSubTitleColor(getResources().getColor(R.color.colorRed));
        progressBarBlock.setTitleSize(Utils.screenWidth / 20);
        progressBarBlock.setSubTitleSize(Utils.screenWidth / 25);

        txtTotalUser = (TextView) rootView.findViewById(R.id.txtTotalUser);
        txtTotalUser.setTypeface(Utils.font, Typeface.BOLD);
        txtNote = (TextView) rootView.findViewById(R.id.txtNote);
        txtNote.setTypeface(Utils.font, Typeface.BOLD);
        // Legend matching the two gauge colours: a coloured square before each label.
        String note = "<font color='#438f1e'>\u25a0</font> Active <font color='#d94343'>\u25a0</font> Block";
        txtNote.setText(Html.fromHtml(note));

        txtActive = (TextView) rootView.findViewById(R.id.txtActive);
        txtActive.setTypeface(Utils.font, Typeface.BOLD);
        txtBlock = (TextView) rootView.findViewById(R.id.txtBlock);
        txtBlock.setTypeface(Utils.font, Typeface.BOLD);
        lblActive = (TextView) rootView.findViewById(R.id.lblActive);
        lblActive.setTypeface(Utils.font);
        TextView lblBlock = (TextView) rootView.findViewById(R.id.lblBlock);
        lblBlock.setTypeface(Utils.font);

        // The root view must be focusable and hold focus, or the key listener below never receives
        // the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP counts each press once. Returning false leaves the back
                // event unconsumed, so the activity still handles it after the selection is reset.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        onBackPressed();
                    }
                }
                return false;
            }
        });

        // The first load uses the same network check and task as a pull-to-refresh.
        if (Utils.isNetworkAvailable(getActivity())) {
            new getStatus().execute(APIConstant.API_TEAM_STATUS);
        } else {
            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }

        return rootView;
    }

    private void initAds(View rootView) {
        //Set Image As Application Footer Ads...
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        // INVISIBLE keeps the footer image's space in the layout, while the floating button below
        // uses GONE and takes no space.
        if (Utils.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        //Set Image As Application Floating Button Ads...
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        //Set Banner Ads...
        if (Utils.bannerIds != null) {
            // The banner unit id comes from index 4 of Utils.bannerIds. Any exception while
            // building or adding the banner is printed and skipped, so the receiver and home
            // watcher setup below still runs.
            try {
                AdRequest request = new AdRequest.Builder().build();
                AdView adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(4));
                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(request);
                }
                LinearLayout lyt = (LinearLayout) rootView.findViewById(R.id.adView);
                lyt.addView(adView);
                // Utils.isClickedOnFullScreen stays true from the moment the banner's ad opens
                // until it closes.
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

        // Listens for screen on and off until the view is destroyed (onDestroyView).
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // initAds runs once per onCreateView, so there is exactly one registration for each
        // unregister call in onDestroyView.
        getActivity().registerReceiver(mReceiver, filter);

        // Records the current time in milliseconds as the start passed to Utils.setTimer each time
        // the view is created.
        long startTime = Calendar.getInstance().getTimeInMillis();
        Utils.setTimer(getActivity(), startTime);
        // Set true on each view creation and cleared by the home watcher on a home press or long
        // press.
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
        mHomeWatcher.startWatch();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the registration made in initAds for this view.
        getActivity().unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }

    private void onBackPressed() {
        // Resets the activity's selected menu index to 0; the back event itself is left for the
        // activity to handle.
        MainActivity.selectedItem = 0;
    }

    /**
     * Runs one status request. params[0] is the endpoint URL, and the Boolean result tells whether
     * a response body was read.
     */
    private class getStatus extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;
        /**
         * The user id is captured when the task is constructed on the UI thread, not when the
         * request is sent.
         */
        private String user_id = Utils.userId;
        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A translucent, untitled dialog with a transparent background, so only the custom
            // progress layout shows over the screen. Whether it can be cancelled follows
            // Utils.isDialogCancelable.
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
            // The old drawable's bounds are saved and copied to the replacement drawable, so it
            // draws at the same size.
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, getActivity()));
            progressBar.getIndeterminateDrawable().setBounds(bounds);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Stays false unless a response entity is read. Any exception during the request or
            // the read also yields false.
            boolean result = false;

            try {
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(params[0]);
                List<NameValuePair> nameValuePair = new ArrayList<>(1);
                nameValuePair.add(new BasicNameValuePair("user_id", user_id));
                UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePair);
                urlEncodedFormEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                post.setHeader("Accept", "application/json");
                post.setEntity(urlEncodedFormEntity);

                DataLoader dataLoader = new DataLoader();
                // The request is sent through DataLoader.secureLoadData with the endpoint URL and
                // the user_id pair.
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0], nameValuePair);
                HttpEntity httpEntity = httpResponse.getEntity();

                if (httpEntity != null) {
                    // The body is read to a string here on the background thread, so onPostExecute
                    // only has to parse it.
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    result = true;
                }
            } catch (Exception e) {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Once the user has left the page there is nothing left to update or show.
            if (!isAdded()) {
                return;
            }
            super.onPostExecute(result);
            // The dialog is dismissed before parsing, so error dialogs raised while parsing are
            // not hidden behind it.
            progressDialog.dismiss();

            // A false result shows the internet error dialog whatever the real cause was,
            // including a response with no body.
            if (result) {
                parseJSONResponse(responseString);
            } else {
                Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

    /**
     * Top-level balance and percentage keys are applied before status is checked, so they update
     * even when status is "fail". Keys that are absent leave the current values untouched.
     */
    private void parseJSONResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);

            if (jsonObject.has("balance")) {
                Utils.balance = jsonObject.getString("balance");
                MainActivity.setActionBarBalance(getActivity());
            }

            if (jsonObject.has("active_percentage")) {
                // The value is read as a string, parsed as a float and truncated toward zero, so
                // "87.9" becomes 87. A non-numeric string throws NumberFormatException, which the
                // JSONException handler below does not catch.
                activePercentage = (int) Float.parseFloat(jsonObject.getString("active_percentage"));
                progressBarActive.setProgress(activePercentage);
                progressBarActive.setTitle(activePercentage + "% Active");
            }

            if (jsonObject.has("block_percentage")) {
                blockPercentage = (int) Float.parseFloat(jsonObject.getString("block_percentage"));
                progressBarBlock.setProgress(blockPercentage);
                progressBarBlock.setTitle(blockPercentage + "% Block");
            }

            // The "status" key is required. If it is missing, getString throws JSONException and
            // the exception dialog is shown. On "success", the "content" object is required in the
            // same way.
            if (jsonObject.getString("status").equals("success")) {
                JSONObject dataObject = jsonObject.getJSONObject("content");

                if (dataObject.has("activeUsers")) {
                    // Each count is wrapped in a font tag using the colour resource's int value,
                    // with the label text after it.
                    String active = "<font color='" + getResources().getColor(R.color.colorGreen) + "'>" + dataObject.getString("activeUsers") + "</font> Active";
                    txtActive.setText(Html.fromHtml(active));
                }

                if (dataObject.has("blockUsers")) {
                    String block = "<font color='" + getResources().getColor(R.color.colorRed) + "'>" + dataObject.getString("blockUsers") + "</font> Block";
                    txtBlock.setText(Html.fromHtml(block));
                }

                if (dataObject.has("totalUserCount")) {
                    String totalUser = "Total <font color='" + getResources().getColor(R.color.colorPrimary) + "'>" + dataObject.getString("totalUserCount") + "</font> User(s)";
                    txtTotalUser.setText(Html.fromHtml(totalUser));
                }

                // On success, a server message is shown briefly as a toast. For "fail" or any
                // other status it is shown in a dialog. With no message, nothing is shown.
                if (jsonObject.has("message")) {
                    Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } else if (jsonObject.getString("status").equals("fail")) {
                if (jsonObject.has("message")) {
                    Utils.showErrorDialog(getActivity(), "Response From Server", jsonObject.getString("message"));
                }
            } else {
                if (jsonObject.has("message")) {
                    Utils.showErrorDialog(getActivity(), "Response From Server", jsonObject.getString("message"));
                }
            }
        } catch (JSONException e) {
            // Reached for malformed text or a missing required key. Values already applied above
            // keep their new state.
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }
}
