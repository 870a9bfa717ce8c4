/*
 * Fetches question-and-answer entries from a server and shows them in a list where one answer at a
 * time can be expanded. When the view is created, initAds sets up a banner ad, a screen on/off
 * receiver, a timer and a home-button watcher, and onDestroyView undoes the receiver and the
 * watcher. onCreateView then starts the getFAQData task, which posts the user id off the UI thread
 * and hands the response body to parseJSONResponse. parseJSONResponse parses it with Gson and
 * either fills the list through FAQAdapter or shows the "no item" text. Swipe-to-refresh reruns
 * the same task.
 */
package com.gardaza.faq;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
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

public class FAQFragment extends Fragment {

    private ListView faqListView;
    private TextView txtNoItemFound;
    /**
     * Holds the most recently parsed response; each completed fetch replaces it.
     */
    private FAQItem faqItem;
    /**
     * The same instance is registered in initAds and unregistered in onDestroyView, so both calls
     * must keep using this field.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    /**
     * Created in initAds and stopped in onDestroyView; onDestroyView relies on initAds having run
     * first.
     */
    private HomeWatcher mHomeWatcher;

    public FAQFragment() {

    }

    /**
     * Builds a dialog from the shared dialog layout with the app font. Because it is not
     * cancelable, the back key and outside taps are ignored, and tapping the Okay text is the only
     * way this method gives to close it.
     */
    public static void showAnswer(Context mContext, String title, String message) {
        final Dialog dialog = new Dialog(mContext, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);
        dialog.setCancelable(false);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        txtMessage.setText(message);

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText(title);

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Utils.font, Typeface.BOLD);
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Does more than ads: it also registers the screen receiver, starts the timer and starts the
     * home watcher. These are side effects that onDestroyView expects to reverse.
     */
    private void initAds(View rootView) {
        ImageView imageView = (ImageView) (rootView.findViewById(R.id.imageView));
        // The overlay image is hidden when ads are clickable. Its empty click listener makes the
        // image clickable, so taps on it are consumed instead of reaching views behind it.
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

        // The floating button is hidden and given a no-op listener.
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // With no banner ids, no ad is built. The first entry is used as the unit id. The catch
        // covers only the ad block, so a failure here is printed and the receiver and watcher
        // setup below still runs.
        if (Utils.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(0));

                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }

                LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.adView);
                layout.addView(adView);

                // Keeps Utils.isClickedOnFullScreen true only while the ad's opened view is
                // showing.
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
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The receiver hears both screen-on and screen-off broadcasts; it is registered each time
        // the view is created and unregistered when the view is destroyed.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(mReceiver, filter);

        // The timer starts from the current time in milliseconds. isClickable stays true until a
        // home press or long press clears it.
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
        mHomeWatcher.startWatch();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_faq, container, false);

        initAds(rootView);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setRefreshing(false);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once; the task's progress dialog shows the
                // loading state instead.
                swipeRefreshLayout.setRefreshing(false);
                if (Utils.isNetworkAvailable(getActivity())) {
                    new getFAQData().execute(APIConstant.API_FAQ);
                } else {
                    Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
        });

        // These views must be found before the task starts below, because parseJSONResponse writes
        // to both of them when the task finishes.
        txtNoItemFound = (TextView) rootView.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font);
        txtNoItemFound.setVisibility(View.GONE);
        faqListView = (ListView) rootView.findViewById(R.id.faqListView);

        // Initial load; without a network only the error dialog appears and the list stays empty.
        if (Utils.isNetworkAvailable(getActivity())) {
            new getFAQData().execute(APIConstant.API_FAQ);
        } else {
            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }

        // The root view must be focusable and focused to receive the key events that the back-key
        // listener below checks.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP handles each press once. Returning false leaves the
                // back key unconsumed, so the activity still processes it after selectedItem is
                // reset.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    onBackPressed();
                }
                return false;
            }
        });
        return rootView;
    }

    /**
     * Each onCreateView registers the receiver and starts a new watcher, so this keeps both paired
     * per view lifetime.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }

    /**
     * Resets the menu selection to the first entry when the user backs out of this page.
     */
    private void onBackPressed() {
        MainActivity.selectedItem = 0;
    }

    /**
     * Runs on the UI thread from onPostExecute. For example,
     * {"status":"success","content":[{"title":"Q","answer":"A"}]} yields one row. Status "error"
     * or a missing content list shows the no-item text. Malformed JSON, or a null status with
     * content present, throws; the catch shows both the no-item text and the exception dialog.
     */
    private void parseJSONResponse(String jsonResp) {
        try {
            Gson gson = new Gson();
            faqItem = gson.fromJson(jsonResp, FAQItem.class);
            if ((faqItem != null) && (faqItem.content != null) && (faqItem.status.equals("success"))) {
                FAQAdapter faqAdapter = new FAQAdapter(faqItem.content);
                faqListView.setAdapter(faqAdapter);
                txtNoItemFound.setVisibility(View.GONE);
            } else {
                txtNoItemFound.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            txtNoItemFound.setVisibility(View.VISIBLE);
            ex.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Keeps at most one row expanded, tracked by selectedIndex, where -1 means all rows are
     * collapsed. A new adapter is built on every successful fetch, so a refresh collapses
     * everything.
     */
    private class FAQAdapter extends BaseAdapter {
        private ArrayList<FAQItem.Content> dataArrayList;
        private int selectedIndex = -1;

        FAQAdapter(ArrayList<FAQItem.Content> dataArrayList) {
            this.dataArrayList = dataArrayList;
        }

        @Override
        public int getCount() {
            // The list is never null here, because parseJSONResponse checks content before
            // building the adapter.
            return dataArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since entries carry no id of their own.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // A recycled row reuses the holder stored in its tag, so views are looked up and fonts
            // applied only when a row is first inflated.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_faq, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout);

                viewHolder.txtNotification1 = (TextView) convertView.findViewById(R.id.txtNotification1);
                viewHolder.txtNotification1.setTypeface(Utils.font, Typeface.NORMAL);

                viewHolder.txtNotification = (TextView) convertView.findViewById(R.id.txtNotification);
                viewHolder.txtNotification.setTypeface(Utils.font, Typeface.NORMAL);

                viewHolder.txtReadMore = (TextView) convertView.findViewById(R.id.txtReadMore);
                viewHolder.txtReadMore.setTypeface(Utils.font, Typeface.NORMAL);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The expanded row gets one prefix character before its title and shows its answer;
            // every other row gets a different prefix and hides its answer.
            if (selectedIndex == position) {
                viewHolder.txtNotification.setText("\u25B2 " + dataArrayList.get(position).title);
                viewHolder.txtNotification1.setVisibility(View.VISIBLE);
                viewHolder.txtReadMore.setText("Hide...");
            } else {
                viewHolder.txtNotification.setText("\u25BC " + dataArrayList.get(position).title);
                viewHolder.txtNotification1.setVisibility(View.GONE);
                viewHolder.txtReadMore.setText("Read More...");
            }
            viewHolder.txtReadMore.setVisibility(View.GONE);
            // The answer is rebound on every call because a recycled row may still hold another
            // entry's text.
            viewHolder.txtNotification1.setText(dataArrayList.get(position).answer);
            // Tapping an item expands it, tapping it again collapses it
            viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: with row 0 open, tapping row 2 sets selectedIndex to 2, which
                    // closes row 0; tapping row 2 again sets it to -1. notifyDataSetChanged then
                    // rebinds the visible rows so their arrows and answers match.
                    if (selectedIndex == position) {
                        selectedIndex = -1;
                    } else {
                        selectedIndex = position;
                    }
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        private class ViewHolder {
            private TextView txtNotification;
            private TextView txtNotification1;
            private TextView txtReadMore;
            private LinearLayout linearLayout;
        }
    }

    /**
     * onPreExecute shows a full-screen progress dialog on the UI thread, and doInBackground does
     * the network call off it. onPostExecute runs afterwards on the UI thread, so responseString,
     * written in the background, is only read there. Each fetch needs a new instance, since an
     * AsyncTask runs once.
     */
    private class getFAQData extends AsyncTask<String, Void, Boolean> {
        private String responseString;
        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            // Whether the user can dismiss the loading dialog is decided globally by
            // Utils.isDialogCancelable.
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);

            // The current drawable's bounds are saved before the replacement and applied to it, so
            // the new progress drawable takes up the same area.
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, getActivity()));
            progressBar.getIndeterminateDrawable().setBounds(bounds);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean isSuccess;
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);

                List<NameValuePair> nameValuePair = new ArrayList<>(1);
                nameValuePair.add(new BasicNameValuePair("user_id", Utils.userId));

                UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePair);
                urlEncodedFormEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(urlEncodedFormEntity);

                // The response comes from DataLoader.secureLoadData, given the URL and the single
                // user_id form pair.
                DataLoader dataLoader = new DataLoader();
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0], nameValuePair);
                HttpEntity resEntity = httpResponse.getEntity();

                // A response without an entity counts as failure. So does any exception from the
                // load or the read, caught below. Either way onPostExecute shows the internet
                // error.
                if (resEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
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
        protected void onPostExecute(Boolean isSuccess) {
            // Once the user has left the page there is nothing left to update or show.
            if (!isAdded()) {
                return;
            }
            super.onPostExecute(isSuccess);
            // The progress dialog is closed before parsing, so any error dialog from
            // parseJSONResponse or the else branch appears on its own.
            progressDialog.dismiss();
            if (isSuccess) {
                parseJSONResponse(responseString);
            } else {
                Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }
}
