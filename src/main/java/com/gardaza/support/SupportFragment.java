/*
 * Lets the user raise a support request by picking a title from a list fetched from the server and
 * typing a description. onCreateView sets up the ads, the screen receiver and the home watcher,
 * wires the title and request views, and starts getSupportTitle, whose JSON reply
 * parseSupportTitleResponse decodes into supportTitleItem. A tap on the title field opens
 * showSupportTitle, a dialog listing those titles through SupportTitleAdapter; picking one stores
 * it in strTitle and the title view. A tap on the request view checks both fields and runs
 * sendDetail, whose reply parseJSONResponse turns into extras for SupportAnswerActivity before the
 * host activity finishes. onDestroyView releases the receiver and watcher.
 */
package com.gardaza.support;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

public class SupportFragment extends Fragment {

    /**
     * Registered with the host activity in initAds and unregistered in onDestroyView, so each
     * created view registers it once.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    private HomeWatcher mHomeWatcher;
    /**
     * txtTitle shows the chosen title and opens the picker when tapped; txtRequest acts as the
     * send button.
     */
    private TextView txtTitle,txtRequest;
    private EditText etDescription;
    /**
     * Holds the picker dialog most recently built by showSupportTitle, so an item click can
     * dismiss it.
     */
    private Dialog titleDialog;
    /**
     * Starts empty so the title dialog can open before the titles arrive. It is replaced by
     * whatever parseSupportTitleResponse decodes, or by an empty item when that is nothing.
     */
    private SupportTitleItem supportTitleItem = new SupportTitleItem();
    /**
     * The title picked in the dialog; while it is empty, sending is refused. A successful request
     * resets it to empty.
     */
    private String strTitle = "";

    /**
     * Same setup as in the answer screen, but views are looked up in rootView and the host
     * activity serves as the context, so it needs the fragment to be attached.
     */
    private void initAds(View rootView) {

        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        if (Utils.isAdsClickable)
            imageView.setVisibility(View.INVISIBLE);
        else
            imageView.setVisibility(View.VISIBLE);

        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        if (Utils.bannerIds!=null) {
            try {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                AdView adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(0));

                if(adView.getAdSize() != null || adView.getAdUnitId() != null)
                    adView.loadAd(adRequest);

                LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.adView);
                layout.addView(adView);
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
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // The receiver is registered on the host activity, not on the fragment, until the view is
        // destroyed.
        getActivity().registerReceiver(mReceiver, filter);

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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_support, container, false);

        initAds(rootView);

        txtTitle = (TextView) rootView.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font);
        txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSupportTitle(getActivity(), "Select the Title");
            }
        });

        etDescription = (EditText) rootView.findViewById(R.id.etDescription);
        etDescription.setTypeface(Utils.font);
        // The description box is made twice Utils.textBoxSize tall; a size of 60 gives 120 pixels.
        etDescription.getLayoutParams().height = Utils.textBoxSize * 2;
        etDescription.setImeOptions(EditorInfo.IME_ACTION_DONE);

        txtRequest = (TextView) rootView.findViewById(R.id.txtRequest);
        txtRequest.setTypeface(Utils.font);
        txtRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is checked before the description, and the description must be exactly
                // empty to be refused, so text of only spaces is sent. A missing network shows the
                // internet error dialog instead of starting sendDetail.
                if (TextUtils.isEmpty(strTitle)) {
                    Toast.makeText(getActivity(), "Please select the Title", Toast.LENGTH_SHORT).show();
                } else if (etDescription.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please Enter the Description", Toast.LENGTH_SHORT).show();
                } else {
                    if(Utils.isNetworkAvailable(getActivity())) {
                        new sendDetail().execute(APIConstant.API_SUPPORT_REQUEST);
                    }else{
                        Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                    }
                }
            }
        });


        // Asks the window to keep the soft keyboard hidden when the page opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The title fetch starts on every view creation; until it finishes, the picker sees the
        // empty default item and reports no data.
        new getSupportTitle().execute(APIConstant.API_GET_SUPPORT_TITLE);

        return rootView;
    }

    /**
     * Pairs with initAds in onCreateView: the receiver is unregistered from the host activity and
     * the watcher stopped each time the view goes away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }

    /**
     * Fetches the list of support titles for Utils.userId: onPreExecute shows a translucent
     * progress dialog, doInBackground posts the form, and onPostExecute dismisses the dialog and
     * decodes the reply.
     */
    private class getSupportTitle extends AsyncTask<String, Void, Boolean> {

        private Dialog progressDialog;
        private String responseString;

        protected void onPreExecute() {
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            // Whether back can cancel the progress dialog comes from the shared
            // Utils.isDialogCancelable setting.
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
            // The bounds of the default spinner drawable are saved and put on the replacement, so
            // the new drawable keeps the same size.
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, getActivity()));
            progressBar.getIndeterminateDrawable().setBounds(bounds);
            progressBar.setVisibility(View.VISIBLE);
            txtPleaseWait.setText("Sending Credit");
        }

        protected Boolean doInBackground(String... params) {
            // The result is true only when a response entity exists, and its body is then read as
            // a string. Any exception, including a null response, leaves the result false and
            // responseString null.
            Boolean result = false;
            try {
                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                httpPost.setHeader("Accept", "application/json");

                List<NameValuePair> nameValuePairs = new ArrayList<>();

                nameValuePairs.add(new BasicNameValuePair("user_id", Utils.userId));

                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairs);
                formEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

                //Setting the HTTPPost with Header Information

                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(formEntity);
                DataLoader dataLoader = new DataLoader();
                // secureLoadData gets the same URL and the form pairs; its response decides the
                // result.
                HttpResponse response = dataLoader.secureLoadData(params[0], nameValuePairs);
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    result = true;
                    responseString = EntityUtils.toString(response.getEntity());
                }

            } catch (Exception e) {
                result = false;
            }
            return result;
        }

        protected void onPostExecute(Boolean result) {
            // Once the user has left the page there is nothing left to update or show.
            if (!isAdded()) {
                return;
            }
            // Success hands the body to parseSupportTitleResponse; failure only shows a toast, so
            // supportTitleItem stays as it was and the picker can report no data.
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result) {
                parseSupportTitleResponse(responseString);
            } else {
                Toast.makeText(getActivity(), "Server Error. Please check network connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a new dialog on every call from the current supportTitleItem, so titles that arrive
     * after the first tap show up the next time it opens. With nothing to list, the header reads
     * "Response from the Server" above the no-data text.
     */
    private void showSupportTitle(final Context mContext, String title) {
        titleDialog = new Dialog(mContext, R.style.DialogSlideAnim);
        titleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        titleDialog.setContentView(R.layout.dialog_operator);
        titleDialog.setCancelable(true);

        TextView txtNoItemFound = (TextView) titleDialog.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);
        txtNoItemFound.setVisibility(View.GONE);
        txtNoItemFound.setText("No Data Found..!");

        TextView txtTitle = (TextView) titleDialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText(title);

        ListView listView = (ListView) titleDialog.findViewById(R.id.listView);

        // The no-data text appears when content is null or empty; otherwise the list goes to the
        // adapter.
        if (supportTitleItem.content != null && supportTitleItem.content.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            txtNoItemFound.setVisibility(View.GONE);
            SupportTitleAdapter helpTitleAdapter = new SupportTitleAdapter(supportTitleItem.content);
            listView.setAdapter(helpTitleAdapter);
        } else {
            txtTitle.setText("Response from the Server");
            listView.setVisibility(View.INVISIBLE);
            txtNoItemFound.setVisibility(View.VISIBLE);
        }
        titleDialog.show();
    }

    /**
     * Lists the name of each Content entry in the list it was given, keeping that list itself
     * rather than a copy.
     */
    public class SupportTitleAdapter extends BaseAdapter {

        private ArrayList<SupportTitleItem.Content> dataArrayList;

        SupportTitleAdapter(ArrayList<SupportTitleItem.Content> dataArrayList) {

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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled row reuses the ViewHolder stored in its tag; the font and text are set on
            // every call because the row may have shown another position.
            if (convertView == null) {
                // This a new view we inflate the new layout
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.list_item_support, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.txtName.setTypeface(Utils.font, Typeface.NORMAL);
            viewHolder.txtName.setText(dataArrayList.get(position).name);

            // A new listener bound to this position replaces the one left from the row's earlier
            // position, so a tap always picks the item on screen.
            convertView.setOnClickListener(new OnItemClickListener(position));

            return convertView;
        }

        /**
         * Its click copies the chosen name into strTitle, which allows sending, and into the
         * fragment's txtTitle rather than the dialog header, then closes titleDialog.
         */
        private class OnItemClickListener implements View.OnClickListener {
            private int mPosition;

            OnItemClickListener(int position) {
                mPosition = position;
            }

            @Override
            public void onClick(View v) {
                strTitle = dataArrayList.get(mPosition).name;
                txtTitle.setText(strTitle);
                titleDialog.dismiss();
            }
        }

        private class ViewHolder {
            private TextView txtName;
        }
    }

    /**
     * Gson maps the JSON body onto SupportTitleItem and replaces the previous item only when the
     * call returns. Malformed JSON throws before the assignment, so the old item stays and the
     * same internet error dialog is shown.
     */
    private void parseSupportTitleResponse(String jsonResp) {
        try {

            Gson gson = new Gson();
            supportTitleItem = gson.fromJson(jsonResp, SupportTitleItem.class);

            // A null result (an empty body) or an empty list shows the internet error dialog, and
            // the title dialog then shows "No Data Found..!". A null content list throws here and
            // reaches the same dialog through the catch.
            if (supportTitleItem == null || supportTitleItem.content.size() == 0) {
                supportTitleItem = new SupportTitleItem();
                Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    /**
     * Sends the chosen title and description for Utils.userId as a new support request, then opens
     * the answer screen through parseJSONResponse.
     */
    private class sendDetail extends AsyncTask<String, Void, Boolean> {

        private Dialog progressDialog;
        private String responseString;
        /**
         * Field initializers run when the task is constructed inside the click handler, so the
         * text is read on the UI thread before the background work starts. The title is the
         * displayed text, which matches strTitle after a pick.
         */
        private String question = etDescription.getText().toString(), title = txtTitle.getText().toString();

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, getActivity()));
            progressBar.getIndeterminateDrawable().setBounds(bounds);
            progressBar.setVisibility(View.VISIBLE);
        }

        protected Boolean doInBackground(String... params) {
            Boolean result = false;
            try {

                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);

                // Three form pairs are posted: user_id, title and question.
                List<NameValuePair> nameValuePairs = new ArrayList<>(3);

                nameValuePairs.add(new BasicNameValuePair("user_id", Utils.userId));
                nameValuePairs.add(new BasicNameValuePair("title", title));
                nameValuePairs.add(new BasicNameValuePair("question", question));

                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairs);
                formEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(formEntity);

                DataLoader dataLoader = new DataLoader();
                HttpResponse response = dataLoader.secureLoadData(params[0], nameValuePairs);
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    result = true;
                    responseString = EntityUtils.toString(response.getEntity());
                }

            } catch (Exception e) {
                result = false;
            }
            return result;
        }

        /**
         * Unlike the title fetch, a failed send shows the internet error dialog rather than a
         * toast.
         */
        protected void onPostExecute(Boolean result) {
            // Once the user has left the page there is nothing left to update or show.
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
     * Expects a status, an optional message and, on success, a content object holding question,
     * ticket_no, answer, status, created and answer_date. The content fields become extras for
     * SupportAnswerActivity, with created passed as question_date.
     */
    private void parseJSONResponse(String responseString) {
        try {
            JSONObject responseObj = new JSONObject(responseString);

            String res = responseObj.getString("status");

            // The status must equal "success" exactly; any other value takes the error branch.
            if (res.equals("success")) {
                JSONObject dataObject = responseObj.getJSONObject("content");

                Intent intent = new Intent(getActivity(), SupportAnswerActivity.class);

                intent.putExtra("question", dataObject.getString("question"));
                intent.putExtra("ticket_no", dataObject.getString("ticket_no"));
                intent.putExtra("answer", dataObject.getString("answer"));
                intent.putExtra("status", dataObject.getString("status"));
                intent.putExtra("question_date", dataObject.getString("created"));
                intent.putExtra("answer_date", dataObject.getString("answer_date"));

                startActivity(intent);

                // The form is reset to the placeholder text with strTitle cleared before the host
                // activity finishes.
                etDescription.setText("");
                txtTitle.setText("Select the Title");
                strTitle = "";
                if(responseObj.has("message"))
                    Toast.makeText(getActivity(), responseObj.getString("message"), Toast.LENGTH_SHORT).show();
                getActivity().finish();
            } else {
                // A failed status without a message shows nothing at all.
                if(responseObj.has("message"))
                    Utils.showErrorDialog(getActivity(), "Error in Request", responseObj.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Reached when the body is not JSON or a required key such as status or any content
            // field is missing; nothing is opened and the form keeps its input.
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }
}
