/*
 * Loads a list of transfer options for either international or domestic transfers and lets the
 * user start a transfer from one of them. onCreate reads the mode from the launching intent,
 * builds the views and runs getDetail against one of two endpoints; pull-to-refresh repeats the
 * same request. getDetail posts the user id in the background, then parseJSONResponse on the UI
 * thread updates the shared balance in Utils and fills the list through TransferPointAdapter.
 * Tapping a row checks the KYC and review flags in Utils before opening TransferPointActivity with
 * that row's fields as extras. initADs also registers a screen receiver and a home-key watcher,
 * which onDestroy unregisters and stops.
 */
package com.gardaza.international_transfer;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.gardaza.profile.UploadKYC;
import com.gardaza.profile.UploadScreenshot;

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
import org.json.JSONObject;

public class TransferPointDetailActivity extends AppCompatActivity {
    private ListView listView;
    private TextView txtNoItemFound, txtBalance;
    /**
     * Receives screen on/off broadcasts; it is registered in initADs and unregistered in
     * onDestroy, so those two calls must stay paired.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    private HomeWatcher mHomeWatcher;

    /**
     * Starts as an empty instance and is replaced by each parsed response, so setAdapter always
     * reads the latest result.
     */
    private TransferPointItem transferPointItem = new TransferPointItem();
    /**
     * Picks the endpoint for every load and the "1"/"0" extra passed on to TransferPointActivity;
     * it stays false when there are no extras or no "name" key.
     */
    private boolean isInternational = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_point_detail);

        initADs();

        // Default title used when the intent carries no "name" extra.
        String name = "International Transfer";
        Bundle bundle = getIntent().getExtras();
        // The "type" extra is only read when "name" is present; any value other than
        // "international" selects domestic mode.
        if (bundle != null && bundle.containsKey("name")) {
            name = bundle.getString("name");
            isInternational = bundle.getString("type").equals("international");
        }

        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        // Shows the balance already cached in Utils; parseJSONResponse and onActivityResult
        // overwrite this text later.
        txtBalance.setText(getString(R.string.rupee_symbol) + " " + Utils.balance);

        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);
        txtName.setText(name);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Tapping anywhere on the toolbar, not only on the up arrow, closes the screen.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        txtNoItemFound = (TextView) findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);
        // Stays hidden until a load returns no usable list or fails to parse.
        txtNoItemFound.setVisibility(View.GONE);
        txtNoItemFound.setText("Something went wrong. Cant Reached to the server\nPull down to Refresh!!!");

        listView = (ListView) findViewById(R.id.listView);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The spinner is stopped at once because getDetail shows its own progress dialog
                // while the request runs.
                swipeRefreshLayout.setRefreshing(false);
                if (isInternational) {
                    if (Utils.isNetworkAvailable(TransferPointDetailActivity.this)) {
                        new getDetail().execute(APIConstant.API_EXCHANGE);
                    } else
                        Utils.showErrorDialog(TransferPointDetailActivity.this,
                                Utils.internetErrorTitle, Utils.internetErrorMessage);
                } else {
                    if (Utils.isNetworkAvailable(TransferPointDetailActivity.this)) {
                        new getDetail().execute(APIConstant.API_DOMESTIC_EXCHANGE);
                    } else
                        Utils.showErrorDialog(TransferPointDetailActivity.this,
                                Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
        });

        // Initial load, using the same branching as pull-to-refresh; when offline no request is
        // sent, so the list stays empty and only the error dialog appears.
        if (isInternational) {
            if (Utils.isNetworkAvailable(this)) {
                new getDetail().execute(APIConstant.API_EXCHANGE);
            } else
                Utils.showErrorDialog(this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        } else {
            if (Utils.isNetworkAvailable(this)) {
                new getDetail().execute(APIConstant.API_DOMESTIC_EXCHANGE);
            } else
                Utils.showErrorDialog(this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    /**
     * Besides the banner, this sets up the screen receiver, the timer, the clickable flag and the
     * home watcher, all of which onDestroy relies on, so it must run once in onCreate.
     */
    private void initADs() {
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // The overlay image is shown only when ads are not clickable; the empty click listener
        // makes it clickable, so it takes taps itself.
        if (Utils.isAdsClickable)
            imageView.setVisibility(View.INVISIBLE);
        else
            imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Only the first banner id is used; any failure while building the banner, such as an
        // empty array, is caught and printed and leaves the ad container empty.
        if (Utils.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(0));
                if (adView.getAdSize() != null || adView.getAdUnitId() != null)
                    adView.loadAd(adRequest);
                ((LinearLayout) findViewById(R.id.adView)).addView(adView);

                // Sets the shared full-screen flag while the ad is open and clears it when the ad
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

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);

        // Starts the Utils timer from the current time in milliseconds.
        Utils.setTimer(this, Calendar.getInstance().getTimeInMillis());

        // Reset to true each time this screen is created; either kind of home-key press sets it
        // back to false.
        Utils.isClickable = true;

        mHomeWatcher = new HomeWatcher(this);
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
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Takes the endpoint URL as params[0] and returns true only when the response has a body;
     * responseString is written on the background thread and read in onPostExecute after it
     * finishes.
     */
    private class getDetail extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;
        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new Dialog(TransferPointDetailActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            // Whether the user can dismiss the progress dialog is decided by the shared Utils
            // flag.
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.show();
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            final boolean isSuccess;
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                List<NameValuePair> nameValuePair = new ArrayList<>(1);
                // The only form field sent is the current user's id.
                nameValuePair.add(new BasicNameValuePair("user_id", Utils.userId));
                UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePair);
                urlEncodedFormEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(urlEncodedFormEntity);

                DataLoader dataLoader = new DataLoader();
                // The request is performed by DataLoader with the same URL and form pairs.
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0], nameValuePair);

                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    isSuccess = true;
                } else
                    isSuccess = false;
            } catch (Exception ex) {
                // Any exception, network errors included, is reported as false, which leads to the
                // internet error dialog.
                return false;
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // If the activity was destroyed while the request ran, it returns before touching the
            // dialog or any view.
            if (isDestroyed()) {
                return;
            }

            progressDialog.dismiss();

            if (result) {
                parseJSONResponse(responseString);
            } else {
                Utils.showErrorDialog(TransferPointDetailActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

    /**
     * Reads the same response twice: once as a JSONObject for the balance, then through Gson into
     * TransferPointItem for the list. For example,
     * {"balance":"120.50","status":"success","content":[...]} with a non-empty content sets the
     * balance to "120.50" and shows the list, while status "failed" or an empty content shows the
     * no-item text instead.
     */
    private void parseJSONResponse(String responseString) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            // A response without a "balance" key keeps the previous value.
            Utils.balance = jsonObject.has("balance") ? jsonObject.getString("balance") : Utils.balance;

            // Pushes the new balance to the main screen's action bar as well as this screen's
            // label.
            MainActivity.setActionBarBalance(this);

            txtBalance.setText(getString(R.string.rupee_symbol) + " " + Utils.balance);


            Gson gson = new Gson();
            transferPointItem = gson.fromJson(responseString, TransferPointItem.class);
            // Checks run left to right; a missing content array or status throws, and the catch
            // below handles it like any other parse failure.
            if (transferPointItem != null && transferPointItem.content.size() > 0 && transferPointItem.status.equals("success")) {
                setAdapter();
                txtNoItemFound.setVisibility(View.GONE);
            } else
                txtNoItemFound.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            // Any parse failure shows both the no-item text and the exception dialog.
            txtNoItemFound.setVisibility(View.VISIBLE);
            ex.printStackTrace();
            Utils.showErrorDialog(this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    private void setAdapter() {
        // The adapter keeps a reference to the parsed list, so a new load needs a new adapter,
        // which setAdapter creates each time.
        TransferPointAdapter transferPointAdapter = new TransferPointAdapter(transferPointItem.content);
        listView.setAdapter(transferPointAdapter);
    }

    /**
     * Binds each TransferPointItem.Content to a row showing its name and rate, and opens the
     * transfer screen when a row is tapped.
     */
    private class TransferPointAdapter extends BaseAdapter {
        private ArrayList<TransferPointItem.Content> dataArrayList;

        TransferPointAdapter(ArrayList<TransferPointItem.Content> dataArrayList) {
            this.dataArrayList = dataArrayList;
        }

        @Override
        public int getCount() {
            return dataArrayList.size();
        }

        @Override
        public Object getItem(int i) {
            return dataArrayList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its id.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Inflates a row and caches its views in a ViewHolder only for a new view; recycled
            // views reuse the holder stored in their tag.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_item_transfer_point, viewGroup, false);

                viewHolder = new ViewHolder();

                viewHolder.linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout);

                viewHolder.txtName = (TextView) view.findViewById(R.id.txtName);
                viewHolder.txtName.setTypeface(Utils.font, Typeface.BOLD);
                viewHolder.txtRate = (TextView) view.findViewById(R.id.txtRate);
                viewHolder.txtRate.setTypeface(Utils.font, Typeface.BOLD);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }


            // Known payment services are shown with their brand colours
            String name = dataArrayList.get(position).name;
            // Matching is a lower-cased substring test, checked in order, so the first match wins;
            // unmatched names pass through Html.fromHtml unchanged, and the extras below still
            // carry the server's raw name.
            if (dataArrayList.get(position).name.toLowerCase().contains("paytm")) {
                name = "<font color='#052C72'>" + "Pay</font>" + "<font color='#01BAF2'>" + "tm</font>";
            } else if (dataArrayList.get(position).name.toLowerCase().contains("bitcoin")) {
                name = "<font color='#F8A84E'>" + "\u0e3f</font>" + "<font color='#374345'>" + "bitcoin</font>";
            } else if (dataArrayList.get(position).name.toLowerCase().contains("netteller")) {
                name = "<font color='#83BA3B'>" + "Neteller</font>";
            } else if (dataArrayList.get(position).name.toLowerCase().contains("paypal")) {
                name = "<font color='#003087'>" + "Pay</font>" + "<font color='#32B5ED'>" + "Pal</font>";
            } else if (dataArrayList.get(position).name.toLowerCase().contains("skrill")) {
                name = "<font color='#862165'>" + "Skrill</font>";
            } else if (dataArrayList.get(position).name.toLowerCase().contains("perfectmoney")) {
                name = "<font color='#D13040'>" + "Perfect </font>" + "<font color='#D13040'>" + "Money</font>";
            }

            viewHolder.txtName.setText(Html.fromHtml(name));
            // For example, rate "1", currency "USD" and point "70" display as "1 USD = 70"
            // followed by the shared income type.
            viewHolder.txtRate.setText(dataArrayList.get(position).rate + " " + dataArrayList.get(position).currency + " = " +
                    dataArrayList.get(position).point + " " + Utils.incomeType);

            // The listener is set again on every bind so it refers to the current position even
            // when the view is recycled.
            viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // KYC is checked before review, and the transfer screen opens only when both
                    // flags are true; otherwise the user is sent to the matching upload screen.
                    if (!Utils.kycStatus) {
                        Toast.makeText(TransferPointDetailActivity.this, "You have not upload your KYC. Please upload documents", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(TransferPointDetailActivity.this, UploadKYC.class);
                        startActivity(intent);
                    } else if (!Utils.reviewStatus) {
                        Toast.makeText(TransferPointDetailActivity.this, "You have not upload your Screenshot. Please upload Screenshot", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(TransferPointDetailActivity.this, UploadScreenshot.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(TransferPointDetailActivity.this, TransferPointActivity.class);
                        intent.putExtra("isTransferRequest", true);

                        // The mode is passed as the string "1" or "0", not as a boolean.
                        if (isInternational)
                            intent.putExtra("isInternational", "1");
                        else
                            intent.putExtra("isInternational", "0");

                        intent.putExtra("name", dataArrayList.get(position).name);
                        intent.putExtra("rate", dataArrayList.get(position).rate);
                        intent.putExtra("point", dataArrayList.get(position).point);
                        intent.putExtra("charge", dataArrayList.get(position).charge);
                        intent.putExtra("charge_type", dataArrayList.get(position).charge_type);
                        intent.putExtra("currency", dataArrayList.get(position).currency);
                        intent.putExtra("min_point", dataArrayList.get(position).min_point);
                        intent.putExtra("max_point", dataArrayList.get(position).max_point);
                        intent.putExtra("app_icon", dataArrayList.get(position).app_icon);
                        intent.putExtra("app_link", dataArrayList.get(position).app_link);
                        // Request code 100; onActivityResult ignores the code and result and only
                        // refreshes the balance label.
                        startActivityForResult(intent, 100);
                    }
                }
            });

            return view;
        }
    }

    /**
     * Holds one row's views so getView avoids repeated findViewById calls on recycled rows.
     */
    private class ViewHolder {
        private LinearLayout linearLayout;
        private TextView txtName, txtRate;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Shows whatever Utils.balance holds on return; any exception is printed and the label
            // left as it was.
            txtBalance.setText(getString(R.string.rupee_symbol) + " " + Utils.balance);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
