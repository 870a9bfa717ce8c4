/*
 * Starts password recovery by asking the server to send a one-time code for the entered number.
 * otpTask posts the number in the background, and parseOTPResponse shows a blocked notice or an
 * error dialog, or stores Utils.userId and opens the code dialog. In that dialog, typing exactly
 * six characters or pressing Submit with any non-empty value opens ResetPasswordActivity with the
 * code as the "otp" extra, then closes this activity. The static etOTP points at the dialog's
 * input only while the dialog is open. Back always returns to LoginActivity.
 */
package com.gardaza.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OTPActivity extends Activity {

    private EditText etMobile;
    private TextView txtSendOTP;
    /**
     * Set when the code dialog is built and reset to null when it is dismissed; the text watcher
     * checks it so nothing happens after dismissal.
     */
    public static EditText etOTP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        etMobile = (EditText) findViewById(R.id.etMobile);
        etMobile.setTypeface(Utils.font);
        // Uses the shared Utils.textBoxSize height, as the code input does.
        etMobile.getLayoutParams().height = Utils.textBoxSize;

        txtSendOTP = (TextView) findViewById(R.id.txtSendOTP);
        txtSendOTP.setTypeface(Utils.font);
        txtSendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty string is rejected; input made only of spaces passes and is sent.
                if (etMobile.getText().toString().equals("")) {
                    Toast.makeText(OTPActivity.this, "Please Enter Your ID", Toast.LENGTH_SHORT).show();
                } else {
                    // Checking the network first shows the error dialog without starting the task
                    // or the progress dialog.
                    if (Utils.isNetworkAvailable(OTPActivity.this)) {
                        new otpTask().execute(APIConstant.API_FORGOT_PASSWORD);
                    } else {
                        Utils.showErrorDialog(OTPActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
                    }
                }
            }
        });
    }

    //opening verify otp dialog
    private void OpenOTPDialog() {
        // Builds the code-entry dialog. It cannot be cancelled by back or an outside tap, so
        // Cancel, Submit or auto-submit is the only way out.
        final Dialog dialog = new Dialog(OTPActivity.this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_otp);
        dialog.setCancelable(false);
        // Cancel and both submit paths all dismiss the dialog, so this listener is the single
        // place where etOTP is cleared.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                etOTP = null;
            }
        });

        etOTP = (EditText) dialog.findViewById(R.id.etOTP);
        etOTP.setTypeface(Utils.font);
        etOTP.setHint("Verify OTP");
        etOTP.getLayoutParams().height = Utils.textBoxSize;
        etOTP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etOTP != null) {
                    // Auto-submit needs exactly six characters; for example, typing the sixth
                    // digit of 123456 opens ResetPasswordActivity without pressing Submit, while
                    // pasting seven characters at once does not match.
                    if (s.toString().length() == 6) {
                        Intent intent = new Intent(OTPActivity.this, ResetPasswordActivity.class);
                        // The text is read before dismiss() because the dismiss listener sets
                        // etOTP to null.
                        intent.putExtra("otp", etOTP.getText().toString());
                        startActivity(intent);
                        dialog.dismiss();
                        finish();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        // The number shown comes from etMobile at the moment the dialog opens and is rendered in
        // bold, underlined colour by Html.fromHtml.
        String message = "The Verification Code has been sent to: <b><u><font color='#2a98ff'><br>" + etMobile.getText().toString() + "</br></b></u></font> " + "<br><br>Please Verify the OTP.</br></br>";
        txtMessage.setText(Html.fromHtml(message));

        TextView txtCancel = (TextView) dialog.findViewById(R.id.txtCancel);
        txtCancel.setTypeface(Utils.font);
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView txtSubmit = (TextView) dialog.findViewById(R.id.txtSubmit);
        txtSubmit.setTypeface(Utils.font);
        txtSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the auto-submit, Submit accepts a code of any non-empty length.
                if (TextUtils.isEmpty(etOTP.getText().toString())) {
                    Toast.makeText(OTPActivity.this, "Please Enter the OTP", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(OTPActivity.this, ResetPasswordActivity.class);
                    intent.putExtra("otp", etOTP.getText().toString());
                    startActivity(intent);
                    dialog.dismiss();
                    finish();
                }
            }
        });

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back opens LoginActivity and finishes this activity instead of returning to whatever
        // screen came before.
        Intent intent = new Intent(OTPActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Routes on status. A "success" reply must contain user_status, or getString throws and the
     * generic error dialog is shown. A blocked user sees the block dialog; anyone else gets
     * Utils.userId set and the code dialog. For "fail" or any other status, a dialog appears only
     * when the reply has a message.
     */
    private void parseOTPResponse(String responseString) {
        try {
            final JSONObject responseObj = new JSONObject(responseString);
            if (responseObj.getString("status").equals("success")) {
                if (responseObj.getString("user_status").toLowerCase().equals("blocked")) {
                    showBlockedDialog();
                } else {
                    // Stored in the shared Utils.userId for use after this activity finishes; an
                    // absent user_id becomes an empty string.
                    Utils.userId = responseObj.has("user_id") ? responseObj.getString("user_id") : "";
                    OpenOTPDialog();
                }
            } else if (responseObj.getString("status").equals("fail")) {
                if (responseObj.has("message")) {
                    // Uses the four-argument showErrorDialog, with true, unlike the branch below.
                    Utils.showErrorDialog(this, "Response from Server", responseObj.getString("message"), true);
                }
            } else {
                if (responseObj.has("message")) {
                    Utils.showErrorDialog(this, "Response from Server", responseObj.getString("message"));
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showErrorDialog(this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Cannot be cancelled; Exit App dismisses it and finishes this activity.
     */
    private void showBlockedDialog() {
        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_block);
        dialog.setCancelable(false);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        txtMessage.setText("Your Behaviour Seems like a Spam or You Clicked more Ads than our Policy");
        txtMessage.setGravity(Gravity.CENTER);
        txtMessage.setTextColor(getResources().getColor(R.color.colorRed));

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText("You Are Blocked");
        txtTitle.setBackgroundColor(getResources().getColor(R.color.colorRedAA));

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Utils.font, Typeface.BOLD);
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        txtOkay.setBackgroundResource(R.drawable.round_btn_selector_red);
        txtOkay.setText("Exit App");

        dialog.show();
    }

    /**
     * Posts the entered number as mobile_no to the URL given to execute() and passes the reply to
     * parseOTPResponse on the UI thread.
     */
    private class otpTask extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;
        private String mobileNo, responseString;

        otpTask() {
            // Read on the UI thread at construction, so the value sent is fixed when the button is
            // pressed.
            mobileNo = etMobile.getText().toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(OTPActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            // A transparent window background, so only the dialog's layout is drawn over the
            // activity.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, OTPActivity.this));
            progressBar.getIndeterminateDrawable().setBounds(bounds);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // True only when the response has a body; any exception gives false and the internet
            // error dialog.
            Boolean result = false;
            try {
                System.out.println("Send Url   " + params[0]);
                HttpPost httpPost = new HttpPost(params[0]);
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
                nameValuePair.add(new BasicNameValuePair("mobile_no", mobileNo));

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
            // The progress dialog is dismissed first so it never stays over the dialogs opened
            // below.
            progressDialog.dismiss();

            if (result) {
                parseOTPResponse(responseString);
            } else {
                // A failure here only shows the error dialog; the entered number stays, so the
                // user can press the button again.
                Utils.showErrorDialog(OTPActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }
}
