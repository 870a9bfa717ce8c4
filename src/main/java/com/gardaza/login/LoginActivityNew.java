/*
 * Signs the user in with Google Sign-In, registers the account with the app's server, and then
 * opens the next screen. onCreate must run first because it builds the GoogleApiClient that every
 * later call uses. Silent sign-in in onStart, the login button and onActivityResult all end in
 * handleSignInResult, which copies the account details into fields and starts sendUserDetail. That
 * task reads the fields on a background thread, downloads and encodes the photo, and posts
 * everything with the referral code. It then hands the reply to parseJSONResponse, which opens the
 * next screen, or shows a dialog and signs out.
 */
package com.gardaza.login;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.gardaza.APIConstant;
import com.gardaza.R;
import com.gardaza.Utils;
import com.gardaza.ads.FullScreenAds;
import com.gardaza.https.DataLoader;
import com.gardaza.menu.MainActivity;
import com.gardaza.profile.ProfileActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivityNew extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    TextView txtLoginWithGmail;
    private static final String TAG = MainActivity.class.getSimpleName();
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code that onActivityResult matches to recognise the reply from the sign-in intent;
     * replies with any other code are not handled there.
     */
    private static final int RC_SIGN_IN = 7;

    /**
     * Photo bitmap, assigned only on the background thread in sendUserDetail and then read by
     * getBase64FromBitmap; it stays null when the account has no photo address.
     */
    private Bitmap bmp;
    private Uri personPhoto;
    /**
     * Filled by handleSignInResult on success and sent as form fields by sendUserDetail, which
     * reads them when doInBackground runs rather than when the task is constructed.
     */
    private String userName = "", emailAddress = "", googleAccountId = "";
    /**
     * Read once, in the sendUserDetail constructor, so text typed after a post starts is not sent
     * with that post.
     */
    EditText etReferralNo;


    /**
     * The client is built with enableAutoManage, so it connects and disconnects with the
     * activity's lifecycle and reports connection problems to onConnectionFailed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);

        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // Logo takes half the screen in each direction; for example a 1080x1920 screen gives a
        // 540x960 image.
        imageView.getLayoutParams().width = Utils.screenWidth / 2;
        imageView.getLayoutParams().height = Utils.screenHeight / 2;

        etReferralNo = (EditText) findViewById(R.id.etReferralNo);
        etReferralNo.setTypeface(Utils.font, Typeface.BOLD);
        // Height is a thirteenth of the screen height with integer division, for example 1920 / 13
        // = 147 pixels.
        etReferralNo.getLayoutParams().height = Utils.screenHeight / 13;

        txtLoginWithGmail = (TextView) findViewById(R.id.txtLoginWithGmail);
        txtLoginWithGmail.setTypeface(Utils.font, Typeface.BOLD);
        txtLoginWithGmail.setOnClickListener(this);


        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    /**
     * Opens the Google account picker; its reply arrives in onActivityResult tagged with
     * RC_SIGN_IN.
     */
    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Called after every failed server login so the cached account is cleared; without it, the
     * silent sign-in in the next onStart would succeed and post the same details again. Exceptions
     * from the call are printed and swallowed.
     */
    private void signOut() {
        try {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            updateUI(false);
                        }
                    });

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void revokeAccess() {
        Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        updateUI(false);
                    }
                });
    }

    /**
     * Shared end point for cached, silent and interactive sign-in. Because onStart calls silent
     * sign-in each time the activity starts, a still-valid account triggers a new server post on
     * every start until signOut clears it.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();

            userName = acct.getDisplayName();
            emailAddress = acct.getEmail();
            googleAccountId = acct.getId();

            // a web address: the picture is downloaded with the sign-in request
            personPhoto = acct.getPhotoUrl();

            // Must come after the three fields and personPhoto are set, since the background
            // thread reads them when it runs.
            new sendUserDetail().execute(APIConstant.API_INIT);
            updateUI(true);
        } else {
            updateUI(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtLoginWithGmail: {
                // The network is checked before the picker opens, so an offline user gets the
                // error dialog instead of a sign-in that could not reach the server.
                if (Utils.isNetworkAvailable(this)) {
                    signIn();
                } else {
                    Utils.showErrorDialog(this, Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
            break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The result passes through the same handler as silent sign-in, so both paths lead to
            // the same server post.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Either completes at once from cached credentials or stays pending until the silent
        // attempt finishes; both branches below call handleSignInResult.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
        if (opr.isDone()) {
            // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
            // and the GoogleSignInResult will be available instantly.
            Log.d(TAG, "Got cached sign-in");
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            // Otherwise wait for the silent sign-in attempt to finish.
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult googleSignInResult) {
                    handleSignInResult(googleSignInResult);
                }
            });
        }

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only logged; the sign-in flow is not stopped or retried here.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    private void updateUI(boolean signedIn) {
    }

    /**
     * Routes on the server's status. With "success", user data, general data and the menu are
     * stored through Utils. Then FullScreenAds (when Utils.customAdsStatus is set) or MainActivity
     * opens, unless user_status is blocked or pending. "fail", "update" and any other status show
     * a dialog and sign out. A missing status or message, or malformed JSON, throws JSONException
     * and ends in the generic error dialog plus signOut.
     */
    private void parseJSONResponse(String responseString) {
        try {
            JSONObject responseObj = new JSONObject(responseString);

            if (responseObj.getString("status").equals("success")) {
                if (responseObj.has("content")) {
                    // The details are stored from the response and then read back through
                    // Utils.getUserDetail, so the stored copy is loaded before the next screen
                    // opens.
                    Utils.setUserDetail(responseObj, this);

                    //get user detail
                    Utils.getUserDetail(this);
                }
                // Runs for every success reply, whether or not it carries content.
                Utils.setData(responseObj, this);
                Utils.setMenu(responseString, this);

                if (responseObj.has("user_status")) {
                    // The check ignores case, so "Blocked" and "PENDING" match. Such a user stays
                    // on this screen: no screen opens, the login flag is not set and the activity
                    // is not finished, though the message toast below still appears.
                    if (responseObj.getString("user_status").toLowerCase().equals("blocked") || responseObj.getString("user_status").toLowerCase().equals("pending")) {

                    } else {
                        if (Utils.customAdsStatus) {
                            Intent intent = new Intent(this, FullScreenAds.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(this, MainActivity.class);
                            startActivity(intent);
                        }

                        // The login flag is recorded only on the paths that leave for the next
                        // screen.
                        Utils.setLoginDetail(this, true);
                        finish();
                    }
                } else {

                    // A reply with no user_status at all is treated the same as an active user.
                    if (Utils.customAdsStatus) {
                        Intent intent = new Intent(this, FullScreenAds.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, MainActivity.class);
                        startActivity(intent);
                    }

                    Utils.setLoginDetail(this, true);
                    finish();
                }

                // finish() does not end this method, so the message is still shown as a toast
                // after navigation has started.
                if (responseObj.has("message")) {
                    Toast.makeText(this, responseObj.getString("message"), Toast.LENGTH_SHORT).show();
                }

            } else if (responseObj.getString("status").equals("fail")) {
                // If message is absent, getString throws and the catch block shows the generic
                // error instead.
                Utils.showErrorDialog(this, "Error in Login", responseObj.getString("message"));
                signOut();
            } else if (responseObj.getString("status").equals("update")) {
                // This value is later parsed as a Uri and opened with ACTION_VIEW, so it must be a
                // form that some app can view.
                String package_name = responseObj.getString("package_name");
                showUpdateDialog(responseObj.getString("message"), package_name);
                signOut();
            } else {
                Utils.showErrorDialog(this, "Error in Login", responseObj.getString("message"));
                signOut();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showErrorDialog(this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            signOut();
        }
    }

    /**
     * The dialog cannot be cancelled, so its only exit is Update Now. That button opens the link
     * and then closes this activity, whether or not the link opened.
     */
    private void showUpdateDialog(String message, final String package_name) {
        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);
        dialog.setCancelable(false);

        final TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER);

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText("Update the App");

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Utils.font, Typeface.BOLD);
        txtOkay.setText("Update Now");
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If no app can handle the Uri, startActivity throws; the exception is printed
                    // and the dialog and activity still close.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(package_name)));

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                dialog.dismiss();
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Compresses bmp as JPEG at quality 20 and encodes it with Base64.DEFAULT, which inserts line
     * breaks. Any failure, including a null bmp when there is no photo, leaves the initial empty
     * result.
     */
    public String getBase64FromBitmap() {
        String encodedImage = "";
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 20, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();

            encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch (Exception ex) {
        }
        return encodedImage;
    }

    /**
     * Posts the signed-in account's details to the URL given to execute() and passes the reply to
     * parseJSONResponse on the UI thread.
     */
    private class sendUserDetail extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;
        private String imeiNo, responseString, referralCode;

        /**
         * Runs on the UI thread when handleSignInResult creates the task, so the EditText can be
         * read here.
         */
        sendUserDetail() {
            imeiNo = Utils.imeiNo;
            referralCode = etReferralNo.getText().toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(LoginActivityNew.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            // Whether the user can cancel the dialog comes from Utils.isDialogCancelable.
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
            // The old drawable's bounds are saved and applied to the replacement so the custom
            // spinner is drawn at the same size.
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, LoginActivityNew.this));
            progressBar.getIndeterminateDrawable().setBounds(bounds);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // True only when the response has a body. Any exception, including one from the photo
            // download, gives false and shows the internet error.
            Boolean result = false;
            try {
                HttpPost httpPost = new HttpPost(params[0]);
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                nameValuePair.add(new BasicNameValuePair("username", userName));
                nameValuePair.add(new BasicNameValuePair("email", emailAddress));
                nameValuePair.add(new BasicNameValuePair("google_account_id", googleAccountId));
                nameValuePair.add(new BasicNameValuePair("referral_code", referralCode));
                nameValuePair.add(new BasicNameValuePair("imei_no", imeiNo));
                // The photo is downloaded here because network access cannot run on the UI thread;
                // without a photo address bmp keeps any earlier value.
                if (personPhoto != null) {
                    bmp = ProfileActivity.getBitmapFromURL(personPhoto.toString());
                }
                nameValuePair.add(new BasicNameValuePair("logo", getBase64FromBitmap()));
                nameValuePair.add(new BasicNameValuePair("version_code", Utils.version_code));

                UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePair);
                urlEncodedFormEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(urlEncodedFormEntity);

                DataLoader dataLoader = new DataLoader();
                // The request is sent by DataLoader.secureLoadData with the same URL and pairs
                // list.
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0], nameValuePair);
                HttpEntity httpEntity = httpResponse.getEntity();

                if (httpEntity != null) {
                    // Only the raw text is kept here; parsing waits for onPostExecute so the UI
                    // work happens on the main thread.
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    result = true;
                }

            } catch (Exception ex) {
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog is dismissed first in both branches, before any navigation, dialog or
            // finish that follows.
            progressDialog.dismiss();
            if (result) {
                parseJSONResponse(responseString);
            } else {
                Utils.showErrorDialog(LoginActivityNew.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
                // A network failure also signs out, so the next onStart does not silently post
                // again.
                signOut();
            }
        }
    }
}
