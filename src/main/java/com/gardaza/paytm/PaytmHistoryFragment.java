/*
 * Shows the user's transfer-request history in a list. It is fetched by a POST to
 * APIConstant.API_PAYTM_HISTORY when the view is created and again on each swipe-to-refresh.
 * getPaytmHistory shows a progress dialog and queues the request, and its success callback hands
 * the body to parseJSONResponse. That method updates Utils.balance and both action bars, decodes
 * the body into the paytmItem field and binds a PaytmAdapter, whose rows read the isWhatsApp flag
 * set during parsing to decide whether to offer a share button that calls openWhatsApp. A screen
 * on/off receiver and a HomeWatcher are started in onCreateView and must be released in
 * onDestroyView.
 */
package com.gardaza.paytm;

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
import com.android.volley.RetryPolicy;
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

public class PaytmHistoryFragment extends Fragment {

    private ListView listView;
    /**
     * Starts as an empty PaytmItem and is replaced by each parsed response, including ones that
     * turn out to have no items.
     */
    private PaytmItem paytmItem = new PaytmItem();
    private TextView txtNoItemFound;
    /**
     * Registered for screen on/off broadcasts in onCreateView and unregistered in onDestroyView;
     * the two calls must stay paired, since unregistering a receiver that was never registered
     * throws IllegalArgumentException.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    private HomeWatcher mHomeWatcher;
    /**
     * Set from the response's isWhatsApp field, where "1" means true, and read by every getView
     * call, so it shows or hides the share row for all items at once, not per item.
     */
    private boolean isWhatsApp = false;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_paytm_history, container, false);

        ImageView imageView = rootView.findViewById(R.id.imageView);

        // The image is hidden with INVISIBLE, which keeps its space in the layout, when
        // Utils.isAdsClickable is true, and shown otherwise.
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

        // The banner uses the unit id at index 1 of Utils.bannerIds; any failure while building,
        // loading or attaching it is printed and the fragment carries on without an ad.
        if (Utils.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(1));
                if ((adView.getAdSize() != null) || (adView.getAdUnitId() != null)) {
                    adView.loadAd(adRequest);
                }
                LinearLayout linearLayout_adView = rootView.findViewById(R.id.adView);
                linearLayout_adView.addView(adView);
                // Utils.isClickedOnFullScreen is true only between the ad's open and close
                // callbacks.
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

        // Listens for both screen-on and screen-off; this registration is undone in onDestroyView,
        // once per view lifetime.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(mReceiver, filter);
        // Passes the current time in milliseconds to Utils.setTimer and sets Utils.isClickable to
        // true; a press or long press of Home sets it back to false.
        Utils.setTimer(getActivity(), Calendar.getInstance().getTimeInMillis());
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
        // startWatch here is matched by stopWatch in onDestroyView.
        mHomeWatcher.startWatch();

        txtNoItemFound = (TextView) rootView.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);
        // Stays hidden until parseJSONResponse finds no items or fails.
        txtNoItemFound.setVisibility(View.GONE);


        listView = (ListView) rootView.findViewById(R.id.listView);

        final SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        // The swipe spinner is switched off at once, both here and on each refresh; progress is
        // shown by the dialog in getPaytmHistory instead.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(false);

                // Each refresh rechecks connectivity; with no network only an error dialog appears
                // and the list on screen is left unchanged.
                if (Utils.isNetworkAvailable(getActivity())) {
                    getPaytmHistory(APIConstant.API_PAYTM_HISTORY);
                } else {
                    Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
        });

        // The first load uses the same connectivity check as a refresh.
        if (Utils.isNetworkAvailable(getActivity())) {
            getPaytmHistory(APIConstant.API_PAYTM_HISTORY);
        } else {
            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the registerReceiver call in onCreateView, so a rebuilt view registers the
        // receiver again without it being registered twice.
        getActivity().unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }

    /**
     * Builds a new adapter over paytmItem.content on each call, so the list shows the latest
     * parsed response.
     */
    private void setAdapter() {
        PaytmAdapter paytmAdapter = new PaytmAdapter(paytmItem.content);
        listView.setAdapter(paytmAdapter);
    }

    /**
     * Parses the body twice: first with JSONObject, only to take "balance" when "status" is
     * "success", then with Gson into PaytmItem for the list. Example:
     * {"status":"success","balance":"50","isWhatsApp":"1","content":[...]} sets Utils.balance to
     * "50", turns isWhatsApp on and shows the rows. With "content":[], the no-item text is shown
     * and setAdapter is not called, so the list keeps whatever adapter it had before.
     */
    private void parseJSONResponse(String jsonResp) {
        try {

            JSONObject responseObj = new JSONObject(jsonResp);
            if (responseObj.has("status")) {
                if (responseObj.getString("status").equals("success")) {

                    // Keeps the old balance when the key is absent; both action bars are refreshed
                    // in either case.
                    Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;
                    MainActivity.setActionBarBalance(getActivity());
                    PaytmActivity.setActionBarBalance(getActivity());
                }
            }

            Gson gson = new Gson();
            // PaytmItem has a no-argument constructor, so fields missing from the JSON keep their
            // initial values; an absent content key gives an empty list rather than null.
            paytmItem = gson.fromJson(jsonResp, PaytmItem.class);
            if (paytmItem != null && paytmItem.content.size() > 0) {
                // Items are shown only when the list is non-empty and status equals "success"
                // exactly, with case mattering.
                if (paytmItem.status.equals("success")) {
                    isWhatsApp = paytmItem.isWhatsApp.equals("1");
                    setAdapter();
                    txtNoItemFound.setVisibility(View.GONE);
                } else {
                    txtNoItemFound.setVisibility(View.VISIBLE);
                }
            } else {
                txtNoItemFound.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            txtNoItemFound.setVisibility(View.VISIBLE);
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Returns true when PackageManager knows the given package name; getPackageInfo throws
     * NameNotFoundException when it does not, and that maps to false.
     */
    private boolean whatsAppInstalledOrNot(String uri) {
        PackageManager packageManager = getActivity().getPackageManager();
        boolean app_installed;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Shares one transaction as plain text of the form "Application: <app name>\nTransactionId:
     * <id>\nAmount: <amount>\nMobileNo: <account_id>". setPackage limits the chooser to the
     * com.whatsapp package, and the installed check runs first.
     */
    private void openWhatsApp(PaytmItem.Content content) {
        boolean isWhatsappInstalled = whatsAppInstalledOrNot("com.whatsapp");
        if (isWhatsappInstalled) {
            try {
                Intent waIntent = new Intent(Intent.ACTION_SEND);
                waIntent.setType("text/plain");
                String strMessage = "Application: " + getString(R.string.app_name) + "\nTransactionId: " + content.transaction_id + "\nAmount: " + content.amount + "\nMobileNo: " + content.account_id;
                waIntent.setPackage("com.whatsapp");
                waIntent.putExtra(Intent.EXTRA_TEXT, strMessage);
                startActivity(Intent.createChooser(waIntent, "Share with"));
            } catch (Exception ex) {
                // A failure to start the share is shown in an error dialog instead of propagating.
                ex.printStackTrace();
                Utils.showErrorDialog(getActivity(), "Error", "You might not save the number. Please save the PayTm number");
            }
        } else {
            // When the package is absent, the user gets only a "Not Found" dialog.
            Utils.showErrorDialog(getActivity(), "Not Found", "WhatsApp Not Found In your Phone");
        }
    }

    /**
     * Shows a full-screen translucent progress dialog, then queues a form-encoded POST whose only
     * field is user_id = Utils.userId. Both callbacks return early when the fragment is no longer
     * added, because getActivity and the views may be gone by then. Otherwise they dismiss the
     * dialog before parsing the body or showing the error dialog.
     */
    private void getPaytmHistory(String apiPath) {
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Whether the back key can cancel the dialog follows Utils.isDialogCancelable.
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();

        // The text view can only be found after setContentView has given the dialog its layout.
        TextView txtPleaseWait = progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>() {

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
                // The request body is built from this map and form-encoded, which matches the
                // content type returned by getBodyContentType below.
                Map<String, String> param = new HashMap<>();
                param.put("user_id", Utils.userId);
                return param;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Passes 0 as the initial timeout to DefaultRetryPolicy, along with Volley's default retry
        // count and backoff multiplier.
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        // Uses the queue returned by Utils.getRequestQueue for the activity.
        RequestQueue queue = Utils.getRequestQueue(getActivity());
        queue.add(strReq);
    }

    /**
     * Adapter over a list of Content records. It holds the list by reference, so it shows
     * paytmItem.content as it was when setAdapter ran, until setAdapter is called again.
     */
    private class PaytmAdapter extends BaseAdapter {

        private ArrayList<PaytmItem.Content> dataArrayList;

        PaytmAdapter(ArrayList<PaytmItem.Content> dataArrayList) {
            this.dataArrayList = dataArrayList;
        }

        @Override
        public int getCount() {
            // setAdapter runs only after content was found non-empty, so the count is at least 1
            // when an adapter is bound.
            return dataArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the row id, so ids are not stable across refreshes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_paytm_history, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.layoutWhatsApp = (LinearLayout) convertView.findViewById(R.id.layoutWhatsApp);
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
                viewHolder.txtTransactionID = (TextView) convertView.findViewById(R.id.txtTransactionID);
                viewHolder.txtTransactionID.setTypeface(Utils.font, Typeface.BOLD);
                viewHolder.txtFinalAmount = (TextView) convertView.findViewById(R.id.txtFinalAmount);
                viewHolder.txtFinalAmount.setTypeface(Utils.font, Typeface.BOLD);
                viewHolder.txtNumberMessage = (TextView) convertView.findViewById(R.id.txtNumberMessage);
                viewHolder.txtNumberMessage.setTypeface(Utils.font, Typeface.BOLD);
                viewHolder.imageViewWhatsApp = (ImageView) convertView.findViewById(R.id.imageViewWhatsApp);
                // The icon is a square one eighth of the screen width, for example 1080 / 8 = 135
                // px, using integer division.
                viewHolder.imageViewWhatsApp.getLayoutParams().width = Utils.screenWidth / 8;
                viewHolder.imageViewWhatsApp.getLayoutParams().height = Utils.screenWidth / 8;
                viewHolder.txtType = (TextView) convertView.findViewById(R.id.txtType);
                viewHolder.txtType.setTypeface(Utils.font, Typeface.BOLD);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Both branches set the visibility because a recycled row may still carry the other
            // state.
            if (!isWhatsApp) {
                viewHolder.layoutWhatsApp.setVisibility(View.GONE);
            } else {
                viewHolder.layoutWhatsApp.setVisibility(View.VISIBLE);
            }

            // Hidden by default and shown again only for successful and approved statuses; the
            // reset stops a recycled row from showing it for other statuses.
            viewHolder.txtFinalAmount.setVisibility(View.GONE);

            String status = "";
            String message = "";

            // The status is lower-cased, tested with contains in this order, and the first match
            // wins; for example "APPROVED" becomes "approved" and takes the third branch. A status
            // that matches none of the six leaves status and message empty, so both texts are
            // cleared.
            if (dataArrayList.get(position).status.toLowerCase().contains("successful")) {
                status = "Your Transaction is <font color='" + ContextCompat.getColor(getActivity(), R.color.colorGreen) + "'>Successful</font>";
                message = "Your Request for transfer <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + " " + dataArrayList.get(position).point + "</font>" + " " + Utils.incomeType + " to<br><font color='#052C72'>Pay</font><font color='#01BAF2'>tm</font> with mobile number <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + " " + dataArrayList.get(position).account_id + "</font>";
                viewHolder.txtFinalAmount.setVisibility(View.VISIBLE);
            } else if (dataArrayList.get(position).status.toLowerCase().contains("pending")) {
                status = "Your Transaction is <font color='" + ContextCompat.getColor(getActivity(), R.color.colorYellow) + "'>Pending</font>";
                message = "Your Request for transfer <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + " " + dataArrayList.get(position).point + "</font>" + " " + Utils.incomeType + " to<br><font color='#052C72'>Pay</font><font color='#01BAF2'>tm</font> with mobile number <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + " " + dataArrayList.get(position).account_id + "</font>";
            } else if (dataArrayList.get(position).status.toLowerCase().contains("approved")) {
                status = "Your Transaction is <font color='" + ContextCompat.getColor(getActivity(), R.color.colorGreen) + "'>Approved</font>";
                message = "Your Request for transfer <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + " " + dataArrayList.get(position).point + "</font>" + " " + Utils.incomeType + " to<br><font color='#052C72'>Pay</font><font color='#01BAF2'>tm</font> with mobile number <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + " " + dataArrayList.get(position).account_id + "</font>";
                viewHolder.txtFinalAmount.setVisibility(View.VISIBLE);
            } else if (dataArrayList.get(position).status.toLowerCase().contains("inprogress")) {
                status = "Your Transaction is <font color='" + ContextCompat.getColor(getActivity(), R.color.colorYellow) + "'>inProgress</font>";
                message = "Your Request for transfer <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + " " + dataArrayList.get(position).point + "</font>" + " " + Utils.incomeType + " to<br><font color='#052C72'>Pay</font><font color='#01BAF2'>tm</font> with mobile number <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + " " + dataArrayList.get(position).account_id + "</font>";
            } else if (dataArrayList.get(position).status.toLowerCase().contains("reject")) {
                status = "Your Transaction is <font color='" + ContextCompat.getColor(getActivity(), R.color.colorRed) + "'>Rejected</font>";
                message = "Your Request for transfer <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + " " + dataArrayList.get(position).point + "</font>" + " " + Utils.incomeType + " to<br><font color='#052C72'>Pay</font><font color='#01BAF2'>tm</font> with mobile number <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + " " + dataArrayList.get(position).account_id + "</font>";
            } else if (dataArrayList.get(position).status.toLowerCase().contains("fail")) {
                status = "Your Transaction is <font color='" + ContextCompat.getColor(getActivity(), R.color.colorRed) + "'>Failed</font>";
                message = "Your Request for transfer <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + " " + dataArrayList.get(position).point + "</font>" + " " + Utils.incomeType + " to<br><font color='#052C72'>Pay</font><font color='#01BAF2'>tm</font> with mobile number <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + " " + dataArrayList.get(position).account_id + "</font>";
            }

            viewHolder.txtStatus.setText(Utils.fromHtml(status));
            viewHolder.txtHeader.setText(Utils.fromHtml(message));

            // A charge_type of "percentage" appends "%" to charge, so "2" shows as 2%; any other
            // value shows it as "2 Rupees". The comparison is case-sensitive.
            if (dataArrayList.get(position).charge_type.equals("percentage")) {
                String charges = "Transaction Charges are <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + dataArrayList.get(position).charge + "%</font>";
                viewHolder.txtCharge.setText(Utils.fromHtml(charges));
            } else {
                String charges = "Transaction Charges are <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + dataArrayList.get(position).charge + "</font> Rupees";
                viewHolder.txtCharge.setText(Utils.fromHtml(charges));
            }

            String amount = "Amount <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + dataArrayList.get(position).amount + "</font>";
            viewHolder.txtAmount.setText(Utils.fromHtml(amount));

            String chargeAmount = "Charge Amount <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + dataArrayList.get(position).charge_amount + "</font>";
            viewHolder.txtChargeAmount.setText(Utils.fromHtml(chargeAmount));

            String transactionID = "Transaction ID <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + dataArrayList.get(position).transaction_id + "</font>";
            viewHolder.txtTransactionID.setText(Utils.fromHtml(transactionID));

            String date = "Transaction Date <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + dataArrayList.get(position).request_date + "</font>";
            viewHolder.txtDate.setText(Utils.fromHtml(date));

            // Built for every row, but visible only where the status branch above turned it on.
            String finalAmount = "Final Amount is <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + dataArrayList.get(position).final_amount + "</font> (Active Member <font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'>" + dataArrayList.get(position).active_percentage + "%</font>)";
            viewHolder.txtFinalAmount.setText(Utils.fromHtml(finalAmount));

            // Shows type followed by Utils.incomeType; the share prompt text is the same for every
            // row.
            viewHolder.txtType.setText("Type: " + dataArrayList.get(position).type + " " + Utils.incomeType);
            viewHolder.txtNumberMessage.setText("Send Message to WhatsApp-->>");

            // The listener is replaced on each bind, so a recycled row's button shares the item
            // now at this position.
            viewHolder.imageViewWhatsApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openWhatsApp(dataArrayList.get(position));
                }
            });
            return convertView;
        }
    }

    /**
     * Keeps a row's views in its tag, so findViewById and the font setup run only when the row is
     * first inflated.
     */
    private class ViewHolder {
        private TextView txtHeader;
        private TextView txtChargeAmount;
        private TextView txtAmount;
        private TextView txtStatus;
        private TextView txtCharge;
        private TextView txtDate;
        private TextView txtTransactionID;
        private TextView txtFinalAmount;
        private TextView txtNumberMessage;
        private ImageView imageViewWhatsApp;
        private TextView txtType;
        private LinearLayout layoutWhatsApp;
    }
}
