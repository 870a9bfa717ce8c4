/*
 * Collects sign-up details, checks them on the device, and registers the user in two network round
 * trips. Tapping the sign-up text runs the field checks in a fixed order. Once every check passes,
 * the terms box is ticked and a network is present, getOTP posts the form, and a "success" status
 * opens a dialog for the one-time code. A six-character code, or the submit button, starts
 * sendRegistrationDetail, which posts the same fields plus the code. parseRegistrationResponse
 * then stores the returned data and routes to the main screen or to a pending or blocked notice.
 * Each AsyncTask copies the field text when it is constructed, shows a progress overlay while it
 * works, and hands the body to a parse method on the UI thread.
 */
package com.gardaza.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.gardaza.APIConstant;
import com.gardaza.Init;
import com.gardaza.R;
import com.gardaza.Utils;
import com.gardaza.https.DataLoader;
import com.gardaza.menu.MainActivity;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for new users; pressing back returns to LoginActivity rather than to whatever screen came
 * before.
 */
public class RegistrationActivity extends Activity {
    //Variable
    private EditText etReferralNo, etMobile, etPassword, etEmail, etConfirmPassword,etMobile1;
    private TextView txtRegistration, txtTerms;
    /**
     * Holds the HTML list built by parseTermsAndConditionResponse; it is reset to empty before
     * each rebuild, so a second tap on the terms link does not append a duplicate list.
     */
    private String TermsAndCondition = "";

    //Object Variable
    private CheckBox chkTermsAndCondition;
    /**
     * Last Gson-parsed terms reply; it is replaced on every fetch and may be null when Gson yields
     * nothing.
     */
    private TermAndConditionItem termAndConditionItem;
    /**
     * Static so the OTP dialog and sendRegistrationDetail share one field. It is non-null only
     * while the OTP dialog is open, because dismissing the dialog sets it back to null, and
     * sendRegistrationDetail reads it in a field initializer.
     */
    public static EditText etOTP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        //Find ID
        chkTermsAndCondition = (CheckBox) findViewById(R.id.chkTermsAndCondition);
        chkTermsAndCondition.setTypeface(Utils.font, Typeface.BOLD);
        txtTerms = (TextView) findViewById(R.id.txtTerms);
        txtTerms.setPaintFlags(txtTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtTerms.setTypeface(Utils.font, Typeface.BOLD);
        txtTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is created on every tap because an AsyncTask instance can run only
                // once; this path checks no connectivity first, so an offline failure shows up as
                // the task's connection error.
                new getTermsAndCondition().execute(APIConstant.API_T_AND_C);
            }
        });

        etReferralNo = (EditText) findViewById(R.id.etReferralNo);
        etReferralNo.setTypeface(Utils.font);
        // The pixel height from Utils is written into the existing layout params, so the view must
        // already be inflated by setContentView above.
        etReferralNo.getLayoutParams().height = Utils.textBoxSize;
        etEmail = (EditText) findViewById(R.id.etEmail);
        etEmail.setTypeface(Utils.font);
        etEmail.getLayoutParams().height = Utils.textBoxSize;
        etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);
        etConfirmPassword.setTypeface(Utils.font);
        etConfirmPassword.getLayoutParams().height = Utils.textBoxSize;
        etPassword = (EditText) findViewById(R.id.etPassword);
        etPassword.setTypeface(Utils.font);
        etPassword.getLayoutParams().height = Utils.textBoxSize;
        etMobile = (EditText) findViewById(R.id.etMobile);
        etMobile.setTypeface(Utils.font);
        etMobile.getLayoutParams().height = Utils.textBoxSize;

        txtRegistration = (TextView) findViewById(R.id.txtRegistration);
        txtRegistration.setTypeface(Utils.font);
        txtRegistration.setText("SIGN UP");
        txtRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run top to bottom and stop at the first failure, so each tap shows at
                // most one toast. Example: referral "ABC12", a valid email and mobile "98765" pass
                // the first three checks, then fail the length check, and the password is never
                // examined.
                if (etReferralNo.getText().toString().equals("")) {
                    Toast.makeText(RegistrationActivity.this, "Please Enter the Referral Number", Toast.LENGTH_SHORT).show();
                }else if (etEmail.getText().toString().equals("")){
                    Toast.makeText(RegistrationActivity.this, "Please Enter the Email", Toast.LENGTH_SHORT).show();
                }else if (!Patterns.EMAIL_ADDRESS.matcher(etEmail.getText().toString()).matches()) {
                    Toast.makeText(getApplicationContext(), "Please Enter valid Email", Toast.LENGTH_SHORT).show();
                }else if (etMobile.getText().toString().equals("")) {
                    Toast.makeText(RegistrationActivity.this, "Please Enter the Mobile Number", Toast.LENGTH_SHORT).show();
                } else if (etMobile.getText().toString().length() != 10) {
                    Toast.makeText(RegistrationActivity.this, "Please Enter the Valid Mobile Number", Toast.LENGTH_SHORT).show();
                } else if(etMobile.getText().toString().equals(etReferralNo.getText().toString())){
                    Toast.makeText(RegistrationActivity.this, "Mobile Number and Referral Code Can not be Same.", Toast.LENGTH_SHORT).show();
                }else if (etPassword.getText().toString().equals("")) {
                    Toast.makeText(RegistrationActivity.this, "Please Enter the Password", Toast.LENGTH_SHORT).show();
                } else if (etPassword.getText().toString().length() < 6) {
                    Toast.makeText(RegistrationActivity.this, "Password Should be minimum 6 Character", Toast.LENGTH_SHORT).show();
                } else if (etConfirmPassword.getText().toString().equals("")) {
                    Toast.makeText(RegistrationActivity.this, "Please Enter the Confirm Password", Toast.LENGTH_SHORT).show();
                } else if(!etConfirmPassword.getText().toString().equals(etPassword.getText().toString())){
                    Toast.makeText(RegistrationActivity.this, "Password Do Not Match", Toast.LENGTH_SHORT).show();
                }else {
                    // The terms box is only checked once all field checks have passed.
                    if (!chkTermsAndCondition.isChecked()) {
                        Toast.makeText(RegistrationActivity.this, "Please Read the Terms and Condition and Accept the Term and Condition", Toast.LENGTH_SHORT).show();
                    } else {
                        // This is the only path that tests connectivity before starting a request;
                        // when offline, no task is created.
                        if (Utils.isNetworkAvailable(RegistrationActivity.this)) {
                            new getOTP().execute(APIConstant.API_SIGN_UP);
                        } else {
                            Utils.showErrorDialog(RegistrationActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
                        }
                    }
                }
            }
        });

        TextView lblReferral = (TextView) findViewById(R.id.lblReferral);
        lblReferral.setTypeface(Utils.font, Typeface.BOLD);
        lblReferral.setText("* Referral Code");

        TextView lblEmail = (TextView) findViewById(R.id.lblEmail);
        lblEmail.setTypeface(Utils.font, Typeface.BOLD);
        lblEmail.setText("* Email Address");

        TextView lblMobile = (TextView) findViewById(R.id.lblMobile);
        lblMobile.setTypeface(Utils.font, Typeface.BOLD);
        lblMobile.setText("* Mobile Number");

        TextView lblPassword = (TextView) findViewById(R.id.lblPassword);
        lblPassword.setTypeface(Utils.font, Typeface.BOLD);
        lblPassword.setText("* Password");

        TextView lblPassword1 = (TextView) findViewById(R.id.lblPassword1);
        lblPassword1.setTypeface(Utils.font, Typeface.BOLD);
        lblPassword1.setText("* Re-Type Password");
    }

    @Override
    public void onBackPressed() {
        // Starts LoginActivity explicitly and finishes this screen, then the default back handling
        // still runs as well.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the first-step reply. A "success" status opens the OTP dialog. "fail" and any other
     * status both show the server message under the same title, differing only in the extra true
     * argument passed to Utils.showErrorDialog. Without a "message" key, nothing is shown at all.
     */
    private void parseOTPResponse(String responseString) {
        try {
            JSONObject responseObj = new JSONObject(responseString);
            // getString throws JSONException when "status" is absent, and malformed JSON throws in
            // the constructor above; both reach the catch block and its generic error dialog.
            if (responseObj.getString("status").equals("success")) {
                 OpenOTPDialog();
            }else if(responseObj.getString("status").equals("fail")){
                if(responseObj.has("message")){
                    Utils.showErrorDialog(RegistrationActivity.this,"Error in Registration",responseObj.getString("message"),true);
                }
            } else {
                if (responseObj.has("message")) {
                    Utils.showErrorDialog(RegistrationActivity.this, "Error in Registration", responseObj.getString("message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showErrorDialog(RegistrationActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Handles the final reply. On success, the Utils storage calls all run before any routing, so
     * whatever they save is in place before MainActivity starts. The user_status value then
     * chooses among the blocked dialog, the pending dialog and a normal login.
     */
    private void parseRegistrationResponse(String responseString) {
        try {
            JSONObject responseObj = new JSONObject(responseString);
            if (responseObj.getString("status").equals("success")) {
                // User detail is stored only when the reply carries "content"; setData and setMenu
                // below run on every successful reply, and setMenu receives the raw string rather
                // than the parsed object.
                if (responseObj.has("content")) {
                    Utils.setUserDetail(responseObj, RegistrationActivity.this);
                    Utils.getUserDetail(RegistrationActivity.this);
                }
                Utils.setData(responseObj, RegistrationActivity.this);
                Utils.setMenu(responseString, RegistrationActivity.this);
                if (responseObj.has("user_status")) {
                    // user_status is lowercased, so "Blocked" or "BLOCKED" both match, and any
                    // other value such as "active" counts as an ordinary login.
                    // getString("message") throws when the key is missing, which sends the whole
                    // reply to the generic exception dialog.
                    if (responseObj.getString("user_status").toLowerCase().equals("blocked")) {
                        showBlockedDialog(responseObj.getString("message"));
                    }else if(responseObj.getString("user_status").toLowerCase().equals("pending")){
                        showPendingDialog(responseObj.getString("message"));
                    } else {
                        // The login flag is set only on the two normal-login paths; the blocked
                        // and pending branches never set it.
                        Utils.setLoginDetail(RegistrationActivity.this, true);
                        Intent intent = new Intent(RegistrationActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    Utils.setLoginDetail(RegistrationActivity.this, true);
                    Intent intent = new Intent(RegistrationActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
                // Runs after the routing choice, so the server message toast also appears over the
                // pending or blocked dialog, or while this screen finishes.
                if (responseObj.has("message")) {
                    Toast.makeText(RegistrationActivity.this, responseObj.getString("message"), Toast.LENGTH_SHORT).show();
                }

            } else if (responseObj.getString("status").equals("fail")) {
                if (responseObj.has("message")) {
                    Utils.showErrorDialog(RegistrationActivity.this, "Error in Registration", responseObj.getString("message"), true);
                }
            } else {
                if (responseObj.has("message")) {
                    Utils.showErrorDialog(RegistrationActivity.this, "Error in Registration", responseObj.getString("message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showErrorDialog(RegistrationActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Maps the reply to TermAndConditionItem with Gson. The catch takes any Exception, not only
     * JSON errors, so a Gson syntax error or a null status (a NullPointerException from equals)
     * also ends in the generic dialog.
     */
    private void parseTermsAndConditionResponse(String responseString) {
        try {
            Gson gson = new Gson();
            termAndConditionItem = gson.fromJson(responseString, TermAndConditionItem.class);
            // Null checks on the item and its content come first, so status is only read on a
            // parsed object that has a content list.
            if (termAndConditionItem != null && termAndConditionItem.content != null && termAndConditionItem.status.equals("success")) {
                TermsAndCondition = "";
                for (int i = 0; i < termAndConditionItem.content.size(); i++) {
                    // Each condition becomes a numbered entry coloured with colorPrimary. With
                    // conditions "A" and "B", the text reads "1." then A, two line breaks, "2."
                    // then B, and two more line breaks.
                    TermsAndCondition = TermsAndCondition + "<font color='" + getResources().getColor(R.color.colorPrimary) + "'><b>" + (i + 1) + ".</font></b> " + termAndConditionItem.content.get(i).condition + "<br><br>";
                }
                // Passing true makes the dialog left-align the list instead of keeping the
                // layout's default alignment.
                showTermsAndConditionDialog(RegistrationActivity.this, "Terms And Condition", TermsAndCondition, true);
            } else {
                Utils.showErrorDialog(RegistrationActivity.this, "Error in Server", "Error to get Response from Server. Please try again");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showErrorDialog(RegistrationActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Second step: posts the sign-up fields together with the OTP to Init.API_OTP_VERIFIED. The
     * field initializers run on the UI thread when the task is constructed, so the request carries
     * the text as it was at that moment, and later edits have no effect.
     */
    private class sendRegistrationDetail extends AsyncTask<String, Void, Boolean> {
        private String referral_code = etReferralNo.getText().toString();
        private String mobileNo = etMobile.getText().toString();
        private String password = etPassword.getText().toString();
        private String email = etEmail.getText().toString();
        private String imeiNo = Utils.imeiNo;
        /**
         * Reads the static etOTP, which throws NullPointerException if the OTP dialog has already
         * been dismissed; that is why both callers create this task before dismissing.
         */
        private String otp = etOTP.getText().toString();

        private String responseString;
        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A full-screen translucent dialog with a transparent window background serves as a
            // progress overlay; whether back can cancel it comes from Utils.isDialogCancelable.
            progressDialog = new Dialog(RegistrationActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
            // The bounds of the layout's indeterminate drawable are saved and copied onto the
            // replacement from Utils.getProgressDrawable, so the new animation draws at the same
            // size and position.
            Rect rect = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, RegistrationActivity.this));
            progressBar.getIndeterminateDrawable().setBounds(rect);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            try {
                HttpClient client = new DefaultHttpClient();
                HttpPost request = new HttpPost(urls[0]);

                // The keys are the server's form field names; the set matches getOTP's plus "otp".
                List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                postParameters.add(new BasicNameValuePair("referral_code", referral_code));
                postParameters.add(new BasicNameValuePair("mobile_no", mobileNo));
                postParameters.add(new BasicNameValuePair("email", email));
                postParameters.add(new BasicNameValuePair("password", password));
                postParameters.add(new BasicNameValuePair("imei_no", imeiNo));
                postParameters.add(new BasicNameValuePair("version_code", Utils.version_code));
                postParameters.add(new BasicNameValuePair("otp", otp));

                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
                formEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

                request.setHeader("Accept", "application/json");
                request.setEntity(formEntity);

                DataLoader dataLoader = new DataLoader();
                // The reply comes from DataLoader.secureLoadData, given the URL and the parameter
                // list.
                HttpResponse response = dataLoader.secureLoadData(urls[0], postParameters);

                HttpEntity httpEntity = response.getEntity();
                if (httpEntity != null) {
                    // The body is read once into responseString. onPostExecute reads it on the UI
                    // thread, and AsyncTask makes writes made in doInBackground visible there.
                    responseString = EntityUtils.toString(response.getEntity());
                    System.out.println("Response String   " + responseString);
                } else {
                    return false;
                }
                return true;
            } catch (Exception e) {
                // any failure is reported as a connection error
            }
            // Any exception ends here as false, including a null response from DataLoader
            // (getEntity then throws), and it is reported as a connection error.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The overlay is dismissed before parsing, so any result dialog or screen change
            // happens without the spinner on top.
            progressDialog.dismiss();
            if (result) {
                // true only means a body arrived; whether registration succeeded is decided by the
                // parsed status.
                parseRegistrationResponse(responseString);
            } else {
                Utils.showErrorDialog(RegistrationActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

    /**
     * First step: posts the same fields without an OTP to API_SIGN_UP. Only a "success" reply
     * leads on to the OTP dialog and then to sendRegistrationDetail.
     */
    private class getOTP extends AsyncTask<String, Void, Boolean> {
        private String referral_code = etReferralNo.getText().toString();
        private String mobileNo = etMobile.getText().toString();
        private String email = etEmail.getText().toString();
        private String password = etPassword.getText().toString();
        private String imeiNo = Utils.imeiNo;
        private String responseString;
        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(RegistrationActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
            Rect rect = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, RegistrationActivity.this));
            progressBar.getIndeterminateDrawable().setBounds(rect);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            try {
                HttpClient client = new DefaultHttpClient();
                HttpPost request = new HttpPost(urls[0]);

                List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                postParameters.add(new BasicNameValuePair("referral_code", referral_code));
                postParameters.add(new BasicNameValuePair("mobile_no", mobileNo));
                postParameters.add(new BasicNameValuePair("email", email));
                postParameters.add(new BasicNameValuePair("password", password));
                postParameters.add(new BasicNameValuePair("imei_no", imeiNo));
                postParameters.add(new BasicNameValuePair("version_code", Utils.version_code));

                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
                formEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

                request.setHeader("Accept", "application/json");
                request.setEntity(formEntity);

                DataLoader dataLoader = new DataLoader();
                HttpResponse response = dataLoader.secureLoadData(urls[0], postParameters);

                HttpEntity httpEntity = response.getEntity();
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                } else {
                    return false;
                }
                return true;
            } catch (Exception e) {
                // any failure is reported as a connection error
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result) {
                // true only means text came back; parseOTPResponse decides between the OTP dialog
                // and a server message.
                parseOTPResponse(responseString);
            } else {
                Utils.showErrorDialog(RegistrationActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }

        }
    }

    /**
     * Builds the non-cancelable OTP dialog. Typing the sixth character submits on its own, while
     * Submit sends any non-empty code. Cancel closes it without a request, and every dismissal
     * clears etOTP through the listener set below.
     */
    private void OpenOTPDialog(){
        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_otp);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Clears the shared reference, so the text watcher's guard stops it from starting
                // another request after the dialog has closed.
                etOTP = null;
            }
        });
        etOTP = (EditText) dialog.findViewById(R.id.etOTP);
        etOTP.setTypeface(Utils.font);
        etOTP.getLayoutParams().height = Utils.textBoxSize;
        etOTP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Skips once etOTP has been cleared by a dismissal.
                if(etOTP!=null) {
                    // Fires when the text length becomes exactly 6: typing "12345" does nothing,
                    // and the sixth digit submits. Pasting six characters at once also submits.
                    if (charSequence.toString().length() == 6) {
                        // The task is constructed before dismiss() so its initializer still finds
                        // etOTP set; reversing these two lines would make the initializer read a
                        // null field.
                        new sendRegistrationDetail().execute(Init.API_OTP_VERIFIED);
                        dialog.dismiss();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font,Typeface.BOLD);
        // Shows both destinations of the code, using the mobile number and the email as currently
        // typed on the form, formatted through Html.fromHtml.
        String message="OTP send to: <b><u><font color='#2a98ff'><br>"+etMobile.getText().toString()+"</br></b></u></font><br><br>And<br><b><u><font color='#2a98ff'><br>"+etEmail.getText().toString()+"</br></b></u></font>";
        txtMessage.setText(Html.fromHtml(message));

        TextView txtCancel = (TextView) dialog.findViewById(R.id.txtCancel);
        txtCancel.setTypeface(Utils.font);
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        TextView txtSubmit = (TextView) dialog.findViewById(R.id.txtSubmit);
        txtSubmit.setTypeface(Utils.font);
        txtSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only emptiness is checked here, so a code of any length from 1 upward is sent,
                // unlike the automatic path, which needs exactly 6.
                if(TextUtils.isEmpty(etOTP.getText().toString())){
                    Toast.makeText(RegistrationActivity.this, "Please Enter the OTP", Toast.LENGTH_SHORT).show();
                }else{
                    new sendRegistrationDetail().execute(Init.API_OTP_VERIFIED);
                    dialog.dismiss();
                }
            }
        });

        dialog.show();

    }
    /**
     * Shown when the server reports a pending user; it cannot be cancelled, and Exit finishes this
     * activity without setting the login flag.
     */
    private void showPendingDialog(String message) {
        final Dialog dialog = new Dialog(RegistrationActivity.this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);
        dialog.setCancelable(false);
        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER);

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText("You Are Pending");

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Utils.font, Typeface.BOLD);
        txtOkay.setText("Exit");
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Blocked-user variant with red message, title and button styling; like the pending dialog, it
     * cannot be cancelled, and its button finishes this activity.
     */
    private void showBlockedDialog(String message) {
        final Dialog dialog = new Dialog(RegistrationActivity.this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_block);
        dialog.setCancelable(false);
        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        txtMessage.setText(message);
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
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        txtOkay.setBackgroundResource(R.drawable.round_btn_selector_red);
        txtOkay.setText("Exit App");

        dialog.show();
    }

    /**
     * A general message dialog used here for the terms. The message is rendered as HTML,
     * isGravityButton true left-aligns it, and the first parameter supplies the dialog's context.
     */
    private void showTermsAndConditionDialog(RegistrationActivity registrationActivity, String title, String message, boolean isGravityButton) {
        final Dialog dialog = new Dialog(registrationActivity, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);
        dialog.setCancelable(false);
        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        txtMessage.setText(Html.fromHtml(message));
        if (isGravityButton) {
            txtMessage.setGravity(Gravity.LEFT);
        }

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText(title);

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Utils.font, Typeface.BOLD);
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Fetches the terms by posting an empty parameter list to the given URL; a successful read is
     * passed to parseTermsAndConditionResponse.
     */
    private class getTermsAndCondition extends AsyncTask<String, Void, Boolean> {
        private String mobileNo = etMobile.getText().toString();
        private String password = etPassword.getText().toString();

        private String responseString;
        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The same overlay as the other tasks, but it keeps the layout's own progress drawable
            // instead of swapping in the one from Utils.
            progressDialog = new Dialog(RegistrationActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            try {
                HttpClient client = new DefaultHttpClient();
                HttpPost request = new HttpPost(urls[0]);

                List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                request.setHeader("Accept", "application/json");
                DataLoader dataLoader = new DataLoader();
                // Called with an empty list, so the request carries no form fields.
                HttpResponse response = dataLoader.secureLoadData(urls[0], postParameters);

                HttpEntity httpEntity = response.getEntity();
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                } else {
                    return false;
                }
                return true;
            } catch (Exception e) {
                // any failure is reported as a connection error
            }
            // Any exception, including a null response, is reported as a connection error.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The overlay is dismissed before the terms dialog or error is shown, so the two do
            // not stack.
            progressDialog.dismiss();
            if (result) {
                parseTermsAndConditionResponse(responseString);
            } else {
                Utils.showErrorDialog(RegistrationActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }
}
