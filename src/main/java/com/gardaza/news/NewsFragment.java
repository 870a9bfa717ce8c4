/*
 * Shows the news list under a banner ad, loads it from the news endpoint on first view or on
 * swipe-to-refresh, and opens NewsReadFragment for a tapped item. The list lives in the static
 * newsItem, so it outlives this fragment. onCreateView binds the list directly when it already has
 * items and otherwise starts getNewsData. That task's onPostExecute passes the body to
 * parseNewsResponse, which replaces the cache and rebinds NewsAdapter. onCreateView also registers
 * a screen on/off receiver and starts a HomeWatcher, which onDestroyView unregisters and stops, so
 * the two lifecycle methods must stay paired. Home presses and ad openings are reported only
 * through static flags on Utils.
 */
package com.gardaza.news;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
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
import com.squareup.picasso.Picasso;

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

public class NewsFragment extends Fragment {

    /**
     * Static, so it survives the fragment being recreated. It starts with an empty content list,
     * which the first view treats as not yet loaded.
     */
    public static NewsItem newsItem = new NewsItem();
    private ListView listView;
    private TextView txtNoItemFound;
    /**
     * Created with the fragment, registered in onCreateView and unregistered with the same object
     * in onDestroyView.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    private HomeWatcher mHomeWatcher;
    private String click_status = "1";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_news, container, false);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        // The image view is made invisible, keeping its space, when ads are clickable, and visible
        // otherwise. Its empty listener still makes it clickable, so it takes the taps that land
        // on it.
        if (Utils.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        // The button is hidden and given a listener that does nothing.
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // The banner uses the first id in Utils.bannerIds. If reading that id or building the view
        // throws, the exception is caught and the page shows without an ad.
        if (Utils.bannerIds != null) {
            try {

                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(0));


                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }

                LinearLayout adLayout = (LinearLayout) rootView.findViewById(R.id.adView);
                adLayout.addView(adView);

                // Utils.isClickedOnFullScreen is true while the banner's full-screen content is
                // open, and closing it clears the flag.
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

        // REGISTER RECEIVER THAT HANDLES SCREEN ON AND SCREEN OFF LOGIC
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered against the activity; onDestroyView undoes this.
        getActivity().registerReceiver(mReceiver, filter);
        // The timer is started from the current wall-clock time in milliseconds each time the view
        // is created.
        Utils.setTimer(getActivity(), Calendar.getInstance().getTimeInMillis());

        // Set true on each view creation and cleared by the home watcher below when the user
        // presses or long-presses Home.
        Utils.isClickable = true;

        mHomeWatcher = new HomeWatcher(getActivity());
        mHomeWatcher
                .setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
                    @Override
                    public void onHomePressed() {
                        Utils.isClickable = false;
                    }

                    @Override
                    public void onHomeLongPressed() {
                        Utils.isClickable = false;
                    }
                });

        // Matched by stopWatch in onDestroyView.
        mHomeWatcher.startWatch();

        txtNoItemFound = (TextView) rootView.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font);
        txtNoItemFound.setVisibility(View.GONE);

        listView = (ListView) rootView.findViewById(R.id.listView);
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner stops at once because getNewsData shows its own progress
                // dialog. A refresh always reloads, even when the cache has items.
                swipeRefreshLayout.setRefreshing(false);
                if (Utils.isNetworkAvailable(getActivity())) {
                    new getNewsData().execute(APIConstant.API_NEWS);
                } else {
                    Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
        });

        // The cache decides the first load: empty content is fetched from the server, otherwise
        // the cached list is bound without a request. Offline, the error dialog shows and no
        // adapter is set, even if the cache has items.
        if (Utils.isNetworkAvailable(getActivity())) {
            if (newsItem.content == null || newsItem.content.size() == 0) {
                new getNewsData().execute(APIConstant.API_NEWS);
            } else {
                setAdapter();
            }
        } else {
            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }


        // The root view takes focus so that its key listener receives the Back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-up of Back resets MainActivity.selectedItem to 0. Every path
                // returns false, so this listener does not consume the event and the activity
                // still handles Back.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        onBackPressed();

                        return false;
                    }

                    return false;
                }

                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both calls assume onCreateView ran, since mHomeWatcher is set and the receiver
        // registered only there.
        getActivity().unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }

    private void onBackPressed() {
        MainActivity.selectedItem = 0;
    }

    /**
     * Builds a new adapter over the content list that newsItem holds at the time of the call.
     */
    private void setAdapter() {
        NewsAdapter newsAdapter = new NewsAdapter(newsItem.content);
        listView.setAdapter(newsAdapter);
    }

    /**
     * Replaces the static cache with a successful reply only, so it never becomes null (an empty
     * body parses to null) and keeps the list on show, which NewsReadFragment reads. On a null
     * reply, null content or a non-success status, the "no item" label shows and the cache is kept.
     * Any adapter already set stays bound to its own list.
     */
    private void parseNewsResponse(String responseString) {
        try {

            Gson gson = new Gson();
            NewsItem reply = gson.fromJson(responseString, NewsItem.class);

            // The null checks run before status is read. A null status throws into the catch,
            // which shows the label and also an error dialog.
            if (reply == null || reply.content == null || !reply.status.equals("success")) {
                txtNoItemFound.setVisibility(View.VISIBLE);
            } else {
                newsItem = reply;
                setAdapter();
                txtNoItemFound.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            txtNoItemFound.setVisibility(View.VISIBLE);
            ex.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Holds one news row's views so that getView looks them up once per inflated row.
     */
    private class ViewHolder {
        private LinearLayout linearLayout;
        private ImageView imageView;
        private TextView txtHeader;
        private TextView txtDescription;
    }

    private class NewsAdapter extends BaseAdapter {

        /**
         * Keeps the reference it is given, so its size and order set the row positions.
         */
        private ArrayList<NewsItem.Content> dataArrayList;

        public NewsAdapter(ArrayList<NewsItem.Content> dataArrayList) {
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
            // The position doubles as the id, so rows have no stable ids.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;

            // A recycled row reuses the holder stored in its tag; only a new row is inflated and
            // styled.
            if (view == null) {

                view = getActivity().getLayoutInflater().inflate(R.layout.list_item_news, viewGroup, false);


                viewHolder = new ViewHolder();

                viewHolder.linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout);

                viewHolder.txtHeader = (TextView) view.findViewById(R.id.txtName);
                viewHolder.txtHeader.setTypeface(Utils.font, Typeface.BOLD);
                viewHolder.txtHeader.setSingleLine(true);
                viewHolder.txtHeader.setSelected(true);
                // Headers stay on one line and end in an ellipsis when they are too long.
                viewHolder.txtHeader.setEllipsize(TextUtils.TruncateAt.END);

                viewHolder.txtDescription = (TextView) view.findViewById(R.id.txtDescription);
                viewHolder.txtDescription.setTypeface(Utils.font, Typeface.NORMAL);
                viewHolder.txtDescription.setMaxLines(2);

                viewHolder.imageView = (ImageView) view.findViewById(R.id.imageView);
                // Thumbnails are square and one fifth of the screen width, e.g. 216 px on a 1080
                // px wide screen.
                viewHolder.imageView.getLayoutParams().width = Utils.screenWidth / 5;
                viewHolder.imageView.getLayoutParams().height = Utils.screenWidth / 5;

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.txtHeader.setText(dataArrayList.get(position).title);
            viewHolder.txtDescription.setText(dataArrayList.get(position).description);
            // A new listener is set on every bind so that it captures this row's position, even on
            // a recycled view.
            viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // NewsReadFragment gets the tapped index through this static field. The
                    // replace is not added to the back stack.
                    NewsReadFragment.selectedItem = position;

                    Fragment fragment = new NewsReadFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.container_body, fragment);
                    fragmentTransaction.commit();

                }
            });

            // Spaces in the photo URL become %20, e.g. "my pic.jpg" becomes "my%20pic.jpg", so
            // photo must be non-null. Picasso shows the loading image until the fetch ends and the
            // not-found image if it fails.
            Picasso.with(getActivity())
                    .load(dataArrayList.get(position).photo.replace(" ", "%20"))
                            .error(R.drawable.ic_no_found)
                            .placeholder(R.drawable.ic_loading)
                            .into(viewHolder.imageView);

            return view;
        }
    }

    /**
     * Loads the news list for the signed-in user off the main thread. A modal progress dialog
     * shows from onPreExecute until onPostExecute, which passes the body to parseNewsResponse or
     * shows the internet error.
     */
    private class getNewsData extends AsyncTask<String, Void, Boolean> {

        private Dialog progressDialog;
        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(getActivity(),
                    android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
            txtPleaseWait.setText(getResources().getString(R.string.please_wait));

            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
            // The tinted drawable from Utils takes the old drawable's bounds so it draws at the
            // same size.
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, getActivity()));
            progressBar.getIndeterminateDrawable().setBounds(bounds);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean result;
            try {

                HttpClient httpClient;
                HttpPost post;
                HttpResponse response;
                HttpEntity entity;
                httpClient = new DefaultHttpClient();
                post = new HttpPost(strings[0]);

                List<NameValuePair> nameValuePairs = new ArrayList<>(1);
                nameValuePairs.add(new BasicNameValuePair("user_id", Utils.userId));

                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairs);
                formEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                post.setHeader("Accept", "application/json");
                post.setEntity(formEntity);

                DataLoader dataLoader = new DataLoader();
                // The reply comes from DataLoader.secureLoadData with the URL and the user_id
                // pair.
                response = dataLoader.secureLoadData(strings[0], nameValuePairs);

                entity = response.getEntity();
                if (entity != null) {
                    // The body is read on the background thread because consuming the entity can
                    // block.
                    responseString = EntityUtils.toString(response.getEntity());
                    result = true;
                } else {
                    result = false;
                }

            } catch (Exception ex) {
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Once the user has left the page there is nothing left to update or show.
            if (!isAdded()) {
                return;
            }
            super.onPostExecute(aBoolean);

            // Dismissed before the result is handled, so it does not stay over the list or the
            // error dialog.
            progressDialog.dismiss();

            if (aBoolean) {
                parseNewsResponse(responseString);
            } else {
                Utils.showErrorDialog(getActivity(),
                        Utils.internetErrorTitle, Utils.internetErrorMessage);
            }

        }
    }

}
