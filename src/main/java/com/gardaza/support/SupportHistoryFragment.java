/*
 * Shows the signed-in user's support query history as a list, fetched from the server and
 * refreshed by swipe. Creating the view first runs initAds (banner ad, screen on/off receiver,
 * timer, home-button watch) and then starts getHistory when a network is available. getHistory
 * posts the user id off the main thread, and back on the main thread it passes the response body
 * to parseJSONResponse. parseJSONResponse decodes it into supportItem and either binds a
 * HistoryAdapter or shows the no-item text. Tapping a row opens SupportAnswerActivity with that
 * entry's fields. The list view and the no-item text are only set in onCreateView, so a parse
 * needs the view to exist.
 */
package com.gardaza.support;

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
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class SupportHistoryFragment extends Fragment {
    private ListView listView;
    private TextView txtNoItemFound;
    /**
     * Replaced by each parse. It starts as an empty item so the field is non-null before the first
     * response arrives.
     */
    private SupportItem supportItem = new SupportItem();
    /**
     * Registered in initAds and unregistered in onDestroyView. The two calls must stay paired,
     * because Android throws IllegalArgumentException when a receiver that is not registered is
     * unregistered.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    private HomeWatcher mHomeWatcher;
    private String click_status = "1";

    /**
     * Also registers the screen on/off receiver, starts the timer and sets the home-button watch,
     * so it must run once per created view; onDestroyView releases the receiver and the watch.
     */
    private void initAds(View rootView) {
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        // The image is shown only while Utils.isAdsClickable is false.
        if (Utils.isAdsClickable)
            imageView.setVisibility(View.INVISIBLE);
        else
            imageView.setVisibility(View.VISIBLE);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // A banner is built only when Utils holds banner ids, and it uses the entry at index 1.
        // Any exception here, such as a missing index, is printed and skipped, so the receiver and
        // home watch below are still set up.
        if (Utils.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(1));
                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }

                LinearLayout adViewLinearLayout = (LinearLayout) rootView.findViewById(R.id.adView);
                adViewLinearLayout.addView(adView);

                // Keeps Utils.isClickedOnFullScreen true from the moment an ad opens until it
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

        //!!!!! REGISTER BroadcastReceiver FOR SCREEN ON / OFF !!!!!
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(mReceiver, filter);
        // Passes the current time in milliseconds as the starting point for the timer in Utils.
        Utils.setTimer(getActivity(), Calendar.getInstance().getTimeInMillis());

        // Set to true on each view creation. A home press or a long press clears it.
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
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View rootView = inflater.inflate(R.layout.fragment_support_history, container, false);
        // Runs before the first fetch, so the receiver and the watch exist by the time
        // onDestroyView releases them.
        initAds(rootView);
        txtNoItemFound = (TextView) rootView.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);
        // Stays hidden until a parse finds no entries or fails.
        txtNoItemFound.setVisibility(View.GONE);
        listView = (ListView) rootView.findViewById(R.id.listView);
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once, because getHistory shows its own progress
                // dialog while loading.
                swipeRefreshLayout.setRefreshing(false);
                // Without a network no task is started, and the internet error dialog is shown
                // instead.
                if (Utils.isNetworkAvailable(getActivity()))
                    new getHistory().execute(APIConstant.API_SUPPORT_HISTORY);
                else
                    Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        });

        //FETCH DATA FROM SERVER
        if (Utils.isNetworkAvailable(getActivity()))
            new getHistory().execute(APIConstant.API_SUPPORT_HISTORY);
        else
            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration made in initAds, so a fragment whose view is created again
        // registers and unregisters once per view.
        getActivity().unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }

    /**
     * Takes the request URL as params[0] and returns true only when the response has an entity.
     * The body text is kept in responseString for onPostExecute.
     */
    private class getHistory extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;
        private String responseString = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A translucent full-window dialog with a transparent background. Whether the user can
            // cancel it is decided by Utils.isDialogCancelable.
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
            // The bounds of the old drawable are captured before the swap and then applied to the
            // replacement from Utils.getProgressDrawable, so the new spinner fills the same area.
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, getActivity()));
            progressBar.getIndeterminateDrawable().setBounds(bounds);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Starts as false and becomes true only after the body has been read.
            Boolean result = false;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);

                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
                // The only form field sent is user_id, taken from Utils.userId.
                nameValuePair.add(new BasicNameValuePair("user_id", Utils.userId));

                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePair);
                formEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(formEntity);

                DataLoader dataLoader = new DataLoader();
                // The response comes from DataLoader.secureLoadData, called with the same URL and
                // the same name-value pairs.
                HttpResponse response = dataLoader.secureLoadData(params[0], nameValuePair);

                HttpEntity entity = response.getEntity();
                // A missing entity gives false, and so does any exception (network, IO). On the
                // main thread, either case becomes the internet error dialog.
                if (entity != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                    result = true;
                } else {
                    result = false;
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
            progressDialog.dismiss();

            // Success hands the raw body to parseJSONResponse. Failure shows the internet error
            // dialog.
            if (result) {
                parseJSONResponse(responseString);
            } else {
                Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

    /**
     * Shows the list only when the decoded object is non-null, has at least one entry and has a
     * status exactly equal to "success", which is case-sensitive. For example, status "success"
     * with zero entries, or "Success" with five, shows the no-item text. A parse exception, such
     * as malformed JSON, shows the no-item text and the exception dialog.
     */
    private void parseJSONResponse(String response) {
        try {
            Gson gson = new Gson();
            supportItem = gson.fromJson(response, SupportItem.class);

            // The null check comes first, so the size and status reads never run on a null result.
            if (supportItem != null && supportItem.content.size() > 0 && supportItem.status.equals("success")) {
                setAdapter();
                txtNoItemFound.setVisibility(View.GONE);
            } else {
                txtNoItemFound.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            txtNoItemFound.setVisibility(View.VISIBLE);
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    private void setAdapter() {
        // Each successful parse builds a new adapter around supportItem.content, which replaces
        // whatever list was shown before.
        HistoryAdapter historyAdapter = new HistoryAdapter(supportItem.content);
        listView.setAdapter(historyAdapter);
    }

    /**
     * Stored in each row's tag so that recycled rows skip findViewById and setting the typeface
     * again.
     */
    private class ViewHolder {
        private LinearLayout linearLayout;
        private TextView txtQuestion, txtAnswer, txtStatus, txtDate;
    }

    private class HistoryAdapter extends BaseAdapter {
        /**
         * Holds the list it was given, not a copy of it.
         */
        private ArrayList<SupportItem.Content> dataArrayList;

        HistoryAdapter(ArrayList<SupportItem.Content> arrayList) {
            this.dataArrayList = arrayList;

        }

        @Override
        public int getCount() {
            return dataArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Only a newly inflated row looks up its views and sets their typefaces; a recycled
            // row reuses the holder stored in its tag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_support_history, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout);

                viewHolder.txtQuestion = (TextView) convertView.findViewById(R.id.txtQuestion);
                viewHolder.txtQuestion.setTypeface(Utils.font, Typeface.BOLD);

                viewHolder.txtAnswer = (TextView) convertView.findViewById(R.id.txtAnswer);
                viewHolder.txtAnswer.setTypeface(Utils.font, Typeface.NORMAL);

                viewHolder.txtStatus = (TextView) convertView.findViewById(R.id.txtStatus);
                viewHolder.txtStatus.setTypeface(Utils.font, Typeface.NORMAL);

                viewHolder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
                viewHolder.txtDate.setTypeface(Utils.font, Typeface.NORMAL);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String statusString = "";
            String dateString = "";
            // The status is compared in lower case. "pending" shows a yellow Pending label, the
            // question date only, and hides the answer. Any other value, such as "closed", counts
            // as Solved and shows both dates and the answer. Both branches set the answer's
            // visibility, because a recycled row would otherwise keep the previous row's setting.
            if (dataArrayList.get(position).status.toLowerCase().equals("pending")) {
                statusString = "Your query is <font color='" + getResources().getColor(R.color.colorYellow) + "'><b> Pending</b></font>";
                dateString = "Query Date <font color='" + getResources().getColor(R.color.colorYellow) + "'><b> " + dataArrayList.get(position).question_date + "</b></font>";
                viewHolder.txtAnswer.setVisibility(View.GONE);
            } else {
                statusString = "Your query is <font color='" + getResources().getColor(R.color.colorGreen) + "'><b> Solved</b></font>";
                dateString = "Query Date <font color='" + getResources().getColor(R.color.colorYellow) + "'><b> " + dataArrayList.get(position).question_date + "</b></font><br>Solve Date <font color='" + getResources().getColor(R.color.colorYellow) + "'><b> " + dataArrayList.get(position).answer_date + "</b></font>";
                viewHolder.txtAnswer.setVisibility(View.VISIBLE);
            }
            // Html.fromHtml turns the font and bold tags into styled text.
            viewHolder.txtStatus.setText(Html.fromHtml(statusString));
            viewHolder.txtDate.setText(Html.fromHtml(dateString));

            // The server's question text is appended after a bold "Question" label and is parsed
            // as HTML together with it; the answer below is handled the same way.
            String questionString = "<font color='" + getActivity().getResources().getColor(R.color.colorBlack) + "'><b>Question </b></font>" + dataArrayList.get(position).question;
            viewHolder.txtQuestion.setText(Html.fromHtml(questionString));

            String answerString = "<font color='" + getActivity().getResources().getColor(R.color.colorBlack) + "'><b>Answer </b></font>" + dataArrayList.get(position).answer;
            viewHolder.txtAnswer.setText(Html.fromHtml(answerString));

            // The listener is set again on every bind, so a recycled row opens the entry at its
            // current position.
            viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each of the six entry fields is passed to SupportAnswerActivity as a string
                    // extra under its own field name.
                    Intent intent = new Intent(getActivity(), SupportAnswerActivity.class);
                    intent.putExtra("question", dataArrayList.get(position).question);
                    intent.putExtra("ticket_no", dataArrayList.get(position).ticket_no);
                    intent.putExtra("answer", dataArrayList.get(position).answer);
                    intent.putExtra("status", dataArrayList.get(position).status);
                    intent.putExtra("question_date", dataArrayList.get(position).question_date);
                    intent.putExtra("answer_date", dataArrayList.get(position).answer_date);
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }
}
