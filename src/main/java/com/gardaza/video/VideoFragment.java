/*
 * Loads a list of videos from the server and shows each one as a row with a YouTube thumbnail;
 * tapping a row opens VideoActivity with that video's code and link. A background task posts the
 * user id, and the JSON reply is mapped by Gson into the videoItem field, which setAdapter then
 * binds to the list. Because videoItem lives on the fragment and not on the view, a recreated view
 * shows the stored list instead of fetching again. initAds registers a screen receiver and starts
 * a home watcher on each view creation, and onDestroyView releases them. A second task posts click
 * and Wi-Fi status, and parseJSONResponse turns its reply into a dialog.
 */
package com.gardaza.video;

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
import android.view.Gravity;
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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoFragment extends Fragment {

    /**
     * Assigned in onCreateView only after initAds has run, so setAdapter must not be reached
     * before then.
     */
    private ListView videoListView;

    /**
     * Starts with an empty content list, so the first onCreateView fetches; parseVideoResponse
     * replaces the whole object with each reply.
     */
    private VideoItem videoItem = new VideoItem();

    /**
     * The same instance is registered in initAds and unregistered in onDestroyView, so each
     * register call is matched by one unregister call.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    /**
     * Replaced on every initAds call; onDestroyView stops only the watcher created for the current
     * view.
     */
    private HomeWatcher mHomeWatcher;

    /**
     * Sent as the click_status form field by sendCredit.
     */
    private String click_status = "1";

    /**
     * Sets up the overlay image, the hidden button, the screen receiver, the timer, home-press
     * tracking and the banner ad. It runs on every onCreateView, so each view creation registers
     * the receiver and starts a new home watcher again; onDestroyView releases both.
     */
    private void initAds(View rootView) {
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        // When ads count as clickable, the overlay image is hidden so it does not cover them.
        if (Utils.isAdsClickable)
            imageView.setVisibility(View.INVISIBLE);
        else
            imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Listens for both screen-on and screen-off broadcasts.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        getActivity().registerReceiver(mReceiver, filter);

        // Starts the timer from the current time in milliseconds.
        Utils.setTimer(getActivity(), Calendar.getInstance().getTimeInMillis());

        // Reset to true on each view creation; a short or long home press sets it back to false.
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

        // Any exception while building the banner, such as a missing first id, is caught and
        // printed, so the rest of the view is still built.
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
                // Keeps the flag true only while the banner's full-screen content is open.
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video, container, false);
        initAds(rootView);
        videoListView = (ListView) rootView.findViewById(R.id.videoListView);
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // The swipe spinner is cleared at once; the progress dialog in getVideoData shows progress
        // instead.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(false);
                if(Utils.isNetworkAvailable(getActivity()))
                    new getVideoData().execute(APIConstant.API_VIDEO);
                else
                    Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        });
        if (Utils.isNetworkAvailable(getActivity())) {
            // A missing or empty list triggers a fetch; otherwise the list kept from an earlier
            // view is bound again without a request.
            if (videoItem.content == null || videoItem.content.size() == 0)
                new getVideoData().execute(APIConstant.API_VIDEO);
            else
                setAdapter();
        } else
            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);

        // The root view must be focusable and hold focus, or the key listener below never receives
        // the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    onBackPressed();
                }
                // Returns false so the back key still reaches the activity after the selected item
                // is reset.
                return false;
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This must run on each destroy, because initAds registers the receiver again on the next
        // onCreateView.
        getActivity().unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }

    private void onBackPressed() {
        // Resets the static menu selection in MainActivity to its first entry.
        MainActivity.selectedItem = 0;
    }

    private void setAdapter() {
        // Each call builds a new adapter around the content list itself, so the list shows
        // whatever videoItem currently holds.
        VideoAdapter videoAdapter = new VideoAdapter(videoItem.content);
        videoListView.setAdapter(videoAdapter);
    }

    private void parseVideoResponse(String jsonResp) {
        try {
            Gson gson = new Gson();
            videoItem = gson.fromJson(jsonResp, VideoItem.class);
            if (videoItem == null) {
                videoItem = new VideoItem();
            }
            // Gson replaces the whole item (an empty body with an empty one, so that the next view
            // fetches again). The adapter is only set when content is present and status is
            // "success"; any other reply leaves the list as it was and shows no dialog.
            if (videoItem != null && videoItem.content != null && videoItem.status.equals("success")) {
                // adtime must be a whole number; for example "30" sets TIME to 30, while a value
                // such as "" throws and leads to the exception dialog without binding the list.
                VideoActivity.TIME = Integer.parseInt(videoItem.adtime);
                setAdapter();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    private void showBlockedDialog(String message) {
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_block);
        // The dialog cannot be cancelled, so Exit is the only way to close it.
        dialog.setCancelable(false);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.LEFT);
        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText("Blocked");
        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Utils.font, Typeface.BOLD);
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Closing the dialog also finishes the host activity.
                getActivity().finish();
            }
        });
        txtOkay.setText("Exit");
        dialog.show();
    }

    private void parseJSONResponse(String responseString) {
        try {
            JSONObject responseObj = new JSONObject(responseString);
            // There are three branches: "success" and any status other than "fail" show the
            // message under "Sending Credit", while "fail" reads the out_click count and block
            // flag from the content object.
            if (responseObj.getString("status").equals("success")) {
                if (responseObj.has("message"))
                    Utils.showErrorDialog(getActivity(), "Sending Credit", responseObj.getString("message"));
            } else if (responseObj.getString("status").equals("fail")) {
                // Both values keep their defaults when content or a key is missing; for example
                // {"status":"fail","content":{"out_click":"3"},"message":"m"} shows "m" under the
                // title "Out Click(3)".
                String out_click = "0";
                boolean isBlocked = false;
                if (responseObj.has("content")) {
                    JSONObject jsonObject = responseObj.getJSONObject("content");
                    if (jsonObject.has("out_click"))
                        out_click = jsonObject.getString("out_click");
                    else
                        out_click = "0";

                    if (jsonObject.has("is_block"))
                        isBlocked = jsonObject.getBoolean("is_block");
                    else
                        isBlocked = false;
                }
                if (isBlocked) {
                    // A blocked reply with no message key makes getString throw, and the catch
                    // below then shows the exception dialog.
                    showBlockedDialog(responseObj.getString("message"));
                } else if (responseObj.has("message"))
                    Utils.showErrorDialog(getActivity(), "Out Click(" + out_click + ")", responseObj.getString("message"));
            } else {
                if (responseObj.has("message"))
                    Utils.showErrorDialog(getActivity(), "Sending Credit", responseObj.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Binds one Content entry per row; the item id is simply the row position.
     */
    private class VideoAdapter extends BaseAdapter {

        private ArrayList<VideoItem.Content> dataArrayList;

        VideoAdapter(ArrayList<VideoItem.Content> dataArrayList) {
            this.dataArrayList = dataArrayList;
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
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Each row view is inflated once and reuses its ViewHolder after that, so the font is
            // set only at inflation.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_video, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                viewHolder.txtName.setTypeface(Utils.font, Typeface.NORMAL);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.txtName.setText(dataArrayList.get(position).name);
            // The listener is replaced on every bind, so a reused row opens the video at its
            // current position, not at the one it was first inflated for.
            viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), VideoActivity.class);
                    intent.putExtra("videoCode", dataArrayList.get(position).code);
                    intent.putExtra("videoLink", dataArrayList.get(position).link);
                    startActivity(intent);
                }
            });
            // The thumbnail URL is built from the video code, and the image is resized to a square
            // one fifth of the screen width; a 1080 px screen gives 216 by 216.
            Picasso.with(getActivity()).load("http://img.youtube.com/vi/" + dataArrayList.get(position).code + "/0.jpg")
                    .resize(Utils.screenWidth / 5, Utils.screenWidth / 5)
                    .error(R.drawable.ic_no_found)
                    .placeholder(R.drawable.ic_loading)
                    .into(viewHolder.imageView);
            return convertView;
        }
    }

    private class ViewHolder {
        private LinearLayout linearLayout;
        private ImageView imageView;
        private TextView txtName;
    }

    /**
     * onPreExecute shows a progress dialog on the UI thread, doInBackground posts user_id and
     * keeps the raw body, and onPostExecute hands it to parseVideoResponse or shows the internet
     * error.
     */
    private class getVideoData extends AsyncTask<String, Void, Boolean> {

        private Dialog progressDialog;

        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
            // The bounds of the old indeterminate drawable are copied onto the replacement so the
            // spinner keeps the same size.
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, getActivity()));
            progressBar.getIndeterminateDrawable().setBounds(bounds);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
                nameValuePair.add(new BasicNameValuePair("user_id", Utils.userId));
                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePair);
                formEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(formEntity);
                DataLoader dataLoader = new DataLoader();
                // The request is sent through DataLoader with the URL and form pairs; a null
                // response makes getEntity throw, and the catch below turns that into false.
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0], nameValuePair);
                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    // The body is stored on the task so onPostExecute can read it on the UI
                    // thread.
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    result = true;
                } else
                    result = false;
            } catch (Exception e) {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // If the fragment is no longer attached, all UI work is skipped, since getActivity
            // would return null.
            if (!isAdded()) {
                return;
            }
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result)
                parseVideoResponse(responseString);
            else
                Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    /**
     * Works the same way as getVideoData, but posts user_id, click_status and the Wi-Fi status,
     * and passes the reply to parseJSONResponse.
     */
    private class sendCredit extends AsyncTask<String, Void, Boolean> {

        /**
         * Read when the task is created, so a later change to Utils.userId does not affect a task
         * that is already running.
         */
        private String user_id = Utils.userId;

        private Dialog progressDialog;

        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, getActivity()));
            progressBar.getIndeterminateDrawable().setBounds(bounds);
            progressBar.setVisibility(View.VISIBLE);
            // Shows "Sending Credit" in the dialog instead of the layout's default text.
            txtPleaseWait.setText("Sending Credit");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                nameValuePair.add(new BasicNameValuePair("user_id", user_id));
                nameValuePair.add(new BasicNameValuePair("click_status", click_status));
                nameValuePair.add(new BasicNameValuePair("wifi_status", Utils.getWiFiStatus(getActivity())));
                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePair);
                formEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(formEntity);
                DataLoader dataLoader = new DataLoader();
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0], nameValuePair);
                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    result = true;
                } else
                    result = false;
            } catch (Exception e) {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The same detach check as in getVideoData, so no dialog is shown after the fragment
            // has left its activity.
            if (!isAdded()) {
                return;
            }
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result)
                parseJSONResponse(responseString);
            else
                Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }
}
