/*
 * Shows and edits the profile of the user identified by Utils.userId: name, mobile number,
 * address, zip code and a profile photo, plus a KYC entry point and a banner ad. onCreate wires
 * the views through Init, which starts getProfile; that task posts the user id, downloads the logo
 * image off the UI thread and passes the JSON to parseProfileResponse, which fills the fields and
 * shared Utils values. A gallery photo is decoded by getBitmapFromPath into the shared bitmap
 * field, which updateProfile later sends as Base64 JPEG. Mobile verification runs verifyMobile,
 * then an OTP dialog whose code goes out with a second updateProfile call.
 */
package com.gardaza.profile;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.gardaza.APIConstant;
import com.gardaza.HomeWatcher;
import com.gardaza.R;
import com.gardaza.ScreenReceiver;
import com.gardaza.Utils;
import com.gardaza.https.DataLoader;
import com.gardaza.permissionhelper.ActivityManagePermission;
import com.gardaza.permissionhelper.PermissionResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
import org.json.JSONObject;

public class ProfileActivity extends ActivityManagePermission {
    /**
     * Request code for the gallery pick; onActivityResult only handles results that carry this
     * value.
     */
    private static final int RESULT_LOAD_IMAGE = 1;
    private TextView txtKYC,txtMobileMessage;
    private EditText etName,etMobile,etEmail,etAddress,etZipCode;
    private ImageView imageViewUser;
    private LinearLayout layoutKYC;
    private TextView txtBalance,txtMobile,txtEmail,txtUpdate;
    /**
     * Values read from the getProfile response and forwarded as extras to UploadKYC; they stay
     * empty strings when the response lacks them.
     */
    private String kyc_1="";
    private String kyc_2="";

    private String logo = "";
    /**
     * Profile photo shared by several tasks: getProfile sets it from the logo URL on a background
     * thread, getBitmapFromPath sets it from a picked file, and updateProfile encodes it for
     * upload. The Update button refuses to submit while it is null.
     */
    private Bitmap bitmap = null;
    /**
     * Filesystem path of the picked image, written by onActivityResult and read by
     * getBitmapFromPath, so it must be set before that task starts.
     */
    private String picturePath = "";
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    /**
     * Verification flag as text; checkMobile treats only "1" as verified, and any other value,
     * including the default "0", shows the unverified state.
     */
    private String mobileStatus = "0";
    /**
     * OTP to send with the next updateProfile. It is set just before the task is created and
     * cleared right after, because the task copies it into its own field at construction.
     */
    private String mobileOTP = "";
    private HomeWatcher mHomeWatcher;
    /**
     * Input field of the OTP dialog while that dialog exists; the dismiss listener sets it back to
     * null, so it is null whenever no OTP dialog is open.
     */
    public static EditText etOTP;
    /**
     * Blocking download of an image URL into a Bitmap, called from getProfile.doInBackground. It
     * returns null on any IOException, and BitmapFactory.decodeStream also yields null when the
     * bytes are not a decodable image.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap bitmap = null;
        try {
            // Replaces the calling thread's StrictMode policy with one that permits everything, so
            // network access on that thread is not rejected by the policy.
            if(Build.VERSION.SDK_INT > 9){
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException e) {
            return null;
        }

        return bitmap;
    }
    /**
     * Compresses the bitmap to JPEG at quality 20 and returns it as Base64 text; Base64.DEFAULT
     * inserts line breaks into long output. The null guard reads the bitmap field, and the only
     * caller passes that same field, so a missing photo or any exception yields an empty string.
     */
    public String getBase64FromBitmap(Bitmap bmp){
        String encodedString = "";
        try {
            if(bitmap != null){
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 20, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                encodedString = Base64.encodeToString(byteArray, Base64.DEFAULT);
            }
        }
        catch (Exception ex){
        }
        return encodedString;
    }
    /**
     * Copies Utils.balance into the toolbar text. It is called only from onCreate, so a balance
     * later stored by parseProfileResponse is not pushed into txtBalance by this class.
     */
    private void setActionbarBalance(Context context){
        txtBalance.setTypeface(Utils.font,Typeface.NORMAL);
        txtBalance.setText(Utils.balance);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        layoutKYC = (LinearLayout) findViewById(R.id.layoutKYC);
        imageViewUser = (ImageView) findViewById(R.id.imageViewUser);
        // Avatar is a square a quarter of the screen wide; with Utils.screenWidth 1080 it becomes
        // 270 by 270 px.
        imageViewUser.getLayoutParams().width = Utils.screenWidth/4;
        imageViewUser.getLayoutParams().height = Utils.screenWidth/4;
        imageViewUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the profile is marked updated the photo can't be changed; otherwise storage
                // read permission is requested before the gallery opens.
                if(Utils.profileStatus){
                    Toast.makeText(ProfileActivity.this, "Profile Already Updated", Toast.LENGTH_SHORT).show();
                }
                else{
                    askCompactPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionResult() {
                        @Override
                        public void permissionGranted() {
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                            // The picked image comes back in onActivityResult with this request
                            // code.
                            startActivityForResult(intent, RESULT_LOAD_IMAGE);
                        }

                        @Override
                        public void permissionDenied() {

                        }

                        @Override
                        public void permissionForeverDenied() {
                            // When the permission can no longer be requested in-app, the user is
                            // sent to the system settings screen; a plain denial does nothing.
                            openSettingsApp(ProfileActivity.this);
                        }
                    });
                }
            }
        });

        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font,Typeface.NORMAL);
        // Reapplies the same typeface and sets the balance text from Utils.balance.
        setActionbarBalance(this);

        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font,Typeface.NORMAL);
        txtName.setText("Profile");

        txtMobileMessage = (TextView) findViewById(R.id.txtMobileMessage);
        txtMobileMessage.setTypeface(Utils.font,Typeface.BOLD);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Both a tap on the toolbar itself and a tap on its navigation icon close the activity.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Init must run first because it binds the fields and starts getProfile; initAds then
        // registers the screen receiver that onDestroy unregisters.
        Init();
        initAds();
    }

    /**
     * Sets up the ad overlay image, an optional banner, the screen on/off receiver, the session
     * timer and the home-button watcher.
     */
    private void initAds() {
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // The image view is hidden when Utils.isAdsClickable is true and shown otherwise.
        if (Utils.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }

        // An empty listener still makes the view clickable, so taps on it are consumed and do not
        // reach the views beneath it.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        if (Utils.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                AdView mAdView = new AdView(this);
                mAdView.setAdSize(AdSize.BANNER);
                // Only the first entry of Utils.bannerIds is used as the ad unit; any error here
                // is printed and the screen continues without a banner.
                mAdView.setAdUnitId(Utils.bannerIds.getString(0));

                if (mAdView.getAdSize() != null || mAdView.getAdUnitId() != null) {
                    mAdView.loadAd(adRequest);
                }

                LinearLayout layout = (LinearLayout) findViewById(R.id.adView);
                layout.addView(mAdView);

                // Tracks in Utils.isClickedOnFullScreen whether the ad has opened a full-screen
                // view, true between open and close.
                mAdView.setAdListener(new AdListener() {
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

        // Screen on and off broadcasts go to the ScreenReceiver held in mReceiver; this
        // registration is paired with the unregister in onDestroy.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);

        // Passes the current time in milliseconds to Utils.setTimer and marks the screen as
        // clickable.
        Utils.setTimer(ProfileActivity.this, Calendar.getInstance().getTimeInMillis());
        Utils.isClickable = true;

        // Pressing or long-pressing Home clears Utils.isClickable; the watch started here is
        // stopped in onDestroy.
        mHomeWatcher = new HomeWatcher(this);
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
    protected void onDestroy() {
        super.onDestroy();
        // Releases the receiver and the home watcher set up in initAds, which onCreate always
        // reaches before the activity can be destroyed normally.
        unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }


    /**
     * Binds and sizes the form views, sets their enabled state and click handlers from
     * Utils.profileStatus, then starts getProfile, which may lock the form again from the server's
     * profile_status.
     */
    private void Init(){
        ImageView imgKYC = (ImageView) findViewById(R.id.imgKYC);
        // KYC icon is a tenth of the screen width on each side, for example 108 px on a 1080 px
        // screen.
        imgKYC.getLayoutParams().width = Utils.screenWidth/10;
        imgKYC.getLayoutParams().height = Utils.screenWidth/10;

        txtKYC = (TextView) findViewById(R.id.txtKYC);
        txtKYC.setTypeface(Utils.font,Typeface.BOLD);
        // Opens UploadKYC with the current kyc values and closes this screen; the locked branch
        // below replaces this listener with a warning.
        txtKYC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this,UploadKYC.class);
                intent.putExtra("kyc_1",kyc_1);
                intent.putExtra("kyc_2",kyc_2);
                startActivity(intent);
                finish();
            }
        });

        etName = (EditText) findViewById(R.id.etName);
        etName.setTypeface(Utils.font);
        etName.getLayoutParams().height = Utils.textBoxSize;
        // Releasing Back inside a field calls onBackPressed; returning false leaves the key event
        // to normal handling as well.
        etName.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction()==KeyEvent.ACTION_UP &&
                        keyCode==KeyEvent.KEYCODE_BACK) {
                    onBackPressed();
                }
                return false;
            }
        });
        txtMobile = (TextView) findViewById(R.id.txtMobile);
        txtMobile.setTypeface(Utils.font);
        etMobile = (EditText) findViewById(R.id.etMobile);
        etMobile.setTypeface(Utils.font);
        etMobile.getLayoutParams().height = Utils.textBoxSize;
        // The mobile field starts disabled; checkMobile later enables it only when the number is
        // not verified.
        etMobile.setEnabled(false);
        etMobile.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction()==KeyEvent.ACTION_UP &&
                        keyCode==KeyEvent.KEYCODE_BACK) {
                    onBackPressed();
                }
                return false;
            }
        });

        txtEmail = (TextView) findViewById(R.id.txtEmail);
        txtEmail.setTypeface(Utils.font);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etEmail.setTypeface(Utils.font);
        etEmail.getLayoutParams().height = Utils.textBoxSize;
        etEmail.setEnabled(false);
        // Email is never editable here and its field is hidden, but its text is still filled from
        // the profile and sent in updates.
        etEmail.setVisibility(View.GONE);
        etEmail.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction()==KeyEvent.ACTION_UP &&
                        keyCode==KeyEvent.KEYCODE_BACK) {
                    onBackPressed();
                }
                return false;
            }
        });

        etAddress = (EditText) findViewById(R.id.etAddress);
        etAddress.setTypeface(Utils.font);
        etAddress.getLayoutParams().height = Utils.textBoxSize;
        etAddress.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction()==KeyEvent.ACTION_UP &&
                        keyCode==KeyEvent.KEYCODE_BACK) {
                    onBackPressed();
                }
                return false;
            }
        });

        etZipCode = (EditText) findViewById(R.id.etZipCode);
        etZipCode.setTypeface(Utils.font);
        etZipCode.getLayoutParams().height = Utils.textBoxSize;
        etZipCode.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction()==KeyEvent.ACTION_UP &&
                        keyCode==KeyEvent.KEYCODE_BACK) {
                    onBackPressed();
                }
                return false;
            }
        });

        txtUpdate = (TextView) findViewById(R.id.txtUpdate);
        txtUpdate.setTypeface(Utils.font);
        txtUpdate.getLayoutParams().height = Utils.textBoxSize;
        // A locally known updated profile disables the form and turns both Update and KYC into
        // warning dialogs.
        if(Utils.profileStatus){
            etName.setEnabled(false);
            etMobile.setEnabled(false);
            etAddress.setEnabled(false);
            etZipCode.setEnabled(false);
            txtUpdate.setText("Updated");
            txtUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.showErrorDialog(ProfileActivity.this,"Warning","Profile Already Updated");
                }
            });

            txtKYC.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.showErrorDialog(ProfileActivity.this,"Warning","Profile Already Updated");
                }
            });
        }
        else{
            etName.setEnabled(true);
            etMobile.setEnabled(true);
            etAddress.setEnabled(true);
            etZipCode.setEnabled(true);
            txtUpdate.setText("Update");
            txtUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks run in order and stop at the first failure: name, mobile, address,
                    // zip code, then photo, so an empty name is reported even when everything else
                    // is missing.
                    if(etName.getText().toString().equals("")){
                        Toast.makeText(ProfileActivity.this,"Please Enter the Name",Toast.LENGTH_SHORT).show();
                    }
                    else if(etMobile.getText().toString().equals("")){
                        Toast.makeText(ProfileActivity.this,"Please Enter the Mobile Number",Toast.LENGTH_SHORT).show();
                    }
                    else if(etAddress.getText().toString().equals("")){
                        Toast.makeText(ProfileActivity.this,"Please Enter the Address",Toast.LENGTH_SHORT).show();
                    }
                    else if(etZipCode.getText().toString().equals("")){
                        Toast.makeText(ProfileActivity.this,"Please Enter the Zipcode",Toast.LENGTH_SHORT).show();
                    }
                    else if(bitmap == null){
                        Toast.makeText(ProfileActivity.this,"Please upload the Profile Photo",Toast.LENGTH_SHORT).show();
                    }
                    else{
                        // No OTP is pending here, so this update sends an empty otp value.
                        new updateProfile().execute(APIConstant.API_UPDATE_PROFILE);
                    }
                }
            });


        }

        // Loads the profile from the server; its response may lock the form even when
        // Utils.profileStatus was false.
        new getProfile().execute(APIConstant.API_GET_PROFILE);
    }

    /**
     * Applies the getProfile JSON on the UI thread. KYC visibility and locking are applied before
     * the status check, so they take effect even on a failed status; any JSON error, including a
     * missing status, ends in the internet error dialog.
     */
    private void parseProfileResponse(String jsonResp){
        try {
            JSONObject jsonObject = new JSONObject(jsonResp);
            // A missing flag counts as "0", which hides the KYC section.
            String isKYCVisible = "0";
            if(jsonObject.has("isKYCVisible")){
                isKYCVisible = jsonObject.getString("isKYCVisible");
            }
            if(isKYCVisible.equals("1")){
                layoutKYC.setVisibility(View.VISIBLE);
            }
            else{
                layoutKYC.setVisibility(View.GONE);
            }

            // The message defaults to "KYC Already Updated" and becomes the warning text of the
            // locked buttons.
            String profile_status = "0";
            String message = "KYC Already Updated";
            if(jsonObject.has("profile_status")){
                profile_status = jsonObject.getString("profile_status");
            }
            if(jsonObject.has("message")){
                message = jsonObject.getString("message");
            }
            // profile_status "1" locks the form the same way Init does, but with the server's
            // message as the warning.
            if(profile_status.equals("1")){
                etName.setEnabled(false);
                etMobile.setEnabled(false);
                etAddress.setEnabled(false);
                etZipCode.setEnabled(false);
                txtUpdate.setText("Updated");

                final String warningMessage = message;
                txtUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.showErrorDialog(ProfileActivity.this,"Warning",warningMessage);
                    }
                });

                txtKYC.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.showErrorDialog(ProfileActivity.this,"Warning",warningMessage);
                    }
                });
            }
            // The success branch also reads message; if it is missing, getString throws after the
            // fields are filled and the internet error dialog appears instead.
            if(jsonObject.getString("status").equals("success")){

                JSONObject content = jsonObject.getJSONObject("content");

                Utils.userName = content.has("name")?content.getString("name"):"";
                Utils.mobileNo = content.has("mobile_no")?content.getString("mobile_no"):"";
                Utils.email = content.has("email")?content.getString("email"):"";
                Utils.zip_code = content.has("zipcode")?content.getString("zipcode"):"";
                Utils.city = content.has("city")?content.getString("city"):"";
                Utils.state = content.has("state")?content.getString("state"):"";
                Utils.address = content.has("address")?content.getString("address"):"";
                // mobile_status defaults to "0", so a profile without it is treated as unverified.
                mobileStatus = content.has("mobile_status")?content.getString("mobile_status"):"0";
                checkMobile();

                if(jsonObject.has("kyc_1")){
                    kyc_1 = jsonObject.getString("kyc_1");
                }

                if(jsonObject.has("kyc_2")){
                    kyc_2 = jsonObject.getString("kyc_2");
                }

                // The bitmap was downloaded by getProfile.doInBackground before this runs, so it
                // can be shown here.
                if(bitmap!= null){
                    imageViewUser.setImageBitmap(bitmap);
                }
                if(jsonObject.has("balance")){
                    // An empty balance keeps the old value: with Utils.balance "150" and a
                    // response balance of "", it stays "150".
                    Utils.balance = jsonObject.getString("balance").equals("")?Utils.balance:jsonObject.getString("balance");
                }

                etName.setText(Utils.userName);
                txtMobile.setText(Utils.mobileNo);
                etMobile.setText(Utils.mobileNo);
                txtEmail.setText(Utils.email);
                etEmail.setText(Utils.email);
                etZipCode.setText(Utils.zip_code);
                etAddress.setText(Utils.address);

                Utils.showErrorDialog(this,"Response",jsonObject.getString("message"));
            }
            else{
                Utils.showErrorDialog(this,"Response",jsonObject.getString("message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showErrorDialog(this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    /**
     * Applies an update response: on success the shared Utils profile values take the form's
     * current text, an optional logo URL is stored, and a returned mobile_status refreshes the
     * verification UI.
     */
    private void parseUpdateProfileResponse(String jsonResp) {
        try {
            JSONObject jsonObject = new JSONObject(jsonResp);
            if (jsonObject.getString("status").equals("success")) {
                Utils.userName = etName.getText().toString();
                Utils.mobileNo = etMobile.getText().toString();
                Utils.email = etEmail.getText().toString();
                Utils.zip_code = etZipCode.getText().toString();
                Utils.address = etAddress.getText().toString();
                if(jsonObject.has("logo")) {
                    Utils.logo = jsonObject.getString("logo");
                }
                // This is how a successful OTP update turns the mobile field green and disabled.
                if(jsonObject.has("mobile_status")){
                    mobileStatus = jsonObject.getString("mobile_status");
                    checkMobile();
                }

                Utils.showErrorDialog(this, "Response", jsonObject.getString("message"));
            }
            else {
                Utils.showErrorDialog(this, "Response", jsonObject.getString("message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showErrorDialog(this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only a successful gallery pick that returned an Intent; anything else goes
        // straight to the superclass.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            try{
                Uri selectedImage = data.getData();
                // Asks the media provider for the file path column of the chosen image, which
                // getBitmapFromPath then decodes from disk.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};


                    Cursor cursor = getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    if(cursor != null) {
                        try {
                            cursor.moveToFirst();

                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            // The cursor is closed in finally even if reading the path fails.
                            picturePath = cursor.getString(columnIndex);
                        } finally {
                            cursor.close();
                        }
                        // Decoding starts only when the query returned a cursor; a null cursor
                        // leaves the previous photo in place.
                        new getBitmapFromPath().execute("");
                    }

            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Shows the verified or unverified mobile state from mobileStatus. Only the unverified branch
     * attaches the verify handler; the verified branch leaves any earlier handler on
     * txtMobileMessage, which then answers with the already-verified toast.
     */
    private void checkMobile(){
        if(mobileStatus.equals("1")){
            etMobile.setBackgroundResource(R.drawable.round_border_green);
            etMobile.setEnabled(false);
            txtMobileMessage.setText("*Verified");
            txtMobileMessage.setTextColor(getResources().getColor(R.color.colorGreen));
        }
        else{
            etMobile.setBackgroundResource(R.drawable.round_border_red);
            etMobile.setEnabled(true);
            txtMobileMessage.setText("*Click here to verify now");
            txtMobileMessage.setTextColor(getResources().getColor(R.color.colorRed));
            txtMobileMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(etMobile.getText().toString().equals("")){
                        Toast.makeText(ProfileActivity.this,"Please enter the mobile number.", Toast.LENGTH_SHORT).show();
                    }
                    else if(etMobile.getText().toString().length() != 10){
                        Toast.makeText(ProfileActivity.this,"Please enter the valid mobile number.", Toast.LENGTH_SHORT).show();
                    }
                    else if(mobileStatus.equals("1")){
                        Toast.makeText(ProfileActivity.this,"Mobile number already verified.", Toast.LENGTH_SHORT).show();
                    }
                    else{
                        // SMS read permission is requested before the verification request is
                        // sent.
                        askCompactPermissions(new String[]{Manifest.permission.READ_SMS}, new PermissionResult() {
                            @Override
                            public void permissionGranted() {
                                new verifyMobile().execute(APIConstant.API_VERIFY_MOBILE);
                            }

                            @Override
                            public void permissionDenied() {

                            }

                            @Override
                            public void permissionForeverDenied() {
                                openSettingsApp(ProfileActivity.this);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * A success status opens the OTP dialog; otherwise the server message is shown, and parse
     * errors fall back to the internet error dialog.
     */
    private void parseMobileResponse(String jsonResp){
        try {
            JSONObject jsonObject = new JSONObject(jsonResp);
            if(jsonObject.getString("status").equals("success")){
                openOTPDialog();
            }
            else{
                Utils.showErrorDialog(this,"Response from server",jsonObject.getString("message"));
            }
        }
        catch (Exception e){
            e.printStackTrace();
            Utils.showErrorDialog(this,Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    /**
     * Builds the non-cancellable OTP dialog. Entering six characters submits automatically, Submit
     * sends any non-empty code, and both paths run updateProfile with the code and dismiss the
     * dialog.
     */
    private void openOTPDialog(){
        final Dialog dialog = new Dialog(this,R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_otp);
        if(dialog.getWindow() != null){
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(false);
        // Clears the static etOTP whenever the dialog closes, whichever button or path closed it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                etOTP = null;
            }
        });

        etOTP = (EditText) dialog.findViewById(R.id.etOTP);
        etOTP.setTypeface(Utils.font);
        etOTP.getLayoutParams().height = Utils.textBoxSize;
        etOTP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit, so the code is sent as soon as its length reaches exactly
                // 6, for example after typing "123456".
                if(s.toString().length() == 6 ){
                    mobileOTP = etOTP.getText().toString();
                    // The new task copies mobileOTP during construction, so clearing it on the
                    // next line does not affect this request.
                    new updateProfile().execute(APIConstant.API_UPDATE_PROFILE);
                    mobileOTP = "";
                    dialog.dismiss();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font,Typeface.BOLD);
        // The number shown is the mobile field's text at the moment the dialog opens.
        String message =  "The verification code has been sent to your mobile number <b><u><font color='#2a98ff'><br>"+etMobile.getText().toString()+"</br></b></u></font> <br>" +
                "<br>Please verify the OTP to update your profile.</br></br>";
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
                // Submit rejects only an empty code; codes of any other length are sent as typed.
                if(TextUtils.isEmpty(etOTP.getText().toString())){
                    Toast.makeText(ProfileActivity.this,"Please Enter the OTP",Toast.LENGTH_SHORT).show();
                }
                else{
                    mobileOTP = etOTP.getText().toString();
                    new updateProfile().execute(APIConstant.API_UPDATE_PROFILE);
                    mobileOTP = "";
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Posts user_id and the mobile number to the verification endpoint through DataLoader, then
     * passes the body to parseMobileResponse, or shows a network toast on failure.
     */
    private class verifyMobile extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;
        private String responseString;
        /**
         * Field initializers run on the UI thread when the task is constructed, so the number is
         * captured before doInBackground starts.
         */
        private String mobile_no = etMobile.getText().toString();

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(ProfileActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            // Blocking progress dialog whose cancelability follows Utils.isDialogCancelable;
            // onPostExecute dismisses it in both outcomes.
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean response = false;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost post = new HttpPost(params[0]);
                post.setHeader("Accept", "application/json");

                List<NameValuePair> nvps = new ArrayList<NameValuePair>();

                // The request is sent with DataLoader.secureLoadData using this parameter list and
                // the URL.
                nvps.add(new BasicNameValuePair("user_id",Utils.userId));
                nvps.add(new BasicNameValuePair("mobile_no",mobile_no));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                post.setHeader("Accept", "application/json");

                post.setEntity(entity);
                DataLoader dataLoader = new DataLoader();
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0],nvps);

                HttpEntity resEntity = httpResponse.getEntity();
                if (resEntity != null) {
                    // A null entity, or any exception, makes the task return false, which shows
                    // the network toast instead of parsing.
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    response = true;
                }
            } catch (Exception e) {
                response = false;
            }
            return response;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result) {
                parseMobileResponse(responseString);
            } else {
                Toast.makeText(ProfileActivity.this, "Server Error. Please check network connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the form values, the Base64 photo and any pending OTP to the update endpoint, then
     * passes the body to parseUpdateProfileResponse.
     */
    private class updateProfile extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;
        private String responseString;
        private String name = etName.getText().toString();
        private String mobile_no = etMobile.getText().toString();
        private String email = etEmail.getText().toString();
        private String zipcode = etZipCode.getText().toString();
        private String address = etAddress.getText().toString();
        /**
         * Snapshot of mobileOTP at construction; it is non-empty only when created from the OTP
         * dialog.
         */
        private String otp = mobileOTP;

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(ProfileActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                        android.graphics.Color.TRANSPARENT));
            }
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            // Swaps in the indeterminate drawable from Utils.getProgressDrawable while keeping the
            // old drawable's bounds, so the spinner keeps its size.
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, ProfileActivity.this));
            progressBar.getIndeterminateDrawable().setBounds(bounds);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean response = false;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost post = new HttpPost(params[0]);
                post.setHeader("Accept", "application/json");

                List<NameValuePair> nvps = new ArrayList<NameValuePair>();

                nvps.add(new BasicNameValuePair("user_id",Utils.userId));
                nvps.add(new BasicNameValuePair("name",name));
                nvps.add(new BasicNameValuePair("mobile_no",mobile_no));
                nvps.add(new BasicNameValuePair("email",email));
                nvps.add(new BasicNameValuePair("zipcode",zipcode));
                nvps.add(new BasicNameValuePair("address",address));
                nvps.add(new BasicNameValuePair("address",address));
                // The photo is encoded on the background thread; an unset photo sends an empty
                // logo value.
                nvps.add(new BasicNameValuePair("logo",getBase64FromBitmap(bitmap)));
                nvps.add(new BasicNameValuePair("otp",otp));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                post.setHeader("Accept", "application/json");

                post.setEntity(entity);
                DataLoader dataLoader = new DataLoader();
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0],nvps);

                HttpEntity resEntity = httpResponse.getEntity();
                if (resEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    response = true;
                }
            } catch (Exception e) {
                response = false;
            }
            return response;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result) {
                parseUpdateProfileResponse(responseString);
            } else {
                Toast.makeText(ProfileActivity.this, "Server Error. Please check network connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts user_id to the profile endpoint and also downloads the logo image in the background,
     * so parseProfileResponse on the UI thread can show it without network access.
     */
    private class getProfile extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;
        private String responseString;

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(ProfileActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                        android.graphics.Color.TRANSPARENT));
            }
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, ProfileActivity.this));
            progressBar.getIndeterminateDrawable().setBounds(bounds);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean response = false;
            try {
                HttpClient httpClient = new DefaultHttpClient();

                HttpPost post = new HttpPost(params[0]);
                post.setHeader("Accept", "application/json");

                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("user_id",Utils.userId));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                post.setHeader("Accept", "application/json");

                post.setEntity(entity);
                DataLoader dataLoader = new DataLoader();
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0],nvps);
                HttpEntity resEntity = httpResponse.getEntity();
                if (resEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());

                    // The body is parsed here only to find the logo URL; the full parse happens
                    // later in parseProfileResponse.
                    JSONObject jsonObject = new JSONObject(responseString);
                    if(jsonObject.has("logo")){
                        logo = jsonObject.getString("logo");
                        // A failed download sets bitmap to null, which clears any photo picked
                        // earlier.
                        bitmap = getBitmapFromURL(logo);
                    }

                    response = true;
                }
            }
            catch (Exception e){
                response = false;
            }
            return response;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result) {
                // parseProfileResponse runs only after a body was received and the logo fetch
                // finished.
                parseProfileResponse(responseString);
            } else {
                Toast.makeText(ProfileActivity.this, "Server Error. Please check network connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Decodes the picked file at picturePath into the shared bitmap field off the UI thread and
     * shows it when done.
     */
    private class getBitmapFromPath extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(ProfileActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                        android.graphics.Color.TRANSPARENT));
            }
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(Utils.getProgressDrawable(1, ProfileActivity.this));
            progressBar.getIndeterminateDrawable().setBounds(bounds);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // Sample size 2 halves each dimension: a 4000 by 3000 image decodes to 2000 by
                // 1500, a quarter of the pixels.
                bmOptions.inSampleSize = 2;
                bitmap = BitmapFactory.decodeFile(picturePath, bmOptions);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // The task always reports success; a failed decode shows up only as a null bitmap,
                // handled in onPostExecute.
                return true;
            } catch (Exception ex) {
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result) {
                // A null bitmap from an unreadable or missing file leaves the current image in the
                // view.
                if(bitmap != null){
                    imageViewUser.setImageBitmap(bitmap);
                }

            }
        }
    }
 }
