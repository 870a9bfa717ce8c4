/*
 * On tap, the two fields are checked in this order: password not empty, at least 6 characters,
 * confirmation not empty, and both equal; the first check that fails shows a toast. If there is a
 * network, resetPasswordTask posts user_id, the "otp" extra and the password to
 * APIConstant.API_RESET_PASSWORD in the background. parseResetPasswordResponse then acts on the
 * JSON reply. Utils.userId must already hold the user's id. Back and a successful reset both open
 * LoginActivity and finish this screen.
 */
package com.gardaza.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardaza.APIConstant;
import com.gardaza.R;
import com.gardaza.Utils;
import com.gardaza.https.DataLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened by OTPActivity with the OTP the user entered: a new password and its confirmation for
 * Utils.userId, sent to the server with that OTP, which checks it; on success back to the login screen.
 */
public class ResetPasswordActivity extends Activity {

    private EditText etPassword, etConfirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        etPassword = (EditText) findViewById(R.id.etPassword);
        etPassword.setTypeface(Utils.font);
        // The height is set before the first layout pass, so the field has the size of
        // Utils.textBoxSize when it is first drawn.
        etPassword.getLayoutParams().height = Utils.textBoxSize;

        etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);
        etConfirmPassword.setTypeface(Utils.font);
        etConfirmPassword.getLayoutParams().height = Utils.textBoxSize;

        TextView txtResetPassword = (TextView) findViewById(R.id.txtResetPassword);
        txtResetPassword.setTypeface(Utils.font);
        txtResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etPassword.getText().toString().equals("")) {
                    Toast.makeText(ResetPasswordActivity.this, "Please Enter the Password", Toast.LENGTH_SHORT).show();
                } else if (etPassword.getText().toString().length() < 6) {
                    Toast.makeText(ResetPasswordActivity.this, "Password Should be minimum 6 Character", Toast.LENGTH_SHORT).show();
                } else if (etConfirmPassword.getText().toString().equals("")) {
                    Toast.makeText(ResetPasswordActivity.this, "Please Enter the Confirm Password", Toast.LENGTH_SHORT).show();
                } else if (!etConfirmPassword.getText().toString().equals(etPassword.getText().toString())) {
                    Toast.makeText(ResetPasswordActivity.this, "Password Do Not Match", Toast.LENGTH_SHORT).show();
                } else {
                    // Only the connection at this moment is checked; a later network failure shows
                    // the same internet error from onPostExecute.
                    if (Utils.isNetworkAvailable(ResetPasswordActivity.this)) {
                        new resetPasswordTask().execute(APIConstant.API_RESET_PASSWORD);
                    } else {
                        Utils.showErrorDialog(ResetPasswordActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back always opens the login screen instead of returning to the previous screen, so the
        // OTP step is not reopened.
        Intent intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void parseResetPasswordResponse(String responseString) {
        try {
            JSONObject responseObj = new JSONObject(responseString);
            // getString throws if "status" is missing; that goes to the catch block and the
            // generic error dialog.
            if (responseObj.getString("status").equals("success")) {
                if (responseObj.has("message")) {
                    Toast.makeText(ResetPasswordActivity.this, responseObj.getString("message"), Toast.LENGTH_SHORT).show();
                }
                Intent intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            } else if (responseObj.has("message")) {
                Utils.showErrorDialog(this, "Response from Server", responseObj.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showErrorDialog(this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * The field initializers run on the main thread when onClick creates the task, so the password
     * and the otp extra are read there, before the work moves to the background.
     */
    private class resetPasswordTask extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;
        private String password = etPassword.getText().toString();
        /**
         * Null when the activity was started without an "otp" extra.
         */
        private String otp = getIntent().getStringExtra("otp");
        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(ResetPasswordActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            // Follows the same server setting as the app's other dialogs, so while it is false the
            // spinner cannot be dismissed with Back.
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
            // The old drawable's bounds are saved and applied to the new one, so the spinner keeps
            // its size and place; style 1 is the nexus rotation cross.
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, ResetPasswordActivity.this));
            progressBar.getIndeterminateDrawable().setBounds(bounds);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                nameValuePair.add(new BasicNameValuePair("user_id", Utils.userId));
                nameValuePair.add(new BasicNameValuePair("otp", otp));
                nameValuePair.add(new BasicNameValuePair("password", password));

                DataLoader dataLoader = new DataLoader();
                // params[0] is the URL passed to execute; this call blocks until the reply
                // arrives.
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0], nameValuePair);
                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    // Any response body counts as success here, whatever the HTTP status; the
                    // reply's meaning is decided when the JSON is parsed.
                    responseString = EntityUtils.toString(httpEntity);
                    return true;
                }
            } catch (Exception ex) {
                // any failure is reported as a connection error
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The spinner is closed before either outcome is shown.
            progressDialog.dismiss();
            if (result) {
                parseResetPasswordResponse(responseString);
            } else {
                Utils.showErrorDialog(ResetPasswordActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }
}
