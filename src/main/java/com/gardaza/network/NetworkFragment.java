/*
 * Fetches the current user's network list from the server and displays it in a RecyclerView.
 * onCreateView runs initAds to set up the banner, the screen receiver, the timer and a
 * HomeWatcher, then starts a networkRequest if a connection is available. It starts another
 * request on every swipe-to-refresh. networkRequest shows a progress dialog and fetches the
 * user_id-keyed response on a background thread. Its onPostExecute hands the body to
 * parseJSONResponse, which binds a NetworkListAdapter, writes the total into the static
 * MainActivity.txtTotalUser and toggles txtNoResult. The fragment also shares state through static
 * fields in Utils and MainActivity.selectedItem.
 */
package com.gardaza.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.google.gson.Gson;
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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class NetworkFragment extends Fragment {

    private MainActivity mainActivity;

    /**
     * Held as fields because parseJSONResponse updates them later, after the background request
     * finishes.
     */
    private RecyclerView networkListView;
    private TextView txtNoResult;

    BroadcastReceiver mReceiver = new ScreenReceiver();
    private HomeWatcher mHomeWatcher;
    private String click_status = "1";

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    private void initAds(View rootView) {
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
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

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // A null bannerIds skips the banner, and any exception while building it is only printed,
        // so the list screen still loads.
        if (Utils.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(2));
                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }
                LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.adView);
                linearLayout.addView(adView);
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
        // Registered per created view and unregistered in onDestroyView; those two calls must stay
        // paired.
        final IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(mReceiver, theFilter);
        Utils.setTimer(getActivity(), Calendar.getInstance().getTimeInMillis());
        // Set true on each view creation and cleared by either kind of Home press.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //---------------------------- Initialize View Here -------------------------//
        View rootView = inflater.inflate(R.layout.fragment_my_network, container, false);

        initAds(rootView);

        txtNoResult = (TextView) rootView.findViewById(R.id.txtNoResult);
        txtNoResult.setTypeface(Utils.font, Typeface.BOLD);

        txtNoResult.setVisibility(View.GONE);

        networkListView = (RecyclerView) rootView.findViewById(R.id.networkListView);
        networkListView.setHasFixedSize(true);

        LinearLayoutManager myLayoutManager = new LinearLayoutManager(getActivity());
        networkListView.setLayoutManager(myLayoutManager);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // The spinner is cleared right away in onRefresh as well, because the progress dialog
        // shows the loading state instead.
        swipeRefreshLayout.setRefreshing(false);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(false);
                if (Utils.isNetworkAvailable(getActivity())) {
                    networkRequest request = new networkRequest();
                    // THREAD_POOL_EXECUTOR lets the task run in parallel instead of queueing
                    // behind other AsyncTasks on the default serial executor, and each pull starts
                    // a new task.
                    request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
        });

        // Runs on every view creation, so coming back to this fragment from the back stack loads
        // the list again.
        if (Utils.isNetworkAvailable(getActivity())) {
            networkRequest request = new networkRequest();
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    // Only resets MainActivity.selectedItem; the listener still returns false, so
                    // the activity's normal back handling goes ahead.
                    onBackPressed();
                }

                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }

    private void onBackPressed() {
        MainActivity.selectedItem = 0;
    }

    /**
     * Params are ignored; the Boolean result is true only when the response carries a body, and
     * every other outcome reports the internet error dialog.
     */
    private class networkRequest extends AsyncTask<String, Void, Boolean> {

        private String user_id;

        private String responseString;
        private Dialog progressDialog;

        public networkRequest() {
            // The user id is read once, when the task is created on the main thread, so a later
            // change to Utils.userId does not affect a request already running.
            this.user_id = Utils.userId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            // Whether the user can dismiss the spinner is taken from the shared
            // Utils.isDialogCancelable flag.
            progressDialog.setCancelable(Utils.isDialogCancelable);
            try {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
            // The old drawable's bounds are copied onto the replacement so the new spinner is
            // drawn at the same size, since a newly made drawable starts with empty bounds.
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, getActivity()));
            progressBar.getIndeterminateDrawable().setBounds(bounds);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(APIConstant.API_NETWORK);

                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
                nameValuePair.add(new BasicNameValuePair("user_id", user_id));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);

                DataLoader dataLoader = new DataLoader();
                // The response comes from DataLoader.secureLoadData, which is given the API URL
                // and the user_id pair.
                HttpResponse httpResponse = dataLoader.secureLoadData(APIConstant.API_NETWORK, nameValuePair);

                HttpEntity httpEntity = httpResponse.getEntity();
                // A null entity falls through to false, and the catch swallows every exception and
                // also ends in false; either way the caller shows the internet error dialog.
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    return true;
                }
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Once the user has left the page there is nothing left to update or show.
            if (!isAdded()) {
                return;
            }
            super.onPostExecute(result);

            // The dialog is dismissed before either outcome is handled, so it does not stay up
            // over the page after the task ends.
            progressDialog.dismiss();

            if (result) {
                // responseString was written in doInBackground, and AsyncTask makes that write
                // visible here on the main thread.
                parseJSONResponse(responseString);
            } else {
                Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

    private void parseJSONResponse(String responseString) {
        try {
            Gson gson = new Gson();

            // Gson builds NetworkItem through its no-argument constructor, so keys missing from
            // the JSON keep their initial empty values. Malformed JSON throws and lands in the
            // catch below.
            NetworkItem networkList = gson.fromJson(responseString, NetworkItem.class);
            // Success requires status to be exactly "success" (case-sensitive) and content to be
            // non-null.
            if (networkList != null && networkList.content != null && networkList.status.equals("success")) {

                // For an empty list, the adapter from any earlier load stays in place; only the
                // no-result text is shown.
                if (networkList.content.size() > 0) {
                    NetworkListAdapter adapter = new NetworkListAdapter(mainActivity, networkList, NetworkFragment.this);
                    networkListView.setAdapter(adapter);

                    // The total comes from the first row only; for example, an all_total_user of
                    // "42" shows as "Total\n42".
                    MainActivity.txtTotalUser.setText("Total\n" + networkList.content.get(0).all_total_user);

                    txtNoResult.setVisibility(View.GONE);
                } else {
                    txtNoResult.setVisibility(View.VISIBLE);
                }

                // The server's message is toasted on every success status, including when the list
                // is empty.
                Toast.makeText(getActivity(), networkList.message, Toast.LENGTH_SHORT).show();

            } else {
                // A non-success status shows the server's own message and clears the total shown
                // in MainActivity.
                Utils.showErrorDialog(getActivity(), "Response From Server", networkList.message);
                txtNoResult.setVisibility(View.VISIBLE);

                MainActivity.txtTotalUser.setText("");
            }
        } catch (Exception e) {
            // Any failure while parsing or binding resets the shared total and the no-result text,
            // then shows the generic exception dialog.
            MainActivity.txtTotalUser.setText("");
            txtNoResult.setVisibility(View.VISIBLE);
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }
}
