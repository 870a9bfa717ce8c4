/*
 * Shows the user's transfer history in a pull-to-refresh list. onCreateView sets up a banner ad
 * and the screen and home-key watchers. It then calls getHistory for the international or domestic
 * endpoint, chosen by TransferPointActivity.isInternational. getHistory posts the user id and name
 * with Volley behind a progress dialog and hands the reply to parseJSONResponse. That method
 * updates the shared balance, parses the reply with Gson and installs a HistoryAdapter, which
 * builds each row's HTML text and can give a row a tap target that passes it to openWhatsApp. The
 * receiver and watcher started in onCreateView are released in onDestroyView.
 */
package com.gardaza.international_transfer;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import com.google.gson.Gson;
import com.gardaza.APIConstant;
import com.gardaza.HomeWatcher;
import com.gardaza.R;
import com.gardaza.ScreenReceiver;
import com.gardaza.Utils;
import com.gardaza.menu.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TransferPointHistoryFragment extends Fragment {
    private ListView listView;
    private TextView txtNoItemFound;
    /**
     * Screen on/off receiver, registered in onCreateView and unregistered in onDestroyView, so
     * those two calls must stay paired.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    private HomeWatcher mHomeWatcher;
    /**
     * Set from the latest parsed reply and read by every row in getView to show or hide the share
     * area.
     */
    private boolean isWhatsApp = false;
    /**
     * Replaced by each reply that parseJSONResponse parses; the initial instance only stands until
     * the first reply arrives.
     */
    private TransferPointHistoryItem transferPointHistoryItem = new TransferPointHistoryItem();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_transfer_point_history, container, false);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);

        // The tappable image is hidden while Utils.isAdsClickable is set and shown otherwise.
        if(Utils.isAdsClickable){
            imageView.setVisibility(View.INVISIBLE);
        }else{
            imageView.setVisibility(View.VISIBLE);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // A banner is added only when ad ids are loaded. The unit id is the entry at index 3 of
        // Utils.bannerIds. Any exception, including a failed lookup, is logged and leaves the page
        // without a banner.
        if(Utils.bannerIds != null) {
            try{
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                AdView adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(3));

                // Loads when either the size or the unit id is set; both are assigned just above.
                if(adView.getAdSize() != null || adView.getAdUnitId() != null){
                    adView.loadAd(adRequest);
                }
                LinearLayout layoutAdView = (LinearLayout)rootView.findViewById(R.id.adView);
                layoutAdView.addView(adView);

                // Keeps Utils.isClickedOnFullScreen true from the moment the banner's ad opens
                // until it closes.
                adView.setAdListener(new AdListener(){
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
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        // Listens for screen on and off. The matching unregisterReceiver in onDestroyView stops
        // these broadcasts once the view is gone.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(mReceiver, filter);
        // Starts the shared timer from the current time and marks the app clickable; the home-key
        // listener below clears that flag again.
        Utils.setTimer(getActivity(), Calendar.getInstance().getTimeInMillis());
        Utils.isClickable = true;

        mHomeWatcher = new HomeWatcher(getActivity());
        mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                // Both a short and a long home press clear the clickable flag set above.
                Utils.isClickable = false;
            }

            @Override
            public void onHomeLongPressed() {
                Utils.isClickable = false;
            }
        });
        mHomeWatcher.startWatch();

        // Hidden until a reply is parsed. parseJSONResponse shows it when the reply has no rows,
        // is not a success or fails to parse.
        txtNoItemFound = (TextView) rootView.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);
        txtNoItemFound.setVisibility(View.GONE);
        txtNoItemFound.setText("No History Found");

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // Setup refresh listener which triggers new data loading
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once, so the progress dialog in getHistory is the only
                // loading indicator. The endpoint is picked from
                // TransferPointActivity.isInternational on each refresh, so it follows that flag's
                // current value.
                swipeRefreshLayout.setRefreshing(false);
                if(TransferPointActivity.isInternational) {
                    if (Utils.isNetworkAvailable(getActivity())) {
                        getHistory(APIConstant.API_TRANSFER_HISTORY);
                    } else {
                        Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                    }
                }else{
                    if (Utils.isNetworkAvailable(getActivity())) {
                        getHistory(APIConstant.API_DOMESTIC_TRANSFER_HISTORY);
                    } else {
                        Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                    }
                }
            }
        });

        listView = (ListView) rootView.findViewById(R.id.listView);

        // The initial load makes the same choice as a refresh: international history when the flag
        // is set, domestic otherwise. With no network it shows an error dialog instead of sending
        // a request.
        if(TransferPointActivity.isInternational) {

            if (Utils.isNetworkAvailable(getActivity())) {
                getHistory(APIConstant.API_TRANSFER_HISTORY);
            } else {
                Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }else{
            if (Utils.isNetworkAvailable(getActivity())) {
                getHistory(APIConstant.API_DOMESTIC_TRANSFER_HISTORY);
            } else {
                Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration and watch started in onCreateView. Both run on every view
        // teardown, so each new view registers again.
        getActivity().unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }

    /**
     * Turns a history reply into the list. The balance is taken from the reply only when it has a
     * balance key; otherwise the old value stays, and both action bars are refreshed either way.
     * The list is replaced only when Gson yields an item whose status is exactly "success" and
     * whose content is present. An empty content list shows the no-history text. Any exception,
     * such as malformed JSON, shows that text and an error dialog, and the previous adapter stays
     * in place.
     */
    private void parseJSONResponse(String jsonResp){
        try {
            JSONObject responseObj = new JSONObject(jsonResp);
            Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;

            MainActivity.setActionBarBalance(getActivity());
            TransferPointActivity.setActionBarBalance(getActivity());

            Gson gson = new Gson();
            // Gson fills isWhatsApp with its "" default when the key is absent, so the check below reads
            // that as false.
            transferPointHistoryItem = gson.fromJson(jsonResp, TransferPointHistoryItem.class);

            if(transferPointHistoryItem != null && transferPointHistoryItem.content != null && transferPointHistoryItem.status.equals("success")) {
                HistoryAdapter historyAdapter = new HistoryAdapter(transferPointHistoryItem.content);
                listView.setAdapter(historyAdapter);

                // This is set after setAdapter, but rows are built on a later layout pass on this
                // same thread, so they see this value. Only the text "1" enables the share area.
                isWhatsApp = transferPointHistoryItem.isWhatsApp.equals("1");

                if(transferPointHistoryItem.content.size() > 0) {
                    txtNoItemFound.setVisibility(View.GONE);
                }else{
                    txtNoItemFound.setVisibility(View.VISIBLE);
                }

            }else{
                txtNoItemFound.setVisibility(View.VISIBLE);
            }

        }catch(Exception e){
            txtNoItemFound.setVisibility(View.VISIBLE);
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Shows a full-screen progress dialog, then posts a form-encoded request to apiPath with
     * Volley. Both callbacks return at once if the fragment is no longer attached, because
     * getActivity would then give no activity. Otherwise they close the dialog and either parse
     * the reply or show an error dialog.
     */
    private void getHistory(final String apiPath){

        // A translucent theme with no title and a transparent window background leaves only the
        // custom progress layout visible over the page.
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Whether back can dismiss the dialog comes from the shared Utils.isDialogCancelable.
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if(progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();

        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!isAdded()) {
                            return;
                        }
                        progressDialog.dismiss();
                        parseJSONResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                progressDialog.dismiss();
                Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to history url
                Map<String, String> params = new HashMap<>();
                // The body carries the user id and the name kept by TransferPointActivity.
                params.put("user_id", Utils.userId);
                params.put("name", TransferPointActivity.name);
                return params;
            }

            // Declares the body as URL-encoded form fields in UTF-8, which matches how Volley
            // encodes the map returned by getParams.
            @Override
            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // The initial timeout argument is 0 ms, with Volley's default retry count and backoff
        // multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        RequestQueue queue = Utils.getRequestQueue(getActivity());
        queue.add(strReq);
    }

    /**
     * Adapter over the content list of one reply. It keeps the list it was given and reads the
     * fragment's isWhatsApp for each row.
     */
    private class HistoryAdapter extends BaseAdapter{

        private ArrayList<TransferPointHistoryItem.Content> dataArrayList;
        HistoryAdapter(ArrayList<TransferPointHistoryItem.Content> dataArrayList){
            this.dataArrayList = dataArrayList;
        }

        @Override
        public int getCount() {
            // Content is non-null here, because parseJSONResponse builds an adapter only when
            // content is present.
            return dataArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are not stable across replies.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;

            if(convertView == null){
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_transfer_point_history, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.layoutWhatsApp = (LinearLayout) convertView.findViewById(R.id.layoutWhatsApp);

                viewHolder.txtNumberMessage = (TextView) convertView.findViewById(R.id.txtNumberMessage);
                viewHolder.txtNumberMessage.setTypeface(Utils.font, Typeface.BOLD);

                viewHolder.txtHeader = (TextView) convertView.findViewById(R.id.txtHeader);
                viewHolder.txtHeader.setTypeface(Utils.font, Typeface.BOLD);

                viewHolder.txtChargeAmount = (TextView) convertView.findViewById(R.id.txtChargeAmount);
                viewHolder.txtChargeAmount.setTypeface(Utils.font, Typeface.BOLD);

                viewHolder.txtAmount = (TextView) convertView.findViewById(R.id.txtAmount);
                viewHolder.txtAmount.setTypeface(Utils.font, Typeface.BOLD);

                viewHolder.txtStatus = (TextView) convertView.findViewById(R.id.txtStatus);
                viewHolder.txtStatus.setTypeface(Utils.font, Typeface.BOLD);

                viewHolder.txtCharge = (TextView) convertView.findViewById(R.id.txtCharge);
                viewHolder.txtCharge.setTypeface(Utils.font, Typeface.BOLD);

                viewHolder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
                viewHolder.txtDate.setTypeface(Utils.font, Typeface.BOLD);

                viewHolder.txtFinalAmount = (TextView) convertView.findViewById(R.id.txtFinalAmount);
                viewHolder.txtFinalAmount.setTypeface(Utils.font, Typeface.BOLD);

                viewHolder.txtTransactionID = (TextView) convertView.findViewById(R.id.txtTransactionID);
                viewHolder.txtTransactionID.setTypeface(Utils.font, Typeface.BOLD);

                viewHolder.imageViewWhatsApp = (ImageView) convertView.findViewById(R.id.imageViewWhatsApp);
                // The share icon is a square one eighth of the screen width. With a 1080-pixel
                // width that gives 135 by 135 pixels, and integer division drops any remainder.
                viewHolder.imageViewWhatsApp.getLayoutParams().width = (Utils.screenWidth / 8);
                viewHolder.imageViewWhatsApp.getLayoutParams().height = (Utils.screenWidth / 8);

                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder)convertView.getTag();
            }

            if(isWhatsApp){
                viewHolder.layoutWhatsApp.setVisibility(View.VISIBLE);
            }else{
                viewHolder.layoutWhatsApp.setVisibility(View.GONE);
            }

            // The wallet name is shown as plain text unless its lowercased form contains one of
            // the keywords below. In that case a fixed styled label replaces it, and the first
            // matching keyword wins.
            String name = "<font color='#000000'>" + dataArrayList.get(position).name + "</font>";
            if(dataArrayList.get(position).name.toLowerCase().contains("paytm")){
                name = "<font color='#052C72'>Pay</font><font color='#01BAF2'>tm</font>";
            }else if(dataArrayList.get(position).name.toLowerCase().contains("bitcoin")){
                name = "<font color='#F8A84E'>฿</font><font color='#374345'>bitcoin</font>";
            }else if(dataArrayList.get(position).name.toLowerCase().contains("netteller")){
                name = "<font color='#83BA3B'>Neteller</font>";
            }else if(dataArrayList.get(position).name.toLowerCase().contains("paypal")){
                name = "<font color='#003087'>Pay</font><font color='#32B5ED'>Pal</font>";
            }else if(dataArrayList.get(position).name.toLowerCase().contains("skrill")){
                name = "<font color='#862165'>Skrill</font>";
            }else if(dataArrayList.get(position).name.toLowerCase().contains("perfectmoney")){
                name = "<font color='#D13040'>Perfect </font><font color='#D13040'>Money</font>";
            }

            // Hidden before the status check because a recycled row may still show it. Only
            // success and approved statuses show it again.
            viewHolder.txtFinalAmount.setVisibility(View.GONE);
            String status = "";
            String message = "";
            // The lowercased status is tested by substring in this order, and the first match
            // wins. For example, "Rejected" becomes "rejected", which contains "reject", so it
            // gets the red label and the reason. A status that matches none leaves both status and
            // message empty, so that row shows blank text.
            if(dataArrayList.get(position).status.toLowerCase().contains("success")){
                status = "Your Transaction is <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorGreen) +"'>Successful</font>";

                // The message text is the same for every status; only the status label and its
                // colour change.
                message = "Your Request for transfer <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'> " + dataArrayList.get(position).point
                        + "</font> " + Utils.incomeType + " to<br>"
                        + name + " with account number <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorBlack) +"'> " + dataArrayList.get(position).account_id + "</font>";

                viewHolder.txtFinalAmount.setVisibility(View.VISIBLE);

            }else if(dataArrayList.get(position).status.toLowerCase().contains("pending")) {
                status = "Your Transaction is <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorYellow) +"'>Pending</font>";

                message = "Your Request for transfer <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'> " + dataArrayList.get(position).point
                        + "</font> " + Utils.incomeType + " to<br>"
                        + name + " with account number <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorBlack) +"'> " + dataArrayList.get(position).account_id + "</font>";

            }else if(dataArrayList.get(position).status.toLowerCase().contains("approved")) {
                status = "Your Transaction is <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorGreen) +"'>Approved</font>";

                message = "Your Request for transfer <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'> " + dataArrayList.get(position).point
                        + "</font> " + Utils.incomeType + " to<br>"
                        + name + " with account number <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorBlack) +"'> " + dataArrayList.get(position).account_id + "</font>";

                viewHolder.txtFinalAmount.setVisibility(View.VISIBLE);

            }else if(dataArrayList.get(position).status.toLowerCase().contains("inprogress")) {
                status = "Your Transaction is <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorYellow) +"'>inProgress</font>";

                message = "Your Request for transfer <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'> " + dataArrayList.get(position).point
                        + "</font> " + Utils.incomeType + " to<br>"
                        + name + " with account number <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorBlack) +"'> " + dataArrayList.get(position).account_id + "</font>";

            }else if(dataArrayList.get(position).status.toLowerCase().contains("reject")) {
                // Only rejected rows add the server's reason text after a line break.
                status = "Your Transaction is <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorRed) +"'>Rejected</font><br> Reject Reason: " + dataArrayList.get(position).reason;

                message = "Your Request for transfer <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'> " + dataArrayList.get(position).point
                        + "</font> " + Utils.incomeType + " to<br>"
                        + name + " with account number <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorBlack) +"'> " + dataArrayList.get(position).account_id + "</font>";

            }else if(dataArrayList.get(position).status.toLowerCase().contains("fail")) {
                status = "Your Transaction is <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorRed) +"'>Failed</font>";

                message = "Your Request for transfer <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'> " + dataArrayList.get(position).point
                        + "</font> " + Utils.incomeType + " to<br>"
                        + name + " with account number <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorBlack) +"'> " + dataArrayList.get(position).account_id + "</font>";
            }

            viewHolder.txtStatus.setText(Utils.fromHtml(status));

            viewHolder.txtHeader.setText(Utils.fromHtml(message));

            // Only the exact value "percentage" gets a percent sign; any other charge type is
            // shown as a fixed amount in rupees.
            if(dataArrayList.get(position).charge_type.equals("percentage")) {
                String charges = "Transaction Charges are <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorBlack) +"'>" + dataArrayList.get(position).charge + "%</font>";
                viewHolder.txtCharge.setText(Utils.fromHtml(charges));

            }else{
                String charges = "Transaction Charges are <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorBlack) +"'>" + dataArrayList.get(position).charge + "</font> Rupees";
                viewHolder.txtCharge.setText(Utils.fromHtml(charges));
            }

            String amount = "Amount <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorBlack) +"'>" + dataArrayList.get(position).amount + "</font>";
            viewHolder.txtAmount.setText(Utils.fromHtml(amount));

            String chargeAmount = "Charge Amount <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorBlack) +"'>" + dataArrayList.get(position).charge_amount + "</font>";
            viewHolder.txtChargeAmount.setText(Utils.fromHtml(chargeAmount));

            String transactionID = "Transaction ID <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorBlack) +"'>" + dataArrayList.get(position).transaction_id + "</font>";
            viewHolder.txtTransactionID.setText(Utils.fromHtml(transactionID));

            String date = "Transaction Date <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorBlack) +"'>" + dataArrayList.get(position).request_date + "</font>";
            viewHolder.txtDate.setText(Utils.fromHtml(date));

            // Built for every row but visible only when the reset above was undone.
            String finalAmount = "Final Amount is <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorBlack) +"'>" + dataArrayList.get(position).final_amount
                    + "</font> (Active Member <font color='"+ ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + dataArrayList.get(position).active_percentage + "%</font>)";
            viewHolder.txtFinalAmount.setText(Utils.fromHtml(finalAmount));

            viewHolder.txtNumberMessage.setText("Send Message to WhatsApp-->>");
            // The listener is set again on every bind, so a recycled row shares the item at its
            // current position.
            viewHolder.layoutWhatsApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWhatsApp(dataArrayList.get(position));
                }
            });

            return convertView;
        }
    }

    /**
     * Shares a plain-text summary of one row. If the messaging app's package is found, it sends an
     * ACTION_SEND intent limited to that package and wrapped in a chooser. The text lists the app
     * name, transaction id, amount, the account id labelled as a mobile number, and the wallet
     * name. A missing package, or any exception while starting the activity, shows an error dialog
     * instead.
     */
    private void openWhatsApp(TransferPointHistoryItem.Content content){
        boolean isWhatsappInstalled = whatsAppInstalledOrNot("com.whatsapp");

        if(isWhatsappInstalled) {
            try {
                Intent waIntent = new Intent(Intent.ACTION_SEND);
                waIntent.setType("text/plain");
                String strMessage = "Application: " + getString(R.string.app_name) + "\nTransactionId: " +  content.transaction_id + "\nAmount: " + content.amount + "\nMobileNo: " + content.account_id + "\nWallet: " + content.name;
                waIntent.setPackage("com.whatsapp");
                waIntent.putExtra(Intent.EXTRA_TEXT, strMessage);
                startActivity(Intent.createChooser(waIntent, "Share with"));

            } catch (Exception ex) {
                ex.printStackTrace();
                Utils.showErrorDialog(getActivity(), "Error", "You might not save the number. Please save the PayTm number");
            }
        }else{
            Utils.showErrorDialog(getActivity(), "Not Found", "WhatsApp Not Found In your Phone");
        }
    }

    /**
     * Treats the argument as a package name. getPackageInfo succeeds only for an installed package
     * and throws NameNotFoundException otherwise, which becomes false.
     */
    private boolean whatsAppInstalledOrNot(String uri) {
        PackageManager packageManager = getActivity().getPackageManager();
        boolean app_installed = false;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Holds one row's views and is stored as the row's tag, so findViewById runs only when a row
     * is first inflated.
     */
    private class ViewHolder{
        private TextView txtHeader, txtCharge, txtAmount, txtStatus, txtDate, txtTransactionID, txtChargeAmount, txtFinalAmount, txtNumberMessage;
        private LinearLayout layoutWhatsApp;
        private ImageView imageViewWhatsApp;
    }
}
