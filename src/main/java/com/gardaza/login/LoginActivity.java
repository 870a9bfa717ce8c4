/*
 * Signs a user in with an ID and password, then routes them by the server's JSON reply. A click on
 * the sign-in label checks that both fields are filled and the network is available, then starts
 * loginTask. The task shows a progress dialog, posts the credentials with the device identifier
 * and version code in the background, and hands the raw reply to parseJSONResponse on the UI
 * thread. That method stores user data through Utils, then opens the main screen or shows a
 * blocked or pending dialog. Sign-up and change-password links replace this screen instead of
 * stacking on it.
 */
package com.gardaza.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardaza.APIConstant;
import com.gardaza.R;
import com.gardaza.Utils;
import com.gardaza.https.DataLoader;
import com.gardaza.menu.MainActivity;

import java.util.ArrayList;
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

public class LoginActivity extends Activity{
	
	private EditText etPassword,etMobile;
	/**
	 * Tracks whether the password is shown as plain text; starts false to match the field's hidden
	 * input type, and only the eye icon's click handler flips it.
	 */
	private boolean isShowPassword = false;
	private ImageView imgShowPassword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		etPassword = (EditText) findViewById(R.id.etPassword);
		etPassword.setTypeface(Utils.font);
		etPassword.getLayoutParams().height = Utils.textBoxSize;
		
		etMobile = (EditText) findViewById(R.id.etMobile);
		etMobile.setTypeface(Utils.font);
		etMobile.getLayoutParams().height = Utils.textBoxSize;
		
		TextView txtLogin = (TextView) findViewById(R.id.txtLogin);
		txtLogin.setTypeface(Utils.font);
		txtLogin.setText("SIGN IN");
		txtLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Only a truly empty string is rejected, so input made of spaces passes and goes
				// to the server.
				if(etMobile.getText().toString().equals("")){
					Toast.makeText(LoginActivity.this, "Please Enter Your ID", Toast.LENGTH_SHORT).show();
				}else if(etPassword.getText().toString().equals("")){
					Toast.makeText(LoginActivity.this, "Please Enter the Password", Toast.LENGTH_SHORT).show();
				}else{
					if(Utils.isNetworkAvailable(LoginActivity.this)){
						// The task object is built here on the UI thread, so its field
						// initializers read both EditTexts now, before any background work starts.
						new loginTask().execute(APIConstant.API_LOGIN);
					}else{
						Utils.showErrorDialog(LoginActivity.this, Utils.internetErrorTitle ,Utils.internetErrorMessage);
					}
				}
			}
		});
		
		TextView txtNewUser= (TextView) findViewById(R.id.txtNewUser);
		txtNewUser.setTypeface(Utils.font);
		txtNewUser.setText("SIGN UP");
		txtNewUser.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,RegistrationActivity.class);
				startActivity(intent);
				// Finishing means Back from the sign-up screen does not return to this login
				// screen.
				finish();
			}
		});
		
		TextView txtOR = (TextView) findViewById(R.id.txtOR);
		txtOR.setTypeface(Utils.font);
		
		TextView txtChangePassword =(TextView) findViewById(R.id.txtChangePassword);
		txtChangePassword.setTypeface(Utils.font,Typeface.BOLD);
		txtChangePassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,OTPActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		imgShowPassword = (ImageView) findViewById(R.id.imgShowPassword);
		// Sizes the eye icon as a fourteenth of the screen width using integer division, for
		// example 1080 / 14 = 77 pixels.
		imgShowPassword.getLayoutParams().width = Utils.screenWidth/14;
		imgShowPassword.getLayoutParams().height = Utils.screenWidth/14;
			
		imgShowPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			if (isShowPassword) 
			{
				imgShowPassword.setBackgroundResource(R.drawable.img_hide_password);
				etPassword.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				isShowPassword = false;
			} 
			else 
			{
				imgShowPassword.setBackgroundResource(R.drawable.img_show_password);
				etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
				isShowPassword = true;
			}
			    
			// Changing the input type moves the cursor to the start, so it is put back after the
			// last character.
			etPassword.setSelection(etPassword.getText().length());
			}
		});	
	}
	
  /**
   * Runs one login request; each click creates a new instance because an AsyncTask can be executed
   * only once.
   */
  private class loginTask extends AsyncTask<String , Void, Boolean>{
	
	  private  Dialog progressDialog ;
	  /**
	   * These values are captured when the task is constructed, so doInBackground never reads the
	   * views off the UI thread.
	   */
	  private String password = etPassword.getText().toString();
	  private String mobileNo = etMobile.getText().toString();
	  private String imeiNo = Utils.imeiNo;
	  /**
	   * Set only when the reply has an entity; onPostExecute reads it only when the result is
	   * true.
	   */
	  private String responseString;
	  
	 @Override
	 protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new Dialog(LoginActivity.this,android.R.style.Theme_Translucent);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setContentView(R.layout.custom_progress_dialog);
		// Whether Back can dismiss the spinner depends on Utils.isDialogCancelable; dismissing it
		// does not stop the request.
		progressDialog.setCancelable(Utils.isDialogCancelable);
		progressDialog.show();
		TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
		txtPleaseWait.setTypeface(Utils.font,Typeface.BOLD);
		ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
		// Keeps the old drawable's bounds and applies them to the replacement, so the new spinner
		// draws at the same size.
		Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
		progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, LoginActivity.this));
		progressBar.getIndeterminateDrawable().setBounds(bounds);
		progressBar.setVisibility(View.VISIBLE);
	 }

	@Override
	protected Boolean doInBackground(String... params) {
		boolean isSuccess;
		try {
			
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(params[0]);
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("password",password));
		nameValuePair.add(new BasicNameValuePair("mobile_no",mobileNo));
		nameValuePair.add(new BasicNameValuePair("imei_no",imeiNo));
		nameValuePair.add(new BasicNameValuePair("version_code", Utils.version_code));
		UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePair);
		urlEncodedFormEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
		httpPost.setHeader("Accept", "application/json");
		httpPost.setEntity(urlEncodedFormEntity);
		DataLoader dataLoader = new DataLoader();
		// The request is sent through DataLoader with the URL and the same name-value list; a null
		// response makes the next line throw, which the catch turns into false.
		HttpResponse httpResponse  = dataLoader.secureLoadData(params[0] ,nameValuePair);
		HttpEntity httpEntity = httpResponse.getEntity();
		if(httpEntity != null){
			responseString = EntityUtils.toString(httpResponse.getEntity());
			isSuccess = true;
		}else{
			isSuccess = false;
		}
	
		} catch (Exception e) {
			isSuccess = false;
		}
		return isSuccess;
	}

	@Override
	protected void onPostExecute(Boolean result) {
	   super.onPostExecute(result);
	   // The dialog is dismissed before either branch, so it never stays on screen after the task
	   // ends.
	   progressDialog.dismiss();
	   if(result)
	     parseJSONResponse(responseString); 
	   else
	    Utils.showErrorDialog(LoginActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
	}
	  
  }
  
  private void parseJSONResponse(String responseString){
	try {
		JSONObject jsonObject = new JSONObject(responseString);
		// The status check is case-sensitive, while user_status is lowercased before it is
		// compared. A missing status throws JSONException and leads to the generic error dialog.
		if(jsonObject.getString("status").equals("success")){
			if(jsonObject.has("content")){
				Utils.setUserDetail(jsonObject, LoginActivity.this);
				Utils.getUserDetail(LoginActivity.this);
			}
			// These calls run before user_status is checked, so blocked and pending users still
			// have their data stored.
			Utils.setData(jsonObject,LoginActivity.this);
			Utils.setMenu(responseString, LoginActivity.this);
			
			if(jsonObject.has("user_status")){
				// For example, user_status "Blocked" becomes "blocked" and shows the blocked
				// dialog; the login flag stays unset and MainActivity is not opened.
				if(jsonObject.getString("user_status").toLowerCase().equals("blocked")){
					// If "message" is absent here, getString throws after the data above has
					// already been saved, and the generic error dialog appears.
					showBlockedDialog(jsonObject.getString("message"));
				}else if(jsonObject.getString("user_status").toLowerCase().equals("pending")){
					showPendingDialog(jsonObject.getString("message"));
				}
				else{
					Utils.setLoginDetail(LoginActivity.this,true);
					Intent intent = new Intent(LoginActivity.this,MainActivity.class);
					startActivity(intent);
					finish();
				}
			}else{
				// A success reply without user_status is treated like an active account.
				Utils.setLoginDetail(LoginActivity.this,true);
				Intent intent = new Intent(LoginActivity.this,MainActivity.class);
				startActivity(intent);
				finish();
			}
		
			// Runs after the branch above, so a blocked or pending message appears both in the
			// dialog and as a toast.
			if(jsonObject.has("message")){
			Toast.makeText(LoginActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
			}
		}else if(jsonObject.getString("status").equals("fail")){
		  // Both non-success branches need a "message" key; without it, the JSONException path
		  // shows the generic error instead.
		  Utils.showErrorDialog(LoginActivity.this, "Error in Login" ,jsonObject.getString("message"));
		}
		else{
		  Utils.showErrorDialog(LoginActivity.this, "Error in Login" ,jsonObject.getString("message"));
		}
	} catch (JSONException e) {
		e.printStackTrace();
		Utils.showErrorDialog(LoginActivity.this, Utils.exceptionErrorTitle,Utils.exceptionErrorMessage);
	}
  }
  
  private void showBlockedDialog(String message){
	final Dialog dialog = new Dialog(LoginActivity.this,R.style.DialogSlideAnim);
	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	dialog.setContentView(R.layout.dialog_block);
	// The dialog cannot be dismissed with Back, so the Exit App button is the only way out, and it
	// closes this activity.
	dialog.setCancelable(false);
	TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
	txtMessage.setTypeface(Utils.font,Typeface.BOLD);
	txtMessage.setText(message);
	txtMessage.setGravity(Gravity.CENTER);
	txtMessage.setTextColor(getResources().getColor(R.color.colorRed));
	TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
	txtTitle.setTypeface(Utils.font,Typeface.BOLD);
	txtTitle.setText("You Are Blocked");
	txtTitle.setBackgroundColor(getResources().getColor(R.color.colorRedAA));
	TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
	txtOkay.setTypeface(Utils.font,Typeface.BOLD);
	txtOkay.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			dialog.dismiss();
			LoginActivity.this.finish();
		}
	});
	txtOkay.setBackgroundResource(R.drawable.round_btn_selector_red);
	txtOkay.setText("Exit App");
	dialog.show();
  }

  private void showPendingDialog(String message){
	final Dialog dialog = new Dialog(LoginActivity.this,R.style.DialogSlideAnim);
	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	dialog.setContentView(R.layout.dialog_main);
	dialog.setCancelable(false);
	TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
	txtMessage.setTypeface(Utils.font,Typeface.BOLD);
	txtMessage.setText(message);
	txtMessage.setGravity(Gravity.CENTER);
	TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
	txtTitle.setTypeface(Utils.font,Typeface.BOLD);
	txtTitle.setText("You Are Pending");
	TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
    txtOkay.setTypeface(Utils.font,Typeface.BOLD);
    txtOkay.setText("Exit");
    txtOkay.setOnClickListener(new OnClickListener() {
	@Override
	public void onClick(View v) {
		// Closes the activity and then the dialog, so a pending user cannot go back to the login
		// form from this dialog.
		LoginActivity.this.finish();
		dialog.dismiss();	
	  }
    });
    dialog.show();
  }

}
