/*
 * Shows a one-column list of apps the user can try for a reward, loaded from the server and kept
 * in a static EarnMoreItem. The cached list is reused by later instances of this fragment instead
 * of downloading it again. onCreateView builds the ad strip and the scrolling message, then either
 * binds the cached list or starts getApplicationData, whose reply goes through parseJSONResponse
 * into setAdapter. Tapping "Try this app" opens the offer's link and records that offer in public
 * static fields. A second task posts the click and Wi-Fi status, and parseCreditResponse updates
 * the shared balance or shows a dialog that can close the app.
 */
package com.gardaza.earnmore;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.gardaza.APIConstant;
import com.gardaza.R;
import com.gardaza.ScreenReceiver;
import com.gardaza.Utils;
import com.gardaza.https.DataLoader;
import com.gardaza.menu.MainActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EarnMoreFragment extends Fragment {

    /**
     * Set to true once an offer link has been opened from the list. Together with the static
     * fields below, it describes the last offer chosen, and all of them outlive the fragment
     * instance.
     */
    public static boolean NewAppInstall = false;
    /**
     * Reset to an empty string each time an offer link is opened; no other code in this file
     * assigns it.
     */
    public static String downloadPackageName = "";
    /**
     * Package name of the last opened offer, taken as the text after the first '=' in its link.
     */
    public static String clickedPackageName = "";
    public static String earnMoreAmount = "";
    public static String earnMoreId = "";
    /**
     * Shared cache of the last parsed offer list. onCreateView binds it directly when it has
     * content, so a new fragment instance skips the download; parseJSONResponse replaces it.
     */
    public static EarnMoreItem earnMoreItem = new EarnMoreItem();

    private BroadcastReceiver mReceiver = new ScreenReceiver();
    /**
     * Sent as the click_status form field by sendCredit; nothing in this file changes it from "1".
     */
    private String click_status = "1";
    private TextView txtMessage;
    private GridView gridView;

    /**
     * Builds the ad area: it hides the floating button and the fixed image, then sizes the ad
     * strip to a twelfth of the screen height. It adds a blinking image loaded from Utils.AdsPath
     * that opens Utils.AdsLink when tapped.
     */
    private void initAds(View view) {
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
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

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        imageView.setVisibility(View.INVISIBLE);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.adView);
        linearLayout.getLayoutParams().height = Utils.screenHeight / 12;

        Animation myFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.blink);
        ImageView imageViewAds = new ImageView(getActivity());
        try {
            Picasso.with(getActivity()).load(Utils.AdsPath).resize((Utils.screenWidth) * 9 / 10, Utils.screenHeight / 12).into(imageViewAds);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        imageViewAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A failure to open the link, such as no app able to handle the URI, is only
                    // logged.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.AdsLink)));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        linearLayout.addView(imageViewAds);
        imageViewAds.startAnimation(myFadeInAnimation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_earn_more, container, false);
        initAds(rootView);
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // The pull-to-refresh spinner is turned off at once here and in onRefresh; progress is
        // shown by the task's own dialog instead.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(false);
                if (Utils.isNetworkAvailable(getActivity())) {
                    new getApplicationData().execute(APIConstant.API_APPLICATION);
                } else {
                    Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
        });

        txtMessage = (TextView) rootView.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font);
        if (!TextUtils.isEmpty(Utils.mainMessage)) {
            // Square brackets are removed before the shared message scrolls as a single-line
            // marquee. setSelected(true) is what lets the marquee actually run.
            txtMessage.setText(Utils.mainMessage.replace("[", "").replace("]", ""));
            txtMessage.setSelected(true);
            txtMessage.setSingleLine(true);
            txtMessage.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        }

        gridView = (GridView) rootView.findViewById(R.id.gridView);
        gridView.setNumColumns(1);

        // The network check guards both paths, so without a connection even a cached list is not
        // bound and the grid stays empty behind the error dialog. With a connection, only an empty
        // or missing cache triggers a download.
        if (Utils.isNetworkAvailable(getActivity())) {
            if (earnMoreItem.content != null && earnMoreItem.content.size() != 0) {
                setAdapter();
            } else {
                new getApplicationData().execute(APIConstant.API_APPLICATION);
            }
        } else {
            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }

        // The root view must be focusable and hold focus to receive key events. Returning false
        // lets the back press go on to the activity's normal handling after the menu index is
        // reset.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    onBackPressed();
                }
                return false;
            }
        });
        return rootView;
    }

    /**
     * Only resets MainActivity's selected menu index; no navigation happens here.
     */
    private void onBackPressed() {
        MainActivity.selectedItem = 0;
    }

    /**
     * The adapter is given the cached list itself, so it shows whatever the static cache held at
     * bind time.
     */
    private void setAdapter() {
        EarnMoreAdapter earnMoreAdapter = new EarnMoreAdapter(earnMoreItem.content);
        gridView.setAdapter(earnMoreAdapter);
    }

    /**
     * Gson maps the reply onto EarnMoreItem. A "success" status with a non-null content list binds
     * the grid and toasts the server's message; any other reply shows the server's message in a
     * dialog.
     */
    private void parseJSONResponse(String response) {
        try {
            Gson gson = new Gson();
            // The static cache is replaced even when the server reports failure; an empty body
            // (parsed to null) leaves it empty, so that the next view fetches again.
            earnMoreItem = gson.fromJson(response, EarnMoreItem.class);
            if (earnMoreItem == null) {
                earnMoreItem = new EarnMoreItem();
            }
            // A null status makes the next status check throw; the catch below then shows the
            // generic error dialog.
            if (earnMoreItem != null && earnMoreItem.content != null && earnMoreItem.status.equals("success")) {
                setAdapter();
                Toast.makeText(getActivity(), earnMoreItem.message, Toast.LENGTH_SHORT).show();
            } else if (earnMoreItem.status.equals("fail")) {
                Utils.showErrorDialog(getActivity(), "Response From Server", earnMoreItem.message);
            } else {
                Utils.showErrorDialog(getActivity(), "Response From Server", earnMoreItem.message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Reads the credit reply with org.json. The balance and the action bar are updated first, so
     * they change whatever the status is, even if a later lookup throws.
     */
    private void parseCreditResponse(String response) {
        try {
            JSONObject responseObj = new JSONObject(response);
            // A reply without "balance" keeps the previous value.
            Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;
            MainActivity.setActionBarBalance(getActivity());
            // getString throws JSONException when "status" is absent; the catch below then shows
            // the generic error dialog after the balance was already refreshed.
            if (responseObj.getString("status").equals("success")) {
                if (responseObj.has("message")) {
                    Utils.showErrorDialog(getActivity(), "Sending Credit", responseObj.getString("message"));
                }
            } else if (responseObj.getString("status").equals("fail")) {
                String out_click = "0";
                boolean isBlocked = false;
                if (responseObj.has("content")) {
                    JSONObject jsonObject = responseObj.getJSONObject("content");
                    // A missing content object or field leaves out_click at "0" and isBlocked
                    // false. For example, out_click "3" gives the dialog title "Out Click(3)".
                    out_click = jsonObject.has("out_click") ? jsonObject.getString("out_click") : "0";
                    isBlocked = jsonObject.has("is_block") ? jsonObject.getBoolean("is_block") : false;
                }
                if (isBlocked) {
                    // A blocked reply without "message" throws here and falls to the generic error
                    // dialog instead of the blocked one.
                    showBlockedDialog(responseObj.getString("message"));
                } else if (responseObj.has("message")) {
                    Utils.showErrorDialog(getActivity(), "Out Click(" + out_click + ")", responseObj.getString("message"));
                }
            } else {
                if (responseObj.has("message")) {
                    Utils.showErrorDialog(getActivity(), "Sending Credit", responseObj.getString("message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * The dialog is not cancelable, so its only exit is the button, which dismisses it and
     * finishes the host activity.
     */
    private void showBlockedDialog(String message) {
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_block);
        dialog.setCancelable(false);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.LEFT);
        txtMessage.setTextColor(getActivity().getResources().getColor(R.color.colorRed));

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText("Blocked");
        txtTitle.setBackgroundColor(getActivity().getResources().getColor(R.color.colorRedAA));

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Utils.font, Typeface.BOLD);
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                getActivity().finish();
            }
        });
        txtOkay.setBackgroundResource(R.drawable.round_btn_selector_red);
        txtOkay.setText("Exit App");
        dialog.show();
    }

    /**
     * PackageManager throws NameNotFoundException for a package that is not installed, which is
     * the only failure mapped to false. The returned PackageInfo itself is not used.
     */
    private boolean isApplicationInstall(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * onPreExecute shows a full-screen translucent progress dialog on the UI thread.
     * doInBackground posts user_id to the URL in params[0], and onPostExecute dismisses the dialog
     * and hands the body to parseJSONResponse.
     */
    private class getApplicationData extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;
        private String user_id;
        private String responseString;

        public getApplicationData() {
            // The user id is read when the task is created, not when the request runs.
            this.user_id = Utils.userId;
        }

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
            // The spinner drawable is swapped for the one from Utils.getProgressDrawable, and the
            // old bounds are reapplied so it keeps its laid-out size.
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, getActivity()));
            progressBar.getIndeterminateDrawable().setBounds(bounds);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                HttpPost httpPost = new HttpPost(params[0]);
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
                nameValuePair.add(new BasicNameValuePair("user_id", user_id));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);
                DataLoader dataLoader = new DataLoader();
                // The request is sent by DataLoader.secureLoadData with the same URL and form
                // pairs.
                HttpResponse response = dataLoader.secureLoadData(params[0], nameValuePair);

                final HttpEntity httpEntity = response.getEntity();

                if (httpEntity != null) {
                    // Any exception, including a null response from DataLoader, is caught below
                    // and becomes false, which onPostExecute reports as an internet error.
                    responseString = EntityUtils.toString(response.getEntity());
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Once the fragment is detached, getActivity() would be null, so the method returns
            // before any UI work.
            if (!isAdded()) {
                return;
            }
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result) {
                parseJSONResponse(responseString);
            } else {
                Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

    /**
     * Same flow as getApplicationData, but it posts user_id, click_status and the Wi-Fi status,
     * labels the progress dialog "Sending Credit", and passes the reply to parseCreditResponse.
     */
    private class sendCredit extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;
        private String user_id;
        private String responseString;

        public sendCredit() {
            this.user_id = Utils.userId;
        }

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
            txtPleaseWait.setText("Sending Credit");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                HttpPost httpPost = new HttpPost(params[0]);
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                nameValuePair.add(new BasicNameValuePair("user_id", user_id));
                nameValuePair.add(new BasicNameValuePair("click_status", click_status));
                // The Wi-Fi status is read from the activity on the background thread, at request
                // time.
                nameValuePair.add(new BasicNameValuePair("wifi_status", Utils.getWiFiStatus(getActivity())));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);
                DataLoader dataLoader = new DataLoader();
                HttpResponse response = dataLoader.secureLoadData(params[0], nameValuePair);

                final HttpEntity httpEntity = response.getEntity();

                if (httpEntity != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isAdded()) {
                return;
            }
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result) {
                parseCreditResponse(responseString);
            } else {
                Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

    /**
     * Binds one row per offer and recycles rows through a ViewHolder stored as each row view's
     * tag.
     */
    private class EarnMoreAdapter extends BaseAdapter {
        private ArrayList<EarnMoreItem.Content> dataArrayList = new ArrayList<>();

        EarnMoreAdapter(ArrayList<EarnMoreItem.Content> dataArrayList) {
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
            // The row position doubles as the item id, so ids are not stable when the list is
            // replaced.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Views are inflated and looked up only for new rows. Recycled rows reuse the held
            // views, so every per-row value below must be set on each bind, which is why both
            // install branches set a background and a click listener.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_more_earn, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout);
                viewHolder.imageViewIcon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
                viewHolder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
                viewHolder.txtTitle.setTypeface(Utils.font, Typeface.BOLD);

                viewHolder.txtInstall = (TextView) convertView.findViewById(R.id.txtInstall);
                viewHolder.txtInstall.setTypeface(Utils.font, Typeface.BOLD);
                viewHolder.txtInstall.getLayoutParams().height = Utils.screenHeight / 20;

                viewHolder.txtAmount = (TextView) convertView.findViewById(R.id.txtAmount);
                viewHolder.txtAmount.setTypeface(Utils.font, Typeface.BOLD);

                viewHolder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.txtTitle.setText(dataArrayList.get(position).name);
            viewHolder.txtTitle.setSelected(true);
            viewHolder.txtTitle.setSingleLine(true);
            viewHolder.txtTitle.setEllipsize(TextUtils.TruncateAt.END);

            // For example, an amount of "10" is shown as "10", a line break, and then
            // Utils.incomeType.
            viewHolder.txtAmount.setText(dataArrayList.get(position).amount + "\n" + Utils.incomeType);

            try {
                // The logo URL is IMAGE_PATH + "application/logo/" + id + "/" + logo. A failed
                // load shows ic_no_found, and ic_loading is shown while the image loads.
                Picasso.with(getActivity())
                        .load(APIConstant.IMAGE_PATH + "application/logo/" + dataArrayList.get(position).id + "/" + dataArrayList.get(position).logo)
                        .error(R.drawable.ic_no_found).placeholder(R.drawable.ic_loading)
                        .into(viewHolder.imageViewIcon);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            viewHolder.imageViewIcon.getLayoutParams().height = Utils.screenWidth / 6;
            viewHolder.imageViewIcon.getLayoutParams().width = Utils.screenWidth / 6;

            // for rating bar
            float minX = 1.0f;
            float maxX = 5.0f;
            try {
                Random rand = new Random();
                // The rating comes from no data: nextFloat() in [0,1) is scaled to [1,5), so 0.5
                // gives 3.0. It is redrawn on every bind, so a row's stars change when it scrolls
                // back into view.
                float finalX = rand.nextFloat() * (maxX - minX) + minX;
                viewHolder.ratingBar.setRating(finalX);
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            // Defaults for a not-installed app are set first and then overwritten when the package
            // is found.
            viewHolder.txtInstall.setText("Try this app");
            viewHolder.txtInstall.setBackgroundResource(R.drawable.square_btn_selector_main);
            // The package name is everything after the first '=', so a link ending in
            // "?id=com.example.app" gives "com.example.app". A link with no '=' gives indexOf -1,
            // so the whole link is used.
            String packageName = dataArrayList.get(position).link.substring(dataArrayList.get(position).link.indexOf("=") + 1, dataArrayList.get(position).link.length());
            if (isApplicationInstall(packageName, getActivity())) {
                viewHolder.txtInstall.setText("Installed");
                viewHolder.txtInstall.setBackgroundResource(R.drawable.square_btn_selector_text);
                viewHolder.linearLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary55));
                viewHolder.txtInstall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.showErrorDialog(getActivity(), "Already Installed", "This Application already installed. Please try some other Application");
                    }
                });
            } else {
                viewHolder.linearLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                viewHolder.txtInstall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The activity's startActivityForResult with request code 100 is used,
                            // so the result goes to the host activity, not to this fragment. The
                            // static fields are set only after the launch succeeds, so a failed
                            // launch leaves them unchanged.
                            getActivity().startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(dataArrayList.get(position).link)), 100);
                            NewAppInstall = true;
                            earnMoreAmount = dataArrayList.get(position).amount;
                            earnMoreId = dataArrayList.get(position).id;
                            clickedPackageName = dataArrayList.get(position).link.substring(dataArrayList.get(position).link.indexOf("=") + 1, dataArrayList.get(position).link.length());
                            downloadPackageName = "";
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            return convertView;
        }

        /**
         * Holds the row's child views so they are looked up once per inflated row.
         */
        private class ViewHolder {
            private TextView txtTitle;
            private TextView txtAmount;
            private TextView txtInstall;
            private ImageView imageViewIcon;
            private RatingBar ratingBar;
            private LinearLayout linearLayout;
        }
    }
}
