/*
 * Converts the user's earned points into a currency payout. When the view is created, it fetches
 * the conversion ratio, charges, limits, balances and verification flags. As the amount is typed,
 * it recalculates the payout and the charge. On submit, it checks the amount against balances and
 * limits and posts the transfer. Side flows verify the mobile number by OTP (verifyMobile, then
 * openOTPDialog, then updateProfile, which reruns checkMobile), and pick and base64-encode a
 * barcode image in a background task before uploading it. The fields filled by
 * parseChargesResponse hold their defaults until that first response arrives, and calculation and
 * the request handlers read them later.
 */
package com.gardaza.paytm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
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
import com.gardaza.menu.MainActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all transfer state in instance fields. The ratio, charge and limit values stay as the
 * server's text and are parsed at each use, so a malformed value only shows up when calculation or
 * the request button reads it.
 */
public class PaytmTransferFragment extends Fragment {

    private RadioButton rbtnSelfCoin, rbtnReferralCoin;
    private TextView txtSelf, txtReferral, txtNote, txtChargesNote, txtValueNote, txtFinalAmount, txtFinalCharge;
    private EditText etPoint, etMobile;
    private LinearLayout layoutSelfReferral, layoutWhatsApp, layoutBarcode;
    /**
     * Last results of calculation. sendPaytmRequest posts these exact values, and any parse
     * failure in calculation resets both to 0.
     */
    float finalAmount = 0, chargeAmount = 0;
    /**
     * Whole-number balances from self_coin and referral_coin with commas stripped. They are used
     * only as upper bounds in the request button's checks.
     */
    private int selfCoin = 0, referralCoin = 0;

    /**
     * Registered in initAds and unregistered in onDestroyView. The two calls must stay paired,
     * because unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    private HomeWatcher mHomeWatcher;

    /**
     * Unit word shown in the charge note when the charge is flat. It stays "rupees" until the
     * server's "name" value arrives.
     */
    private String name = "rupees";
    /**
     * Together with point, this forms the ratio value = amount * rate / point. While it is still
     * empty, parsing it throws and calculation falls into its zero branch.
     */
    private String rate = "";
    private String point = "";
    /**
     * Charge figure, read as a percentage or a flat amount depending on charge_type. It is also
     * posted back unchanged with the transfer request.
     */
    private String charge = "";
    private String charge_type = "";
    private String currency = "";
    /**
     * Limits kept as strings and parsed with Integer.valueOf at submit time. A decimal such as
     * "10.5" throws there and ends in the "Please Enter Valid Amount." toast.
     */
    private String minimumPointSelf = "0", maximumPointSelf = "0";
    private String minimumPointReferral = "0", maximumPointReferral = "0";
    /**
     * "1" means verified, and checkMobile treats any other value as unverified. The request button
     * blocks only on the exact value "0".
     */
    private String mobileStatus = "0";
    /**
     * Filled from the OTP dialog just before updateProfile, whose getParams reads it.
     */
    private String mobileOTP = "";
    /**
     * When false, the request button skips every balance, minimum and maximum check and sends the
     * request directly.
     */
    private boolean isSelfReferral = false;
    private TextView txtMobileMessage;

    /*************** Ads *****************/

    private void initAds(final View rootView) {
        // This image is shown only while ads are not clickable. The empty click listener still
        // makes the view clickable, so taps on it are consumed instead of reaching views beneath.
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        if (Utils.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        /** Set Ads */
        if (Utils.bannerIds != null) {
            // Builds a single banner from the first entry of Utils.bannerIds. Any exception, such
            // as an empty list, is logged, and the screen continues without the ad.
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                // Create an ad.
                AdView adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(0));

                // The ad is loaded only when a size or unit id is present. The view is added to
                // the layout container either way.
                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }
                LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.adView);
                linearLayout.addView(adView);
                // While the banner's overlay is open, Utils.isClickedOnFullScreen stays true, and
                // it is cleared on close so shared code can tell the app is covered.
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
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Screen on/off broadcasts go to ScreenReceiver. This runs on every onCreateView, and each
        // matching onDestroyView unregisters it once.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(mReceiver, filter);
        // Starts the shared timer from the current time and marks the screen as clickable. The
        // home-key listener below clears that flag again.
        Utils.setTimer(getActivity(), Calendar.getInstance().getTimeInMillis());
        Utils.isClickable = true;

        // Any home press, short or long, sets Utils.isClickable to false. The watcher runs until
        // onDestroyView stops it.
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

    /**
     * Undoes the two registrations made in initAds. mHomeWatcher is non-null here only because
     * initAds always runs before the view can be destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }

    /***************** End ****************/


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Ads and lifecycle hooks are set up first. The last step, getPaytmCharges, fills the
        // rate, limit and balance fields that every later action reads.
        View rootView = inflater.inflate(R.layout.fragment_paytm_transfer, container, false);

        initAds(rootView);
        layoutSelfReferral = (LinearLayout) rootView.findViewById(R.id.layoutSelfReferral);
        layoutWhatsApp = (LinearLayout) rootView.findViewById(R.id.layoutWhatsApp);
        layoutBarcode = (LinearLayout) rootView.findViewById(R.id.layoutBarcode);

        // txtPhotoName is shared with parseChargesResponse and onActivityResult. It shows the
        // barcode status or the picked file's path.
        txtPhotoName = (TextView) rootView.findViewById(R.id.txtPhotoName);
        txtPhotoName.setTypeface(Utils.font, Typeface.BOLD);

        TextView lblPhotoName = (TextView) rootView.findViewById(R.id.lblPhotoName);
        lblPhotoName.setTypeface(Utils.font, Typeface.BOLD);
        lblPhotoName.setPaintFlags(lblPhotoName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        lblPhotoName.setText("Select Paytm Barcode");
        // Opens the gallery picker unless the server already reports the barcode as uploaded. The
        // pick comes back to onActivityResult under RESULT_LOAD_IMAGE.
        lblPhotoName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (barcodeStatus.equals("1")) {
                    Utils.showErrorDialog(getActivity(), "Success", "Barcode already uploaded");
                } else {
                    Intent i = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, RESULT_LOAD_IMAGE);
                }
            }
        });

        // Square icon sized to one sixth of the screen width. For example, a width of 1080 gives a
        // 180-pixel side.
        ImageView imageViewUpload = (ImageView) rootView.findViewById(R.id.imageViewUpload);
        imageViewUpload.getLayoutParams().width = Utils.screenWidth / 6;
        imageViewUpload.getLayoutParams().height = Utils.screenWidth / 6;

        // Uploads only after an image has been picked and while barcodeStatus is not "1".
        // sendBarcode posts strBarcode, which getBitmapFromPath fills in the background after the
        // pick.
        imageViewUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (barcodeStatus.equals("1")) {
                    Utils.showErrorDialog(getActivity(), "Success", "Barcode already uploaded");
                } else {
                    if (!picturePath.equals("")) {
                        sendBarcode(APIConstant.API_UPDATE_PROFILE);
                    } else {
                        Utils.showErrorDialog(getActivity(), "Error", "Please select the barcode first");
                    }
                }
            }
        });

        ImageView imageViewWhatsApp = (ImageView) rootView.findViewById(R.id.imageViewWhatsApp);
        imageViewWhatsApp.getLayoutParams().width = Utils.screenWidth / 6;
        imageViewWhatsApp.getLayoutParams().height = Utils.screenWidth / 6;

        txtMobileMessage = (TextView) rootView.findViewById(R.id.txtMobileMessage);
        txtMobileMessage.setTypeface(Utils.font, Typeface.BOLD);

        txtNumberMessage = (TextView) rootView.findViewById(R.id.txtNumberMessage);
        txtNumberMessage.setTypeface(Utils.font, Typeface.NORMAL);

        // Opens the system "new contact" screen prefilled with the app name and paytmNumber from
        // the charges response.
        txtNumberMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.NAME, getResources().getString(R.string.app_name));
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, paytmNumber);
                int PICK_CONTACT = 100;
                // The call goes through the activity, so any result is delivered to the activity's
                // onActivityResult, not to this fragment's.
                getActivity().startActivityForResult(intent, PICK_CONTACT);
            }
        });

        txtSelf = (TextView) rootView.findViewById(R.id.txtSelf);
        txtSelf.setTypeface(Utils.font, Typeface.NORMAL);

        txtReferral = (TextView) rootView.findViewById(R.id.txtReferral);
        txtReferral.setTypeface(Utils.font, Typeface.BOLD);

        rbtnSelfCoin = (RadioButton) rootView.findViewById(R.id.rbtnSelfCoin);
        rbtnSelfCoin.setTypeface(Utils.font, Typeface.NORMAL);
        // Both radio listeners only toggle bold and normal styling on the button and its
        // description line.
        rbtnSelfCoin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                if (isCheck) {
                    txtSelf.setTypeface(Utils.font, Typeface.BOLD);
                    rbtnSelfCoin.setTypeface(Utils.font, Typeface.BOLD);
                } else {
                    txtSelf.setTypeface(Utils.font, Typeface.NORMAL);
                    rbtnSelfCoin.setTypeface(Utils.font, Typeface.NORMAL);
                }
            }
        });

        rbtnReferralCoin = (RadioButton) rootView.findViewById(R.id.rbtnReferralCoin);
        rbtnReferralCoin.setTypeface(Utils.font, Typeface.BOLD);
        // Referral is preselected before its listener is attached, so no callback fires for this
        // initial check. Its bold styling is set by hand just above.
        rbtnReferralCoin.setChecked(true);

        rbtnReferralCoin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                if (isCheck) {
                    txtReferral.setTypeface(Utils.font, Typeface.BOLD);
                    rbtnReferralCoin.setTypeface(Utils.font, Typeface.BOLD);
                } else {
                    txtReferral.setTypeface(Utils.font, Typeface.NORMAL);
                    rbtnReferralCoin.setTypeface(Utils.font, Typeface.NORMAL);
                }
            }
        });

        txtNote = (TextView) rootView.findViewById(R.id.txtNote);
        txtNote.setTypeface(Utils.font, Typeface.NORMAL);

        txtChargesNote = (TextView) rootView.findViewById(R.id.txtChargesNote);
        txtChargesNote.setTypeface(Utils.font, Typeface.NORMAL);

        txtValueNote = (TextView) rootView.findViewById(R.id.txtValueNote);
        txtValueNote.setTypeface(Utils.font, Typeface.NORMAL);

        txtFinalAmount = (TextView) rootView.findViewById(R.id.txtFinalAmount);
        txtFinalAmount.setTypeface(Utils.font, Typeface.NORMAL);

        txtFinalCharge = (TextView) rootView.findViewById(R.id.txtFinalCharge);
        txtFinalCharge.setTypeface(Utils.font, Typeface.NORMAL);

        TextView txtAppName = (TextView) rootView.findViewById(R.id.txtAppName);
        txtAppName.setTypeface(Utils.font);
        txtAppName.setSingleLine(true);
        txtAppName.setSelected(true);
        txtAppName.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        TextView txtInstall = (TextView) rootView.findViewById(R.id.txtInstall);
        txtInstall.setTypeface(Utils.font);
        // Opens a store listing in whatever app handles the VIEW intent. If no app can handle it,
        // the exception is caught and logged.
        txtInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.paykwik")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ImageView imageViewIcon = (ImageView) rootView.findViewById(R.id.imageViewIcon);
        imageViewIcon.getLayoutParams().height = Utils.screenWidth / 4;
        imageViewIcon.getLayoutParams().width = Utils.screenWidth / 4;

        TextView chkTerms = (TextView) rootView.findViewById(R.id.chkTerms);
        chkTerms.setTypeface(Utils.font);
        chkTerms.setPaintFlags(chkTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        chkTerms.setText("the Terms and Conditions");
        // Each tap fetches the terms from the server again and shows them in a dialog once the
        // response is parsed.
        chkTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTermsAndCondition(APIConstant.API_PAYTM_NOTIFICATION);
            }
        });

        CheckBox chkTermsAndCondition = (CheckBox) rootView.findViewById(R.id.chkTermsAndCondition);
        chkTermsAndCondition.setTypeface(Utils.font);
        chkTermsAndCondition.setText("I Accept ");

        // Starts out disabled and prefilled with the stored number. checkMobile enables editing
        // later if the server reports the number as unverified.
        etMobile = (EditText) rootView.findViewById(R.id.etMobile);
        etMobile.setTypeface(Utils.font);
        etMobile.getLayoutParams().height = Utils.textBoxSize;
        etMobile.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etMobile.setEnabled(false);
        etMobile.setText(Utils.mobileNo);

        etPoint = (EditText) rootView.findViewById(R.id.etPoint);
        etPoint.setTypeface(Utils.font);
        etPoint.setHint("Enter the " + Utils.incomeType);
        // Recalculates on every change, including deleting down to empty. An empty box makes
        // parsing fail, and the display resets to zeros.
        etPoint.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                calculation();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etPoint.getLayoutParams().height = Utils.textBoxSize;

        TextView txtRequest = (TextView) rootView.findViewById(R.id.txtRequest);
        txtRequest.setTypeface(Utils.font);
        txtRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in a fixed order, and the first failing one shows a toast: number
                // empty, number not exactly 10 characters, number unverified, amount empty, then
                // the balance and limit checks.
                if (etMobile.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please Enter the " + Utils.incomeType, Toast.LENGTH_SHORT).show();
                } else if (etMobile.getText().toString().length() != 10) {
                    Toast.makeText(getActivity(), "Please Enter the Valid Mobile Number.", Toast.LENGTH_SHORT).show();
                } else if (mobileStatus.equals("0")) {
                    Toast.makeText(getActivity(), "You need to verify your Mobile Number.", Toast.LENGTH_SHORT).show();
                } else if (etPoint.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please Enter the Amount.", Toast.LENGTH_SHORT).show();
                } else {
                    // Example with the self option: selfCoin 500, min 100, max 1000. An amount of
                    // 50 shows the minimum message, 700 shows the balance message because the
                    // balance test runs first, and 400 passes.
                    if (isSelfReferral) {
                        try {
                            if (rbtnSelfCoin.isChecked()) {
                                // Integer.valueOf throws on decimals or values beyond int range.
                                // The catch below turns that into a single "valid amount" toast
                                // and stops the submit.
                                int reqPoint = Integer.valueOf(etPoint.getText().toString());
                                int min = Integer.valueOf(minimumPointSelf);
                                int max = Integer.valueOf(maximumPointSelf);

                                if (reqPoint > selfCoin) {
                                    Toast.makeText(getActivity(), "you have insufficient Self  " + Utils.incomeType, Toast.LENGTH_SHORT).show();
                                    return;
                                } else if (reqPoint < min) {
                                    Toast.makeText(getActivity(), "Minimum Transfer " + Utils.incomeType + " is: " + min, Toast.LENGTH_SHORT).show();
                                    return;
                                } else if (reqPoint > max) {
                                    Toast.makeText(getActivity(), "Maximum Transfer " + Utils.incomeType + " is: " + max, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            } else if (rbtnReferralCoin.isChecked()) {
                                int reqPoint = Integer.valueOf(etPoint.getText().toString());
                                int min = Integer.valueOf(minimumPointReferral);
                                int max = Integer.valueOf(maximumPointReferral);

                                if (reqPoint > referralCoin) {
                                    Toast.makeText(getActivity(), "you have insufficient Referral " + Utils.incomeType, Toast.LENGTH_SHORT).show();
                                    return;
                                } else if (reqPoint < min) {
                                    Toast.makeText(getActivity(), "Minimum Transfer " + Utils.incomeType + " is: " + min, Toast.LENGTH_SHORT).show();
                                    return;
                                } else if (reqPoint > max) {
                                    Toast.makeText(getActivity(), "Maximum Transfer " + Utils.incomeType + " is: " + max, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(getActivity(), "Please Enter Valid Amount.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // The request is posted only when the network is available. It sends the
                    // finalAmount and chargeAmount computed by the last keystroke.
                    if (Utils.isNetworkAvailable(getActivity())) {
                        sendPaytmRequest(APIConstant.API_PAYTM_REQUEST);
                    } else {
                        Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                    }
                }
            }
        });

        // Keeps the soft keyboard hidden when the screen first appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Starts the main data flow. Until this response is parsed, typed amounts show zero
        // results because rate and point are still empty.
        getPaytmCharges(APIConstant.API_PAYTM_CHARGES);

        return rootView;
    }

    /**
     * @Calculation
     **/
    private void calculation() {
        // Recomputes payout and charge from the amount box and the ratio fields, then rewrites the
        // four text views. Example: amount 1000, rate "10", point "100" gives value 100. A
        // percentage charge of "5" makes chargeAmount 5 and finalAmount 95. A flat charge of "3"
        // gives 3 and 97.
        try {
            // Float division does not throw, so a point of "0" gives Infinity or NaN instead of
            // reaching the catch. Only unparsable text reaches the catch.
            float value = Float.parseFloat(etPoint.getText().toString()) * Float.parseFloat(rate) / Float.parseFloat(point);

            float chargeAmt = Float.parseFloat(charge);
            float point = Float.parseFloat(etPoint.getText().toString());

            // Any charge_type that contains "percentage" counts as a percentage. Every other
            // value, including empty, is taken as a flat charge.
            if (charge_type.contains("percentage")) {
                chargeAmount = (value * chargeAmt) / 100;
            } else {
                chargeAmount = chargeAmt;
            }

            // A flat charge larger than the value makes this negative. For example, value 2 and
            // charge 3 give -1.
            finalAmount = value - chargeAmount;

            // The local float point shadows the field here, so an amount of "1000" prints as
            // "1000.0".
            txtNote.setText(point + " " + Utils.incomeType + " = " + value + " " + currency);


            // The strings carry inline HTML and are rendered through Utils.fromHtml, so the markup
            // must stay balanced.
            String strFinalAmount = "<b>Final amount are</b> <font color='#0b6b2b'><b>" + finalAmount + "</b></font> <b>" + currency + "</b>";
            txtFinalAmount.setText(Utils.fromHtml(strFinalAmount));

            String strFinalCharges = "<b>Final charges are</b> <font color='#ce090c'><b>" + chargeAmount + "</b></font> <b>" + currency + "</b>";
            txtFinalCharge.setText(Utils.fromHtml(strFinalCharges));

            if (charge_type.contains("percentage")) {
                txtChargesNote.setText("Transaction Charges are " + charge + "%");
            } else {
                txtChargesNote.setText("Transaction Charges are " + charge + " " + name);
            }
        } catch (Exception e) {
            // Any parse failure, whether an empty box, ratio fields not yet loaded, or non-numeric
            // text, zeroes both stored results. A request sent right after therefore carries 0.
            chargeAmount = 0;
            this.finalAmount = 0;
            txtNote.setText(point + " " + Utils.incomeType + " = " + rate + " " + currency);
            String finalAmount = "<b>Final amount are</b> <font color='#0b6b2b'><b>0</b></font> <b>" + currency + "</b>";
            txtFinalAmount.setText(Utils.fromHtml(finalAmount));

            String finalCharges = "<b>Final charges are</b> <font color='#ce090c'><b>0</b></font> <b>" + currency + "</b>";
            txtFinalCharge.setText(Utils.fromHtml(finalCharges));

            if (charge_type.contains("percentage")) {
                txtChargesNote.setText("Transaction Charges are " + charge + "%");
            } else {
                txtChargesNote.setText("Transaction Charges are " + charge + " " + name);
            }
        }
    }

    /**
     * @Paytm_Response
     **/
    private void parsePaytmResponse(String responseString) {
        // On success it updates the shared balance, refreshes both action bars, and restarts
        // PaytmActivity in point-transfer mode. Without a status key, getString throws and the
        // generic error dialog appears.
        try {
            JSONObject responseObj = new JSONObject(responseString);
            if (responseObj.getString("status").equals("success")) {

                Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;
                MainActivity.setActionBarBalance(getActivity());
                PaytmActivity.setActionBarBalance(getActivity());

                // A fresh PaytmActivity is started with isPointTransfer and the current activity
                // is finished. The toast after this still works, because the finishing activity
                // remains a valid context for that call.
                Intent i = new Intent(getActivity(), PaytmActivity.class);
                i.putExtra("isPointTransfer", true);
                startActivity(i);
                getActivity().finish();

                if (responseObj.has("message")) {
                    Toast.makeText(getActivity(), responseObj.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } else if (responseObj.has("message")) {
                // A non-success reply without a message shows nothing at all.
                Utils.showErrorDialog(getActivity(), "Error in Request", responseObj.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }

    }

    /**
     * @Termsconditon_Response
     **/
    private void parseTermsAndConditionResponse(String responseString) {
        // Parses the reply twice: once as a JSONObject for the balance, and once with Gson into
        // PaytmTCItem for the list of conditions.
        try {
            JSONObject responseObj = new JSONObject(responseString);
            if (responseObj.has("status") && responseObj.getString("status").equals("success")) {
                Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;
                MainActivity.setActionBarBalance(getActivity());
                PaytmActivity.setActionBarBalance(getActivity());
            }

            Gson gson = new Gson();
            // If status is missing, paytmTCItem.status is null, and the resulting exception lands
            // in the catch below rather than the "Error in Server" branch.
            PaytmTCItem paytmTCItem = gson.fromJson(responseString, PaytmTCItem.class);
            if (paytmTCItem != null && paytmTCItem.content != null && paytmTCItem.status.equals("success")) {
                String TermsAndCondition = "";

                // Builds a numbered list in which each item is followed by two line breaks. For
                // example, two conditions A and B render as "1. A", a blank line, "2. B".
                for (int i = 0; i < paytmTCItem.content.size(); i++) {
                    TermsAndCondition = TermsAndCondition + "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorPrimary) + "'><b>" + (i + 1) + ".</font></b> "
                            + paytmTCItem.content.get(i).condition + "<br><br>";
                }

                // Passing true left-aligns the message text in the dialog.
                showTermsAndConditionDialog("Terms And Condition",TermsAndCondition,true);

            } else {
                Utils.showErrorDialog(getActivity(), "Error in Server", "Error to get Response from Server. Please try again");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, whether JSON, Gson or a null field, ends in the same generic error
            // dialog.
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Loads all server-side settings into fields and views. Fields are assigned in sequence, so an
     * exception part way, such as a decimal coin count, leaves earlier fields updated and later
     * ones at their old values.
     */
    private void parseChargesResponse(String jsonResp){
        try {
            JSONObject dataObject = new JSONObject(jsonResp);
            if (dataObject.getString("status").equals("success")) {

                // Keeps the previous balance when the reply has no "balance" key.
                Utils.balance = dataObject.has("balance")?dataObject.getString("balance"):Utils.balance;

                MainActivity.setActionBarBalance(getActivity());
                PaytmActivity.setActionBarBalance(getActivity());

                // The three feature flags are shown only when their value is exactly "1". A
                // missing key or any other value hides the section.
                String strSelfReferral = dataObject.has("isSelfReferral") ? dataObject.getString("isSelfReferral") : "0";
                isSelfReferral = strSelfReferral.equals("1");
                if (isSelfReferral) {
                    layoutSelfReferral.setVisibility(View.VISIBLE);
                } else {
                    layoutSelfReferral.setVisibility(View.GONE);
                }

                String strWhatsApp = dataObject.has("isWhatsApp") ? dataObject.getString("isWhatsApp") : "0";
                boolean isWhatsApp = strWhatsApp.equals("1");
                if (isWhatsApp) {
                    layoutWhatsApp.setVisibility(View.VISIBLE);
                } else {
                    layoutWhatsApp.setVisibility(View.GONE);
                }

                String strBarcode = dataObject.has("isBarcode") ? dataObject.getString("isBarcode") : "0";
                boolean isBarcode = strBarcode.equals("1");
                if (isBarcode) {
                    layoutBarcode.setVisibility(View.VISIBLE);
                } else {
                    layoutBarcode.setVisibility(View.GONE);
                }

                // Used later by the contact-insert intent. An absent key gives an empty number
                // there.
                paytmNumber = dataObject.has("paytmNumber") ? dataObject.getString("paytmNumber") : "";
                String paytmMessage = dataObject.has("paytmMessage") ? dataObject.getString("paytmMessage") : "";

                // Appends a highlighted prompt below the server's message. The whole text is
                // rendered as HTML.
                String numberMessage = paytmMessage +"\n\n<font color='" + ContextCompat.getColor(getActivity(), R.color.colorPrimary) + "'><br><b>Click here to save the Contact</b></font>";
                txtNumberMessage.setText(Utils.fromHtml(numberMessage));

                // Missing keys fall back to defaults. With rate and point both "0", calculation
                // divides 0 by 0 and shows NaN.
                name = dataObject.has("name") ? dataObject.getString("name") : "rupees";
                rate = dataObject.has("rate") ? dataObject.getString("rate") : "0";
                point = dataObject.has("point") ? dataObject.getString("point") : "0";
                charge = dataObject.has("charge") ? dataObject.getString("charge") : "0";
                // A missing charge_type defaults to "percentage", so the charge is then read as a
                // percent.
                charge_type = dataObject.has("charge_type") ? dataObject.getString("charge_type") : "percentage";

                // Missing limit keys become "0". A maximum of "0" then rejects every positive
                // amount on the matching option.
                minimumPointSelf = dataObject.has("minimum_point_self") ? dataObject.getString("minimum_point_self") : "0";
                maximumPointSelf = dataObject.has("maximum_point_self") ? dataObject.getString("maximum_point_self") : "0";

                minimumPointReferral = dataObject.has("minimum_point_referral") ? dataObject.getString("minimum_point_referral") : "0";
                maximumPointReferral = dataObject.has("maximum_point_referral") ? dataObject.getString("maximum_point_referral") : "0";

                // Display currency. sendPaytmRequest sends its own fixed value instead.
                currency = dataObject.has("currency") ? dataObject.getString("currency") : "";

                // The first note uses the unit word from "name". Later recalculations write
                // currency in this slot.
                txtNote.setText(point + " " + Utils.incomeType + " = " + rate + " " + name);
                txtValueNote.setText(rate + " " + currency + " = " + point + " " + Utils.incomeType);

                // Both results show zero until the user types an amount and calculation runs.
                String finalAmount = "<b>Final amount are</b> <font color='#0b6b2b'><b>0</b></font> <b>" + currency + "</b>";
                txtFinalAmount.setText(Utils.fromHtml(finalAmount));

                String finalCharges = "<b>Final charges are</b> <font color='#ce090c'><b>0</b></font> <b>" + currency + "</b>";
                txtFinalCharge.setText(Utils.fromHtml(finalCharges));

                if (charge_type.contains("percentage")) {
                    txtChargesNote.setText("Transaction Charges are " + charge + "%");
                } else {
                    txtChargesNote.setText("Transaction Charges are " + charge + " " + currency);
                }

                // Commas are stripped before parsing, so "1,250" becomes 1250. A decimal such as
                // "12.5" throws and sends the whole method to its catch.
                selfCoin = dataObject.has("self_coin") ? Integer.valueOf(dataObject.getString("self_coin").replace(",", "")) : 0;
                rbtnSelfCoin.setText("Self " + Utils.incomeType + " (" + selfCoin + ")");
                txtSelf.setText("You will get full amount of your self " + Utils.incomeType);

                referralCoin = dataObject.has("referral_coin") ? Integer.valueOf(dataObject.getString("referral_coin").replace(",", "")) : 0;
                rbtnReferralCoin.setText("Referral " + Utils.incomeType + " (" + referralCoin + ")");
                txtReferral.setText("You will get amount according to your active ratio.");


                /*****************Upload Barcode ***********************/
                barcodeStatus = dataObject.has("barcode_status") ? dataObject.getString("barcode_status") : "0";
                // This status also gates the picker and upload taps. "1" blocks both.
                if (barcodeStatus.equals("1")) {
                    txtPhotoName.setText("Barcode Verified");
                } else {
                    txtPhotoName.setText("Barcode Need to Verify");
                }
                /*****************End ***********************/

                /*****************Verify Mobile ***********************/
                mobileStatus = dataObject.has("mobile_status") ? dataObject.getString("mobile_status") : "0";
                // Must run after mobileStatus is assigned, because checkMobile reads that field to
                // choose between the locked and editable states.
                checkMobile();
                /*****************End ***********************/

            } else {
                // A non-success reply without a "message" key throws here and falls into the
                // generic error dialog.
                Toast.makeText(getActivity(), dataObject.getString("message"), Toast.LENGTH_SHORT).show();

            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);

        }
    }
    /**
     * @TermsAndCondition
     **/
    private void showTermsAndConditionDialog(String title, String termsAndCondition, boolean setGravity) {
        // Non-cancelable dialog that only the Okay button closes. It shows HTML content in the
        // shared dialog layout.
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);
        dialog.setCancelable(false);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        txtMessage.setText(Utils.fromHtml(termsAndCondition));
        // The flag only switches the message text to left gravity. Otherwise the layout's default
        // alignment applies.
        if (setGravity) {
            txtMessage.setGravity(Gravity.LEFT);
        }

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText(title);

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Utils.font, Typeface.BOLD);
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * @VerifyMobile
     **/
    private void checkMobile() {
        // Verified: the current text is copied into Utils.mobileNo, and the field is locked with a
        // green border. Unverified: the field becomes editable with a red border, and the message
        // turns into a verify button.
        if (mobileStatus.equals("1")) {

            // The text box is read before it is rewritten, so the shared number takes whatever the
            // box held when verification was confirmed.
            Utils.mobileNo = etMobile.getText().toString();
            etMobile.setBackgroundResource(R.drawable.round_border_green);
            etMobile.setEnabled(false);
            txtMobileMessage.setText("*Verified");
            txtMobileMessage.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorGreen));
            etMobile.setText(Utils.mobileNo);

        } else {
            etMobile.setBackgroundResource(R.drawable.round_border_red);
            etMobile.setEnabled(true);
            txtMobileMessage.setText("*Click here to verify now");
            txtMobileMessage.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorRed));
            // The listener is attached only in the unverified branch and is never removed. The
            // mobileStatus check inside it stops it from acting once the number is verified.
            txtMobileMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the same length rule as the request button: exactly 10 characters.
                    if (etMobile.getText().toString().equals("")) {
                        Toast.makeText(getActivity(), "Please enter the mobile number.", Toast.LENGTH_SHORT).show();
                    } else if (etMobile.getText().toString().length() != 10) {
                        Toast.makeText(getActivity(), "Please enter the valid mobile number.", Toast.LENGTH_SHORT).show();
                    } else if (mobileStatus.equals("1")) {
                        Toast.makeText(getActivity(), "Mobile number already verified.", Toast.LENGTH_SHORT).show();
                    } else {
                        // Asks the server to send an OTP. On success, verifyMobile opens the OTP
                        // dialog.
                        verifyMobile(APIConstant.API_VERIFY_MOBILE);
                    }
                }
            });
        }
    }

    /**
     * Creates one phone contact in a single batch with a display name and two numbers: the text in
     * etMobile as mobile, and the number argument as home.
     */
    public void saveNumber(String displayName, String number) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Always 0, the index of the raw-contact insert that the data rows refer back to.
        int contactInsertIndex = ops.size();
        // Null account type and name insert the raw contact without an account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        // withValueBackReference replaces RAW_CONTACT_ID with the id produced by operation 0. This
        // is why the raw-contact insert must stay first in the list.
        ops.add(ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, contactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName).build());
        // First phone row, filled from the mobile text box at the moment saveNumber runs.
        ops.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, contactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, etMobile.getText().toString())
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());

        // Second phone row, filled from the argument and marked with the home type.
        ops.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, contactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_HOME).build());

        try {
            // applyBatch runs all operations through the contacts provider. Either failure type
            // shows the manual-save message.
            getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            Utils.showErrorDialog(getActivity(), "Successful", "Contact is Successfully Added as <br><br>'" + getString(R.string.app_name) + "'", true);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(), "Error", "Contact can not save. You can save it manually");
        }
    }

    /**
     * @Paytm Charges Request
     **/
    private void getPaytmCharges(String apiPath) {
        // Shows a translucent progress dialog, posts user_id, and on a reply either parses it or
        // shows the generic error. The other request methods follow the same pattern.
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Whether back can dismiss the spinner is controlled app-wide by Utils.isDialogCancelable.
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow()!=null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        progressDialog.show();

        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        // Request a string response from the provided URL.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                apiPath, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Once the fragment is detached, the reply is ignored. This keeps the parsers from
                // calling getActivity() and touching views that no longer exist.
                if (!isAdded()) {
                    return;
                }
                progressDialog.dismiss();
                parseChargesResponse(response);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                progressDialog.dismiss();
                Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);

            }


        }) {

            // Volley form-encodes this map into the POST body. getBodyContentType declares that
            // same encoding.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.userId);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Initial timeout 0, with Volley's default retry count and backoff multiplier. Each retry
        // resends the same form body.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Requests share one queue obtained from Utils.
        RequestQueue mRequestQueue = Utils.getRequestQueue(getActivity());

        mRequestQueue.add(strReq);


    }

    /**
     * @Paytm TermsAndCondition
     **/
    private void getTermsAndCondition(String apiPath) {
        // Same request pattern as getPaytmCharges. The reply is handed to
        // parseTermsAndConditionResponse.
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow()!=null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        progressDialog.show();

        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        // Request a string response from the provided URL.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                apiPath, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (!isAdded()) {
                    return;
                }
                progressDialog.dismiss();
                parseTermsAndConditionResponse(response);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                progressDialog.dismiss();
                Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);

            }


        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Only user_id is sent. The server returns the terms and may also return a
                // refreshed balance.
                params.put("user_id", Utils.userId);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue mRequestQueue = Utils.getRequestQueue(getActivity());

        mRequestQueue.add(strReq);

    }

    /**
     * @Paytm Request
     **/
    private void sendPaytmRequest(String apiPath) {
        // Posts the transfer. The reply goes to parsePaytmResponse, which on success replaces the
        // current activity.
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow()!=null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        progressDialog.show();

        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        // This local shadows the field point inside the method and the anonymous request, so the
        // body's "point" is the typed amount, not the server ratio.
        final String point = etPoint.getText().toString();
        final String account_id = etMobile.getText().toString();
        // Captured when the button is tapped. With neither radio checked, "referral" is sent.
        final String type = rbtnSelfCoin.isChecked() ? "self" : "referral";

        // Request a string response from the provided URL.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                apiPath, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Same detach guard as the other requests. A reply that arrives after navigation
                // away is dropped.
                if (!isAdded()) {
                    return;
                }
                progressDialog.dismiss();
                parsePaytmResponse(response);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                progressDialog.dismiss();
                Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);

            }


        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.userId);
                // finalAmount and chargeAmount are read from the fields when Volley builds the
                // body, not when the button was tapped. Example: finalAmount 95.0 is sent as
                // "95.0".
                params.put("amount", "" + finalAmount);
                params.put("charge_amount", "" + chargeAmount);
                params.put("charge", charge);
                params.put("charge_type", charge_type);
                params.put("point", point);
                params.put("name", name);
                params.put("type", type);
                params.put("account_id", account_id);
                // Always sent as "INR", whatever the server-supplied currency field holds.
                params.put("currency", "INR");
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Same 0 initial timeout and default retry settings as the other requests.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue mRequestQueue = Utils.getRequestQueue(getActivity());

        mRequestQueue.add(strReq);
    }

    /**
     * @VerifyMobile
     **/
    private void verifyMobile(String apiPath) {
        // Asks the server to send an OTP to the typed number. Only a "success" status opens the
        // OTP dialog.
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow()!=null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        progressDialog.show();

        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        // Request a string response from the provided URL.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                apiPath, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (!isAdded()) {
                    return;
                }
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A reply without status or message throws, and the catch shows the
                    // network-error dialog.
                    if (jsonObject.getString("status").equals("success")) {
                        openOTPDialog();
                    } else {
                        Utils.showErrorDialog(getActivity(), "Response from server", jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                progressDialog.dismiss();
                Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);

            }


        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.userId);
                // The number is read from the text box when the body is built, after the click's
                // length check has passed.
                params.put("mobile_no", etMobile.getText().toString());
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue mRequestQueue = Utils.getRequestQueue(getActivity());

        mRequestQueue.add(strReq);
    }

    /**
     * @UpdateProfile
     **/
    private void updateProfile(String apiPath) {
        // Sends the number and the OTP stored in mobileOTP. If the reply carries mobile_status,
        // that value replaces the field and the screen's verification state is redrawn.
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow()!=null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        progressDialog.show();

        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        // Request a string response from the provided URL.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                apiPath, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (!isAdded()) {
                    return;
                }
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // mobile_status is checked before message, so a reply with both updates the
                    // state and shows no toast.
                    if(jsonObject.has("mobile_status")){
                        mobileStatus = jsonObject.getString("mobile_status");
                    // Redraws the field and the message. With "1", the number is locked and copied
                    // into Utils.mobileNo.
                    checkMobile();
                    } else if (jsonObject.has("message")) {
                        Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                progressDialog.dismiss();
                Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);

            }


        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.userId);
                params.put("mobile_no", etMobile.getText().toString());
                // Must be set before this request is queued. Both OTP paths in openOTPDialog
                // assign it first.
                params.put("otp", mobileOTP);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue mRequestQueue = Utils.getRequestQueue(getActivity());

        mRequestQueue.add(strReq);
    }

    /**
     * @VerifyMobileDialog
     **/
    private void openOTPDialog() {
        // OTP entry dialog that can only be closed by submit, cancel or auto-submit. Each of the
        // three submit paths sends updateProfile and closes the dialog.
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_otp);
        if (dialog.getWindow()!=null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        // Non-cancelable, so back and outside taps leave it open.
        dialog.setCancelable(false);
        // Clears the static etOTP when the dialog closes, so it refers to a field only while the
        // dialog is showing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                etOTP = null;
            }
        });
        // Assigned to the static field, which makes the dialog's input reachable from outside this
        // instance.
        etOTP = (EditText) dialog.findViewById(R.id.etOTP);
        etOTP.setTypeface(Utils.font);
        etOTP.getLayoutParams().height = Utils.textBoxSize;
        etOTP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Auto-submits the moment the text length is exactly 6, whether typed or pasted.
                // Pasting 7 characters skips this path and leaves the submit button.
                if (charSequence.toString().length() == 6) {
                    // The code is copied before dismiss, whose listener sets etOTP to null.
                    mobileOTP = etOTP.getText().toString();
                    updateProfile(APIConstant.API_UPDATE_PROFILE);
                    dialog.dismiss();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);

        // The message embeds the typed number and is rendered as HTML.
        String message = "The verification code has been sent to your mobile number <b><u><font color='#2a98ff'><br>" + etMobile.getText().toString() + "</br></b></u></font> <br><br>Please verify the OTP to update your profile.</br></br>";
        txtMessage.setText(Utils.fromHtml(message));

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
                // The button accepts any non-empty code, while auto-submit requires exactly 6
                // characters.
                if (TextUtils.isEmpty(etOTP.getText().toString())) {
                    Toast.makeText(getActivity(), "Please Enter the OTP", Toast.LENGTH_SHORT).show();
                } else {
                    mobileOTP = etOTP.getText().toString();
                    updateProfile(APIConstant.API_UPDATE_PROFILE);
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * @BarcodeImage
     **/
    private static final int RESULT_LOAD_IMAGE = 1;
    /**
     * Static, so it is shared across instances. It is null whenever no OTP dialog is open.
     */
    public static EditText etOTP;
    /**
     * Decoded image written by getBitmapFromPath on its background thread. It is null until the
     * first successful decode.
     */
    private Bitmap bitmap = null;
    /**
     * File path resolved from the gallery pick. An empty value blocks the upload tap.
     */
    private String picturePath = "";
    /**
     * Base64 JPEG payload sent as barcode_photo. It keeps its previous value if a later decode
     * fails.
     */
    private String strBarcode = "";
    private TextView txtPhotoName, txtNumberMessage;
    /**
     * Set only by parseChargesResponse. It stays null until then.
     */
    private String paytmNumber;
    /**
     * "1" means the server already holds a barcode. parseChargesResponse and sendBarcode update
     * it.
     */
    private String barcodeStatus = "0";


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only gallery picks are handled here. Other request codes go straight to super.
        if (requestCode == RESULT_LOAD_IMAGE) {
            // When an Image is picked
            try {
                if (resultCode == Activity.RESULT_OK && null != data) {
                    // Get the Image from data

                    Uri selectedImage = data.getData();
                    // Resolves the picked URI to a file path through the MediaStore DATA column,
                    // then decodes that path.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    // Get the cursor
                    Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    // A null cursor leaves picturePath unchanged, so nothing is shown or decoded.
                    if (cursor != null) {
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        // The path is stored and displayed before the background encode starts.
                        picturePath = cursor.getString(columnIndex);

                        txtPhotoName.setText(picturePath);
                        cursor.close();

                        // Starts decoding and encoding off the UI thread. The argument is ignored
                        // by doInBackground.
                        new getBitmapFromPath().execute("");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Called for every request code, after handling the gallery result.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Posts user_id and the base64 barcode to the update-profile endpoint. Network errors only
     * dismiss the spinner and show no message.
     */
    private void sendBarcode(String apiPath) {
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow()!=null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        progressDialog.show();

        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        // Request a string response from the provided URL.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                apiPath, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (!isAdded()) {
                    return;
                }
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // barcodeStatus is updated only when the reply carries it. Once it is "1",
                    // further picks and uploads are blocked.
                    if (jsonObject.has("barcode_status")) {
                        barcodeStatus = jsonObject.getString("barcode_status");
                    }

                    // Any message is shown under the "Success" title, whatever the server's
                    // status.
                    if (jsonObject.has("message")) {
                        Utils.showErrorDialog(getActivity(), "Success", jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged, and the user sees no dialog.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                // Failures dismiss the spinner without telling the user.
                progressDialog.dismiss();
            }


        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.userId);
                // The payload is the Base64.DEFAULT string, which contains line breaks. Form
                // encoding escapes them in the body.
                params.put("barcode_photo", strBarcode);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue mRequestQueue = Utils.getRequestQueue(getActivity());

        mRequestQueue.add(strReq);
    }

    /**
     * Inner AsyncTask: a spinner on the UI thread, decode and encode on a worker thread, and a
     * dismiss back on the UI thread. Its results go into the outer fragment's bitmap and
     * strBarcode fields.
     */
    @SuppressLint("StaticFieldLeak")
    private class getBitmapFromPath extends AsyncTask<String, Void, Boolean> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
         */
        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            // getActivity() is called here on the UI thread when execute runs, so the fragment
            // must be attached at that moment.
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            if (progressDialog.getWindow()!=null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {

                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // A sample size of 2 halves each dimension, so a 2000x3000 photo decodes to
                // 1000x1500, about a quarter of the pixels.
                bmOptions.inSampleSize = 2;

                // decodeFile returns null for an unreadable file. The compress call below then
                // throws, and the catch handles it.
                bitmap = BitmapFactory.decodeFile(picturePath, bmOptions);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG quality 20 keeps the upload small. The resulting bytes become strBarcode.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos);
                byte[] imageBytes = baos.toByteArray();
                // Written from the worker thread and read later on the UI thread by sendBarcode's
                // getParams.
                strBarcode = Base64.encodeToString(imageBytes, Base64.DEFAULT);

            } catch (Exception ex) {
                // A failed decode is logged only. Execution then reaches the return true below, so
                // isDone does not mark a failure.
                try {
                    ex.printStackTrace();
                } catch (Exception e) {
                    return false;
                }
            }
            try {
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean isDone) {
            super.onPostExecute(isDone);
            // Skips dismissing when the fragment has been detached by the time the task ends.
            if (!isAdded()) {
                return;
            }
            progressDialog.dismiss();
            if (isDone && bitmap != null) {
            }
        }
    }

    /**
     * Encodes bmp as quality-20 JPEG and returns its base64 text.
     */
    public String getBase64FromBitmap(Bitmap bmp) {
        String imgString = "";

        try {
            // The guard tests the bitmap field, not bmp. The result is "" when that field is null
            // or compression throws.
            if (bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 20, baos);
                byte[] imageBytes = baos.toByteArray();
                imgString = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            } else {
                imgString = "";
            }

        } catch (Exception e) {
            imgString = "";
        }
        return imgString;
    }

}
