/*
 * Shows a list of network members in a RecyclerView; tapping a member whose count is not "0"
 * fetches that member's own members and stacks them as a new AdvanceNetworkFragment over the
 * current page. onBindViewHolder fills each row from networkList.content. The holder's onClick
 * reads the tapped row, checks connectivity and starts networkRequest: its background step posts
 * the member id, and its onPostExecute parses the reply with Gson and commits the fragment
 * transaction. One adapter serves both a NetworkFragment and an AdvanceNetworkFragment, chosen by
 * constructor; whichever fragment field is non-null is the one checked and hidden. Binding and
 * click handling share the item field.
 */
package com.gardaza.network;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.gardaza.APIConstant;
import com.gardaza.R;
import com.gardaza.Utils;
import com.gardaza.https.DataLoader;
import com.gardaza.menu.MainActivity;
import com.gardaza.utils.TextDrawable;

import java.util.ArrayList;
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

public class NetworkListAdapter extends RecyclerView.Adapter<NetworkListAdapter.RecyclerViewHolder> {

    private MainActivity mainActivity;
    private NetworkItem networkList;
    private NetworkFragment networkFragment;
    /**
     * True only when built by the four-argument constructor; each row then hides the mobile
     * number.
     */
    private boolean isAdvanceNetwork;
    private AdvanceNetworkFragment advanceNetworkFragment;
    /**
     * Shared by onBindViewHolder and the holder's onClick, so it holds whichever row was bound or
     * tapped most recently, not a value per row.
     */
    private NetworkItem.Content item;

    /**
     * Used for the top-level list: advanceNetworkFragment stays null and isAdvanceNetwork false,
     * so the ternaries in onPostExecute pick networkFragment.
     */
    NetworkListAdapter(MainActivity mainActivity, NetworkItem networkList, NetworkFragment networkFragment) {
        this.mainActivity = mainActivity;
        this.networkList = networkList;
        this.networkFragment = networkFragment;
    }

    /**
     * Used for nested lists: networkFragment stays null, so the ternaries in onPostExecute pick
     * advanceNetworkFragment.
     */
    NetworkListAdapter(MainActivity mainActivity, NetworkItem networkList, boolean isAdvanceNetwrok, AdvanceNetworkFragment advanceNetworkFragment) {
        this.mainActivity = mainActivity;
        this.networkList = networkList;
        this.isAdvanceNetwork = isAdvanceNetwrok;
        this.advanceNetworkFragment = advanceNetworkFragment;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_row_network, viewGroup, false);
        return new RecyclerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {

        // content must be non-null and hold this position; a null element skips every step below,
        // so a recycled row keeps the texts of its previous item.
        item = networkList.content.get(position);

        // The count badge is square and one sixth of the screen width, e.g. 180 px on a 1080 px
        // wide screen.
        holder.imgTotal.getLayoutParams().height = Utils.screenWidth / 6;
        holder.imgTotal.getLayoutParams().width = Utils.screenWidth / 6;

        if (item != null) {

            TextDrawable drawable;

            try {
                // The count arrives as a string. "0" gives the faded colorPrimary66 badge and "12"
                // the full colorPrimary badge. A value Integer.valueOf cannot parse, such as null
                // or "12+", throws into the catch, which also uses the faded colour. Every path
                // hides the share layout.
                if (Integer.valueOf(item.total_user_count) == 0) {
                    drawable = TextDrawable.builder().buildRound(item.total_user_count, mainActivity.getResources().getColor(R.color.colorPrimary66));
                    holder.shareLayout.setVisibility(View.GONE);
                } else {
                    drawable = TextDrawable.builder().buildRound(item.total_user_count, mainActivity.getResources().getColor(R.color.colorPrimary));
                    holder.shareLayout.setVisibility(View.GONE);
                }

                holder.imgTotal.setImageDrawable(drawable);
            } catch (Exception ex) {
                ex.printStackTrace();
                drawable = TextDrawable.builder().buildRound(item.total_user_count, mainActivity.getResources().getColor(R.color.colorPrimary66));
                holder.imgTotal.setImageDrawable(drawable);
                holder.shareLayout.setVisibility(View.GONE);
            }

            // block_status must be non-null because toLowerCase runs outside any try. The checks
            // run in order and the first substring match wins; a value matching none is passed to
            // Html.fromHtml unchanged.
            String blockShare = item.block_status;

            if (blockShare.toLowerCase().contains("active")) {
                // getColor returns an ARGB int, so the font color attribute receives that int
                // written in decimal.
                blockShare = "This User is " + "<font color=\'"
                        + mainActivity.getResources().getColor(R.color.colorGreen) + "\'> Active</font>";
            } else if (blockShare.toLowerCase().contains("block")) {
                blockShare = "This User is " + "<font color=\'"
                        + mainActivity.getResources().getColor(R.color.colorRed) + "\'> Block</font>";
            } else if (blockShare.toLowerCase().contains("pending")) {
                blockShare = "This User is " + "<font color=\'"
                        + mainActivity.getResources().getColor(R.color.colorYellow) + "\'> Pending</font>";
            }

            // Both branches set the same texts and differ only in whether the mobile number stays
            // visible. If setting a text throws, the row's texts are blanked but the badge is
            // still set.
            if (isAdvanceNetwork) {

                try {

                    holder.txtName.setText(item.username);
                    holder.txtStatus.setText(Html.fromHtml(blockShare));
                    holder.txtMobile.setText(item.mobile_no);
                    holder.imgTotal.setImageDrawable(drawable);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    holder.txtName.setText("");
                    holder.txtStatus.setText("");
                    holder.txtMobile.setText("");
                    holder.imgTotal.setImageDrawable(drawable);
                }

                holder.txtMobile.setVisibility(View.GONE);

            } else {

                try {

                    holder.txtName.setText(item.username);
                    holder.txtStatus.setText(Html.fromHtml(blockShare));
                    holder.txtMobile.setText(item.mobile_no);
                    holder.imgTotal.setImageDrawable(drawable);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    holder.txtName.setText("");
                    holder.txtStatus.setText("");
                    holder.txtMobile.setText("");
                    holder.imgTotal.setImageDrawable(drawable);
                }

                holder.txtMobile.setVisibility(View.VISIBLE);

            }

        }

    }

    @Override
    public int getItemCount() {
        // Throws if networkList.content is null. A list handed on by onPostExecute has already
        // been checked for non-null content.
        return networkList.content.size();
    }

    /**
     * Looks up the row's views and sets the shared font once per inflated row. Both the row and
     * the share layout send clicks to onClick, which tells them apart by view id.
     */
    class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LinearLayout rowNetworkList, shareLayout;
        private TextView txtStatus;
        private TextView txtName;
        private ImageView imgTotal;
        private TextView txtMobile;

        RecyclerViewHolder(View view) {
            super(view);

            rowNetworkList = (LinearLayout) view.findViewById(R.id.rowNetworkList);

            shareLayout = (LinearLayout) view.findViewById(R.id.shareLayout);

            txtStatus = (TextView) view.findViewById(R.id.txtStatus);
            txtStatus.setTypeface(Utils.font, Typeface.BOLD);

            txtName = (TextView) view.findViewById(R.id.txtName);
            txtName.setTypeface(Utils.font, Typeface.BOLD);

            imgTotal = (ImageView) view.findViewById(R.id.imgTotal);

            txtMobile = (TextView) view.findViewById(R.id.txtMobile);
            txtMobile.setTypeface(Utils.font, Typeface.NORMAL);

            rowNetworkList.setOnClickListener(this);
            shareLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rowNetworkList) {

                // getLayoutPosition gives the row's current place in the layout; this overwrites
                // the shared item field.
                item = networkList.content.get(getLayoutPosition());

                if (item != null) {

                    try {

                        // Compared as a string, so only exactly "0" is skipped and a member
                        // without members does nothing on tap. A member with count "3" and id "42"
                        // posts user_id=42.
                        if (!item.total_user_count.equals("0")) {

                            // Without a connection an error dialog shows and no request starts.
                            if (Utils.isNetworkAvailable(mainActivity)) {
                                new networkRequest(item.id).execute();
                            } else {
                                Utils.showErrorDialog(mainActivity,
                                        Utils.internetErrorTitle, Utils.internetErrorMessage);
                            }

                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            } else if (view.getId() == R.id.shareLayout) {

                // Builds a plain-text share whose referral code is a mobile number, and lets the
                // user pick the app through a chooser.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // item is the shared field here, so the number comes from the row bound or tapped
                // most recently.
                String shareBody = "Please Share more and more to Earn mote "
                        + Utils.incomeType + " with the Referral code: " + item.mobile_no;
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                mainActivity.startActivity(Intent.createChooser(sharingIntent, "Share via"));

            }
        }
    }

    /**
     * Fetches one member's members off the main thread. onPreExecute shows a modal progress
     * dialog, doInBackground posts the id and keeps the raw body, and onPostExecute stacks the
     * parsed list as a new page. Each tap creates a new task, which reads the adapter's activity
     * and fragment fields.
     */
    private class networkRequest extends AsyncTask<String, Void, Boolean> {

        private Dialog progressDialog;
        private String responseString;
        /**
         * Defaults to the signed-in user, but the only constructor replaces it with the tapped
         * member's id, which also names the back stack entry.
         */
        private String user_id = Utils.userId;
        /**
         * Replaced by the Gson result in onPostExecute; it hides the adapter's own networkList
         * inside this task.
         */
        private NetworkItem networkList = new NetworkItem();

        networkRequest(String user_id) {
            this.user_id = user_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A full-screen translucent dialog with a transparent window background, so only the
            // custom progress layout shows; Utils.isDialogCancelable decides whether Back can
            // cancel it.
            progressDialog = new Dialog(mainActivity,
                    android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    Color.TRANSPARENT));
            progressDialog.show();
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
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
                post = new HttpPost(APIConstant.API_NETWORK);

                List<NameValuePair> nameValuePairs = new ArrayList<>(1);
                nameValuePairs.add(new BasicNameValuePair("user_id", user_id));

                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairs);
                formEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                post.setHeader("Accept", "application/json");
                post.setEntity(formEntity);

                DataLoader dataLoader = new DataLoader();
                // The reply comes from DataLoader.secureLoadData, called with the endpoint and the
                // user_id pair.
                response = dataLoader.secureLoadData(APIConstant.API_NETWORK, nameValuePairs);

                entity = response.getEntity();
                if (entity != null) {
                    // The body is read here on the background thread because consuming the entity
                    // can block on the network.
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
            // Once the user has left the list (another page, or the activity is gone), nothing is
            // stacked or shown.
            if (!(networkFragment == null ? advanceNetworkFragment : networkFragment).isAdded()) {
                return;
            }
            super.onPostExecute(aBoolean);

            // Dismissed before the result is handled, so it does not stay over the error dialog or
            // the new page.
            progressDialog.dismiss();

            if (aBoolean) {
                try {

                    Gson gson = new Gson();
                    // Gson returns null for an empty body. In that case the else branch reads
                    // networkList.message, which throws into the catch. A null status also throws
                    // there, so both cases end in the generic error dialog.
                    networkList = gson.fromJson(responseString, NetworkItem.class);

                    if (networkList != null && networkList.content != null && networkList.status.equals("success")) {

                        // The new page gets the parsed list before it is added over
                        // container_body. The current list is hidden, not removed, and the
                        // transaction goes on the back stack under the member id, so Back pops the
                        // new page and shows the hidden list again.
                        AdvanceNetworkFragment fragment = new AdvanceNetworkFragment();
                        fragment.setNetworkList(networkList);

                        mainActivity.getSupportFragmentManager().beginTransaction()
                                .add(R.id.container_body, fragment)
                                .addToBackStack(user_id)
                                .hide(networkFragment == null ? advanceNetworkFragment : networkFragment)
                                .commit();

                        // On success the server's message shows as a short toast.
                        Toast.makeText(mainActivity, networkList.message, Toast.LENGTH_SHORT).show();

                    } else {
                        Utils.showErrorDialog(mainActivity, "Error in Request", networkList.message);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Utils.showErrorDialog(mainActivity,
                            Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
                }

            } else {
                Utils.showErrorDialog(mainActivity,
                        Utils.internetErrorTitle, Utils.internetErrorMessage);
            }

        }
    }

}
