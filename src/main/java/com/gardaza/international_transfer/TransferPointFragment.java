/*
 * Turns a user's points into a money payout request. It loads the transfer settings from the
 * server, shows a live preview of the converted amount, checks the entered amount against the
 * balance and the limits, and then posts the transfer. onCreateView builds the views, starts the
 * ad and screen watchers and calls getCharges; the parsed reply sets the limits, the feature
 * toggles and mobileStatus, which later steps depend on. The transfer button is gated on
 * mobileStatus, and only the charges reply or the OTP path (checkMobileNumberStatus, getOTP,
 * openOTPDialog, updateMobileNumber) changes it. A separate barcode path picks an image, encodes
 * it in getBitmapFromPath and uploads it with sendBarcode, while the conversion figures come from
 * TransferPointActivity's static fields.
 */
package com.gardaza.international_transfer;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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
import com.gardaza.APIConstant;
import com.gardaza.HomeWatcher;
import com.gardaza.R;
import com.gardaza.ScreenReceiver;
import com.gardaza.Utils;
import com.gardaza.menu.MainActivity;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The five server calls here share one pattern. Each shows a translucent progress dialog and posts
 * a form-encoded Volley StringRequest. The reply is dropped if the fragment is no longer added;
 * otherwise the dialog is dismissed and the JSON is handled.
 */
public class TransferPointFragment extends Fragment {

    /**
     * Picks which balance a transfer draws from. The choice is sent as "type", and when
     * isSelfReferral is true it is checked against selfCoin or referralCoin.
     */
    private RadioButton rbtnSelfCoin, rbtnReferralCoin;
    private TextView txtFinalAmount, txtFinalCharge, txtNote, txtSelf, txtReferral, txtPhotoName;
    private TextView txtValueNote, txtChargesNote, txtMobileMessage, txtNumberMessage;
    /**
     * Static so that code outside this instance can reach the OTP field. It is set when the OTP
     * dialog opens and reset to null when that dialog is dismissed, so it is non-null only while
     * the dialog exists.
     */
    public static EditText etOTP;
    private EditText etGmail;
    private EditText etId, etPoint;
    /**
     * Payout and fee as last computed by calculation(). sendTransactionDetail reads these fields
     * when the request body is built, not the text in etPoint. Both drop back to 0 whenever
     * etPoint cannot be parsed.
     */
    float finalAmount = 0, chargeAmount = 0;

    /**
     * Per-source balances from the charges reply, with commas stripped. They are used only when
     * isSelfReferral is true.
     */
    private int selfCoin = 0, referralCoin = 0;
    /**
     * Registered in initAds and unregistered in onDestroyView, so the two must stay paired each
     * time the view is created and destroyed.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    private HomeWatcher mHomeWatcher;

    /**
     * Values from the charges reply. They feed the notes drawn in parseChargesResponse, while
     * calculation() and the transfer request read the matching TransferPointActivity fields
     * instead.
     */
    private String name = "rupees", rate = "", point = "", charge = "", charge_type = "", currency = "";
    /**
     * The limits are kept as strings and parsed with Integer.valueOf at transfer time. A missing
     * key leaves "0", so a maximum of "0" rejects every positive amount for that source.
     */
    private String minimumPointSelf = "0";
    private String maximumPointSelf = "0";
    private String minimumPointReferral = "0";
    private String maximumPointReferral = "0";

    /**
     * The OTP typed in the dialog, copied here so that updateMobileNumber's getParams can send it.
     */
    private String mobileOTP = "";
    private Bitmap bitmap = null;
    /**
     * Base64 JPEG built by getBitmapFromPath and sent as barcode_photo. It stays "" until an
     * encode succeeds.
     */
    private String strBarcode = "";
    /**
     * Device path of the picked image, read from the MediaStore DATA column. "" means nothing has
     * been picked, and the upload button then refuses to send.
     */
    private String picturePath = "";
    /**
     * "1" blocks picking and uploading another barcode. It is set from the charges reply and from
     * the upload reply.
     */
    private String barcodeStatus = "0";
    private static final int RESULT_LOAD_IMAGE = 1;

    /**
     * True only when the server sends isSelfReferral "1". It turns on the extra per-source checks
     * in the transfer button.
     */
    private boolean isSelfReferral = false;
    /**
     * Only the exact value "0" blocks transfers. "1" also locks etId and shows it as verified.
     */
    private String mobileStatus = "0";
    private LinearLayout layoutSelfReferral, layoutWhatsApp, layoutBarcode;
    /**
     * Number offered to the contact insert screen. It is null until the charges reply arrives, and
     * "" when that reply lacks the key.
     */
    private String paytmNumber;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public TransferPointFragment() {

    }

    /**
     * Sets up the ad image, an optional banner, the screen on/off receiver and the home-button
     * watcher. It is called from onCreateView, so each view creation registers mReceiver and
     * starts mHomeWatcher once, and onDestroyView undoes both.
     */
    private void initAds(View rootView) {
        final ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        // The image is hidden while Utils.isAdsClickable is set and shown otherwise.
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

        // Banner ad
        if (Utils.bannerIds != null) {
            // Any failure while building the banner, such as a missing first id, is caught here,
            // so the receiver and watcher setup below still runs.
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView mAdView = new AdView(getActivity());
                mAdView.setAdSize(AdSize.BANNER);
                // Only the first entry of Utils.bannerIds is used.
                mAdView.setAdUnitId(Utils.bannerIds.getString(0));
                // The size was just set above, so the first branch is the one taken.
                if (mAdView.getAdSize() != null) {
                    mAdView.loadAd(adRequest);
                } else if (mAdView.getAdUnitId() != null) {
                    mAdView.loadAd(adRequest);
                }
                LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.adView);
                layout.addView(mAdView);
                // Utils.isClickedOnFullScreen is true only between the ad opening and the ad
                // closing.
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
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // ScreenReceiver gets both the screen-on and the screen-off broadcasts.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(mReceiver, filter);
        // Starts the shared timer from the current time in milliseconds.
        Utils.setTimer(getActivity(), Calendar.getInstance().getTimeInMillis());

        // Set true on every view creation and cleared by either home-button callback below.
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

    /**
     * Undoes what initAds registered. Unregistering a receiver that was never registered throws,
     * so initAds must run in every onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mReceiver);
        // Stops the watcher started in initAds.
        mHomeWatcher.stopWatch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the layout, wires every view and then fires getCharges. Until that reply
        // arrives, the notes show TransferPointActivity's values, and the mobile and barcode
        // states keep their initial "0".
        View rootView = inflater.inflate(R.layout.fragment_transfer_point, container, false);

        initAds(rootView);

        // These three sections are shown or hidden by flags in the charges reply.
        layoutSelfReferral = (LinearLayout) rootView.findViewById(R.id.layoutSelfReferral);
        layoutWhatsApp = (LinearLayout) rootView.findViewById(R.id.layoutWhatsApp);
        layoutBarcode = (LinearLayout) rootView.findViewById(R.id.layoutBarcode);

        txtPhotoName = (TextView) rootView.findViewById(R.id.txtPhotoName);
        txtPhotoName.setTypeface(Utils.font, Typeface.BOLD);

        txtMobileMessage = (TextView) rootView.findViewById(R.id.txtMobileMessage);
        txtMobileMessage.setTypeface(Utils.font, Typeface.BOLD);

        txtNumberMessage = (TextView) rootView.findViewById(R.id.txtNumberMessage);
        txtNumberMessage.setTypeface(Utils.font, Typeface.NORMAL);
        txtNumberMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system contact editor, prefilled with the app name and paytmNumber.
                // The request is started on the activity, so the activity, not this fragment,
                // receives request code 100.
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.NAME,
                        getResources().getString(R.string.app_name));
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, paytmNumber);
                getActivity().startActivityForResult(intent, 100);
            }
        });
        // The underlined label works as the barcode picker button.
        TextView lblPhotoName = (TextView) rootView.findViewById(R.id.lblPhotoName);
        lblPhotoName.setTypeface(Utils.font, Typeface.BOLD);
        lblPhotoName.setPaintFlags(lblPhotoName.getPaintFlags() |
                Paint.UNDERLINE_TEXT_FLAG);
        // The title uses the activity's static name, which is also the name sent in the charges
        // request.
        lblPhotoName.setText("Select " + TransferPointActivity.name + " Barcode");
        lblPhotoName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once barcodeStatus is "1" the picker does not open. Otherwise the pick is
                // started from the fragment, so its result comes back to onActivityResult under
                // RESULT_LOAD_IMAGE.
                if (barcodeStatus.equals("1")) {
                    Utils.showErrorDialog(getActivity(), "Success", "Barcode already uploaded");
                } else {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(photoPickerIntent, RESULT_LOAD_IMAGE);
                }
            }
        });

        txtSelf = (TextView) rootView.findViewById(R.id.txtSelf);
        txtSelf.setTypeface(Utils.font, Typeface.NORMAL);
        txtReferral = (TextView) rootView.findViewById(R.id.txtReferral);
        txtReferral.setTypeface(Utils.font, Typeface.BOLD);
        rbtnSelfCoin = (RadioButton) rootView.findViewById(R.id.rbtnSelfCoin);
        rbtnSelfCoin.setTypeface(Utils.font, Typeface.NORMAL);
        // Bolds the label and the radio text of whichever source is checked, and sets both back to
        // normal when it is unchecked.
        rbtnSelfCoin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    txtSelf.setTypeface(Utils.font, Typeface.BOLD);
                    rbtnSelfCoin.setTypeface(Utils.font, Typeface.BOLD);
                } else {
                    txtSelf.setTypeface(Utils.font, Typeface.NORMAL);
                    rbtnSelfCoin.setTypeface(Utils.font, Typeface.NORMAL);
                }
            }
        });

        rbtnReferralCoin = (RadioButton) rootView.findViewById(R.id.rbtnReferralCoin);
        // Referral starts checked. setChecked runs before its listener is attached, so the bold
        // typeface has to be set by hand here.
        rbtnReferralCoin.setTypeface(Utils.font, Typeface.BOLD);
        rbtnReferralCoin.setChecked(true);
        rbtnReferralCoin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    txtReferral.setTypeface(Utils.font, Typeface.BOLD);
                    rbtnReferralCoin.setTypeface(Utils.font, Typeface.BOLD);
                } else {
                    txtReferral.setTypeface(Utils.font, Typeface.NORMAL);
                    rbtnReferralCoin.setTypeface(Utils.font, Typeface.NORMAL);
                }
            }
        });

        ImageView imageViewUpload = (ImageView) rootView.findViewById(R.id.imageViewUpload);
        // Sizes the upload icon to a sixth of the screen width.
        imageViewUpload.getLayoutParams().width = Utils.screenWidth / 6;
        imageViewUpload.getLayoutParams().width = Utils.screenWidth / 6;
        imageViewUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (barcodeStatus.equals("1")) {
                    Utils.showErrorDialog(getActivity(), "Success", "Barcode already uploaded");
                } else {
                    // Only picturePath is checked. The data sent is whatever getBitmapFromPath
                    // last stored in strBarcode.
                    if (!picturePath.equals("")) {
                        sendBarcode(APIConstant.API_UPDATE_PROFILE);
                    } else {
                        Utils.showErrorDialog(getActivity(), "Error", "Please select the barcode first");
                    }
                }

            }
        });

        txtValueNote = (TextView) rootView.findViewById(R.id.txtValueNote);
        txtValueNote.setTypeface(Utils.font, Typeface.NORMAL);

        // The first notes use TransferPointActivity's values. parseChargesResponse redraws them
        // from the server reply, and calculation() redraws txtNote on every edit.
        String rate = TransferPointActivity.rate + " " +
                TransferPointActivity.currency + " = " + TransferPointActivity.point + " " + Utils.incomeType;
        txtValueNote.setText(rate);


        txtNote = (TextView) rootView.findViewById(R.id.txtNote);
        txtNote.setTypeface(Utils.font, Typeface.NORMAL);

        String note = TransferPointActivity.point + " " + Utils.incomeType + " = " + TransferPointActivity.rate +
                " " + TransferPointActivity.currency;
        txtNote.setText(note);

        txtChargesNote = (TextView) rootView.findViewById(R.id.txtChargesNote);
        txtChargesNote.setTypeface(Utils.font, Typeface.NORMAL);
        // The charge is read as a percentage when charge_type contains "percentage", and as a flat
        // sum in the currency otherwise. calculation() uses the same test to pick its formula.
        if (TransferPointActivity.charge_type.contains("percentage")) {
            String chargeNote = "Transaction Charges are " + TransferPointActivity.charge + "%";
            txtChargesNote.setText(chargeNote);
        } else {
            String chargeNote = "Transaction Charges are " + TransferPointActivity.charge +
                    " " + TransferPointActivity.currency;
            txtChargesNote.setText(chargeNote);
        }

        txtFinalAmount = (TextView) rootView.findViewById(R.id.txtFinalAmount);
        txtFinalAmount.setTypeface(Utils.font, Typeface.NORMAL);
        // Shows 0 until the first edit of etPoint triggers calculation().
        String finalAmount = "Final amount are <font color='#0b6b2b'>0 " + TransferPointActivity.currency + "</font>";
        txtFinalAmount.setText(Utils.fromHtml(finalAmount));

        txtFinalCharge = (TextView) rootView.findViewById(R.id.txtFinalCharge);
        txtFinalCharge.setTypeface(Utils.font, Typeface.NORMAL);
        String finalCharges = "Final charges are <font color='#ce090c'>0 " +
                TransferPointActivity.currency + "</font>";
        txtFinalCharge.setText(Utils.fromHtml(finalCharges));

        etGmail = (EditText) rootView.findViewById(R.id.etGmail);
        // All the text boxes here take their height from Utils.textBoxSize.
        etGmail.getLayoutParams().height = Utils.textBoxSize;
        etGmail.setTypeface(Utils.font, Typeface.NORMAL);

        etId = (EditText) rootView.findViewById(R.id.etId);
        etId.getLayoutParams().height = Utils.textBoxSize;
        etId.setTypeface(Utils.font, Typeface.NORMAL);
        // Prefilled with the cached number; checkMobileNumberStatus may later replace it with the
        // saved one.
        etId.setText(Utils.mobileNo);

        etId.setHint("Enter the " + TransferPointActivity.name + " ID");

        etPoint = (EditText) rootView.findViewById(R.id.etPoint);
        etPoint.getLayoutParams().height = Utils.textBoxSize;
        etPoint.setTypeface(Utils.font, Typeface.NORMAL);
        etPoint.setHint("Enter the " + Utils.incomeType);

        // Recomputes the preview on every edit, so finalAmount and chargeAmount follow the current
        // text or fall back to 0.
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

        Button btnTransfer = (Button) rootView.findViewById(R.id.btnTransfer);
        btnTransfer.setTypeface(Utils.font, Typeface.NORMAL);
        btnTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and stop at the first failure: empty ID, empty amount,
                // unverified mobile, then balance and global limits, then the per-source checks.
                if (etId.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please Enter the " +
                            TransferPointActivity.name + " ID", Toast.LENGTH_SHORT).show();
                } else if (etPoint.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please Enter the " +
                            Utils.incomeType, Toast.LENGTH_SHORT).show();
                } else if (mobileStatus.equals("0")) {
                    // Only the exact value "0" stops the transfer here; any other status the
                    // server sends lets it through.
                    Toast.makeText(getActivity(), "You need to verify your Mobile Number.", Toast.LENGTH_SHORT).show();
                } else {
                    int max_amount, min_amount, entered_amount;
                    try {
                        max_amount = TransferPointActivity.max_point;
                        min_amount = TransferPointActivity.min_point;

                        // The balance is a display string, so commas are stripped before parsing:
                        // "1,250" becomes 1250. A non-integer amount such as "12.5" throws and
                        // ends in the catch below.
                        int userBalance = Integer.parseInt(Utils.balance.replace(",", ""));
                        entered_amount = Integer.parseInt(etPoint.getText().toString());
                        if (entered_amount > userBalance) {
                            Toast.makeText(getActivity(),
                                    "You Don't Have a enough credit in your wallet.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // These global limits come from TransferPointActivity and apply whichever
                        // source is chosen.
                        if (entered_amount > max_amount) {
                            Toast.makeText(getActivity(), "Maximum Transfer " + Utils.incomeType + " is: " + max_amount, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (entered_amount < min_amount) {
                            Toast.makeText(getActivity(), "Minimum Transfer " + Utils.incomeType + " is: " + min_amount, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Please Enter a Valid " +
                                Utils.incomeType, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // When per-source balances are on, the amount must also fit the chosen
                    // source's balance and then its own minimum and maximum. Example: selfCoin 500
                    // with limits "50" and "300": 600 fails the balance, 40 fails the minimum, 350
                    // fails the maximum, and 200 passes.
                    if (isSelfReferral) {
                        try {
                            if (rbtnSelfCoin.isChecked()) {
                                // The amount already parsed above, so this catch mainly covers
                                // limit strings that are not integers, such as "" or "10.5".
                                entered_amount = Integer.valueOf(etPoint.getText().toString());
                                min_amount = Integer.valueOf(minimumPointSelf);
                                max_amount = Integer.valueOf(maximumPointSelf);
                                if (entered_amount > selfCoin) {
                                    Toast.makeText(getActivity(), "you have insufficient Self " +
                                            Utils.incomeType, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (entered_amount < min_amount) {
                                    Toast.makeText(getActivity(), "Minimum Transfer " +
                                            Utils.incomeType + " is: " + min_amount, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (entered_amount > max_amount) {
                                    Toast.makeText(getActivity(), "Maximum Transfer " +
                                            Utils.incomeType + " is: " + max_amount, Toast.LENGTH_SHORT).show();
                                    return;
                                }

                            } else if (rbtnReferralCoin.isChecked()) {
                                entered_amount = Integer.valueOf(etPoint.getText().toString());
                                min_amount = Integer.valueOf(minimumPointReferral);
                                max_amount = Integer.valueOf(maximumPointReferral);
                                if (entered_amount > referralCoin) {
                                    Toast.makeText(getActivity(), "you have insufficient Referral " +
                                            Utils.incomeType, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (entered_amount < min_amount) {
                                    Toast.makeText(getActivity(), "Minimum Transfer " +
                                            Utils.incomeType + " is: " + min_amount, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (entered_amount > max_amount) {
                                    Toast.makeText(getActivity(), "Maximum Transfer " +
                                            Utils.incomeType + " is: " + max_amount, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(getActivity(), "Please Enter Valid Amount.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // The endpoint depends on the activity's isInternational flag; both endpoints
                    // get the same parameters.
                    if (TransferPointActivity.isInternational) {
                        sendTransactionDetail(APIConstant.API_TRANSFER_REQUEST);
                    } else {
                        sendTransactionDetail(APIConstant.API_DOMESTIC_TRANSFER_REQUEST);
                    }

                }
            }
        });

        // Keeps the keyboard closed when the screen first appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Loads the settings, balances and verification states; parseChargesResponse applies them.
        getCharges(APIConstant.API_CHARGES);

        return rootView;
    }

    /**
     * Recomputes the payout and fee from etPoint using TransferPointActivity's rate, point, charge
     * and charge_type. Money = points × rate ÷ point; the fee is either a percentage of that money
     * or a flat sum; payout = money − fee. Example: 100 points, rate "10", point "1000" give 1.0;
     * a percentage charge of 5 gives a fee of 0.05 and a payout of 0.95.
     */
    private void calculation() {
        try {
            float forAmount = Float.parseFloat(etPoint.getText().toString()) *
                    Float.parseFloat(TransferPointActivity.rate);
            float forAmountPoint = forAmount / Float.parseFloat(TransferPointActivity.point);
            float charges = Float.parseFloat(TransferPointActivity.charge);
            float point = Float.parseFloat(etPoint.getText().toString());
            if (TransferPointActivity.charge_type.contains("percentage")) {
                chargeAmount = (forAmountPoint * charges) / 100f;
            } else {
                // flat charge
                chargeAmount = charges;
            }
            // With a flat charge of "0.5", the same 100 points give a fee of 0.5 and a payout of
            // 0.5.
            finalAmount = forAmountPoint - chargeAmount;

            // The amount is a float, so 100 points appear as "100.0".
            String note = point + " " + Utils.incomeType + " = " + forAmountPoint + " " + TransferPointActivity.currency;
            txtNote.setText(note);

            String finalAmount = "Final amount are <font color='#0b6b2b'>" + this.finalAmount + " " +
                    TransferPointActivity.currency + "</font>";
            txtFinalAmount.setText(Utils.fromHtml(finalAmount));
            String finalCharges = "Final charges are <font color='#ce090c'>" +
                    chargeAmount + " " + TransferPointActivity.currency + "</font>";
            txtFinalCharge.setText(Utils.fromHtml(finalCharges));

            if (TransferPointActivity.charge_type.contains("percentage")) {
                String chargeNote = "Transaction Charges are " + TransferPointActivity.charge + "%";
                txtChargesNote.setText(chargeNote);
            } else {
                String chargeNote = "Transaction Charges are " + TransferPointActivity.charge +
                        " " + TransferPointActivity.currency;
                txtChargesNote.setText(chargeNote);
            }

        } catch (Exception e) {
            // Any parse failure, such as an empty or non-numeric amount, resets both figures to 0
            // and restores the default notes. The transfer request therefore cannot carry a figure
            // computed from earlier text.
            chargeAmount = 0;
            this.finalAmount = 0;
            String note = TransferPointActivity.point + " " + Utils.incomeType + " = " + TransferPointActivity.rate +
                    " " + TransferPointActivity.currency;
            txtNote.setText(note);

            String finalAmount = "Final amount are <font color='#0b6b2b'>" + 0 + " " + TransferPointActivity.currency + "</font>";
            txtFinalAmount.setText(Utils.fromHtml(finalAmount));
            String finalCharges = "Final charges are <font color='#ce090c'>" +
                    0 + " " + TransferPointActivity.currency + "</font>";
            txtFinalCharge.setText(Utils.fromHtml(finalCharges));

            if (TransferPointActivity.charge_type.contains("percentage")) {
                String chargeNote = "Transaction Charges are " + TransferPointActivity.charge + "%";
                txtChargesNote.setText(chargeNote);
            } else {
                String chargeNote = "Transaction Charges are " + TransferPointActivity.charge +
                        " " + TransferPointActivity.currency;
                txtChargesNote.setText(chargeNote);
            }
        }
    }

    /**
     * Draws the verification state from mobileStatus. For "1" the field is locked, turned green
     * and filled from getMobileNumber(). For anything else it stays editable and red, and its
     * message starts the OTP flow.
     */
    private void checkMobileNumberStatus() {
        if (mobileStatus.equals("1")) {
            // Copied before getMobileNumber() runs, so the field keeps its own text when no number
            // has been saved.
            Utils.mobileNo = etId.getText().toString();
            etId.setBackgroundResource(R.drawable.round_border_green);
            etId.setEnabled(false);
            txtMobileMessage.setText("*Verified");
            txtMobileMessage.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorGreen));
            etId.setText(getMobileNumber());
        } else {
            etId.setBackgroundResource(R.drawable.round_border_red);
            etId.setEnabled(true);
            txtMobileMessage.setText("*Click here to verify now");
            txtMobileMessage.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorRed));
            // A new listener is set each time the unverified state is drawn. After verification
            // the listener stays in place, but for a ten-character number its own status check
            // then only shows a toast.
            txtMobileMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (etId.getText().toString().equals("")) {
                        Toast.makeText(getActivity(), "Please enter the mobile number.", Toast.LENGTH_SHORT).show();
                    } else if (etId.getText().toString().length() != 10) {
                        Toast.makeText(getActivity(), "Please enter the valid mobile number.", Toast.LENGTH_SHORT).show();
                    } else {
                        if (mobileStatus.equals("1")) {
                            Toast.makeText(getActivity(), "Mobile number already verified.", Toast.LENGTH_SHORT).show();
                        } else {
                            // The number is saved before the OTP is requested, so
                            // getMobileNumber() returns the last number submitted here even if
                            // verification later fails.
                            saveMobileNumber(etId.getText().toString());
                            getOTP(APIConstant.API_VERIFY_MOBILE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Writes into the private "userPref" preferences file; apply() saves it in the background.
     */
    private void saveMobileNumber(String strMobile) {
        SharedPreferences pref = getActivity().getSharedPreferences("userPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("mobileNoKey", strMobile);
        editor.apply();
    }

    /** The number saved by the last verification; the one shown when none was saved. */
    private String getMobileNumber() {
        SharedPreferences pref = getActivity().getSharedPreferences("userPref", Context.MODE_PRIVATE);
        if (!TextUtils.isEmpty(pref.getString("mobileNoKey", ""))) {
            // A saved number also overwrites Utils.mobileNo, so later reads of that field see it.
            Utils.mobileNo = pref.getString("mobileNoKey", "");
        }
        return Utils.mobileNo;
    }

    /**
     * Asks the server to send an OTP to the number in etId. On "success" the OTP dialog opens;
     * otherwise the server's message is shown. A reply that cannot be parsed and a network error
     * show different generic dialogs.
     */
    private void getOTP(String apiPath) {
        final Dialog progressDialog = new Dialog(getActivity(),
                android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        final StringRequest strReq = new StringRequest(Request.Method.POST,
                apiPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A reply that arrives after the fragment is detached is dropped before any dialog
                // or view is touched, because getActivity() would then be null.
                if (!isAdded()) {
                    return;
                }
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // "status" is required; a reply without it throws and shows the internet error
                    // dialog.
                    if (jsonObject.getString("status").equals("success")) {
                        openOTPDialog();
                    } else {
                        Utils.showErrorDialog(getActivity(), "Response from server", jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle,
                            Utils.internetErrorMessage);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                // error
                progressDialog.dismiss();
                Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Utils.userId);
                // Read when Volley builds the body, so it reflects etId at send time, not at the
                // moment getOTP was called.
                params.put("mobile_no", etId.getText().toString());
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // add the request object to the queue to be executed
        strReq.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // As in every request here, the policy above uses a 0 ms initial timeout with Volley's
        // default retry count and backoff multiplier.
        RequestQueue queue = Utils.getRequestQueue(getActivity());
        queue.add(strReq);
    }

    /**
     * Builds a non-cancelable OTP dialog. The code is submitted either automatically once six
     * characters are typed or with the submit button; both paths store mobileOTP, call
     * updateMobileNumber and dismiss the dialog.
     */
    private void openOTPDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_otp);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
        }
        // The back key cannot close it; only cancel, submit or a six-character code dismiss it.
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Keeps the static etOTP from pointing at a closed dialog.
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
                // Fires when the text reaches exactly six characters. Dismissing right afterwards
                // stops later edits from submitting a second time.
                if (s.toString().length() == 6) {
                    mobileOTP = etOTP.getText().toString();
                    updateMobileNumber(APIConstant.API_UPDATE_PROFILE);
                    dialog.dismiss();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        String message = "The verification code has been sent to your mobile number <b><u><font color='#2a98ff'><br>" +
                etId.getText().toString() + "</br></b></u></font> " +
                "<br><br>Please verify the OTP to update your profile.</br></br>";
        txtMessage.setText(Utils.fromHtml(message));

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
                // Empty input only shows a toast. The length is not checked on this path, so a
                // shorter code can be submitted by hand.
                if (TextUtils.isEmpty(etOTP.getText().toString())) {
                    Toast.makeText(getActivity(), "Please Enter the OTP", Toast.LENGTH_SHORT).show();
                } else {
                    mobileOTP = etOTP.getText().toString();
                    // Only this path sets Utils.mobileNo before the request. The automatic path
                    // leaves that to checkMobileNumberStatus after a verified reply.
                    Utils.mobileNo = etId.getText().toString();
                    updateMobileNumber(APIConstant.API_UPDATE_PROFILE);
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * Sends the number and the OTP for verification. A "success" reply with mobile_status stores
     * that value and redraws the field, and a "success" reply without it changes nothing. A "fail"
     * reply shows its message and resets mobileStatus to "0".
     */
    private void updateMobileNumber(String apiPath) {
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        final StringRequest strReq = new StringRequest(Request.Method.POST,
                apiPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!isAdded()) {
                    return;
                }
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("status").equals("success")) {
                        if (jsonObject.has("mobile_status")) {
                            mobileStatus = jsonObject.getString("mobile_status");
                            checkMobileNumberStatus();
                        }
                    } else if (jsonObject.getString("status").equals("fail")) {
                        // Only "fail" resets the status; any other non-success status leaves the
                        // screen unchanged.
                        Utils.showErrorDialog(getActivity(), "Message", jsonObject.getString("message"));
                        mobileStatus = "0";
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
                // error
                progressDialog.dismiss();
                Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Utils.userId);
                params.put("mobile_no", etId.getText().toString());
                params.put("otp", mobileOTP);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // add the request object to the queue to be executed

        strReq.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestQueue queue = Utils.getRequestQueue(getActivity());
        queue.add(strReq);
    }

    /**
     * Handles the transfer reply. The balance and both action bars are refreshed before the status
     * is checked, so a failed transfer still updates the shown balance when the reply carries one.
     */
    private void parseTransactionDetailResponse(String responseString) {
        try {
            JSONObject responseObj = new JSONObject(responseString);
            Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;
            MainActivity.setActionBarBalance(getActivity());
            TransferPointActivity.setActionBarBalance(getActivity());

            if (responseObj.getString("status").equals("success")) {
                // On success the hosting activity is started again with isPointTransfer set, and
                // the current one is finished. finish() does not destroy the activity at once, so
                // getActivity() still serves the toast.
                Intent intent = new Intent(getActivity(), TransferPointActivity.class);
                intent.putExtra("isPointTransfer", true);
                startActivity(intent);
                getActivity().finish();
                if (responseObj.has("message")) {
                    Toast.makeText(getActivity(), responseObj.getString("message"), Toast.LENGTH_SHORT).show();
                }

            } else if (responseObj.getString("status").equals("fail")) {
                // "fail" and any other status are handled alike: the message is shown only when
                // the reply has one, and nothing is shown otherwise.
                if (responseObj.has("message")) {
                    Utils.showErrorDialog(getActivity(), "Response From Server", responseObj.getString("message"));
                }
            } else {
                if (responseObj.has("message")) {
                    Utils.showErrorDialog(getActivity(), "Response From Server", responseObj.getString("message"));
                }
            }

        } catch (JSONException e) {
            // Only JSONException is caught here, for example a body that is not JSON or one
            // missing "status".
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Loads the transfer settings for TransferPointActivity.name. The reply goes to
     * parseChargesResponse; a network error only shows a generic dialog and leaves every default
     * in place.
     */
    private void getCharges(String apiPath) {
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        // Request a string response from the provided URL.
        final StringRequest strReq = new StringRequest(Request.Method.POST,
                apiPath, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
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
                // error
                progressDialog.dismiss();
                Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle,
                        Utils.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Utils.userId);
                // The settings are requested under the same name that is later sent with the
                // transfer.
                params.put("name", TransferPointActivity.name);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // add the request object to the queue to be executed

        strReq.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestQueue queue = Utils.getRequestQueue(getActivity());
        queue.add(strReq);
    }

    /**
     * Applies the settings reply in a fixed order: balance, feature toggles, contact message,
     * conversion values and limits, notes, per-source balances, barcode state, and finally the
     * mobile state with checkMobileNumberStatus. An exception at any step, such as a non-numeric
     * self_coin, skips every later step and shows the generic error dialog.
     */
    private void parseChargesResponse(String jsonResp) {
        try {
            JSONObject dataObject = new JSONObject(jsonResp);
            if (dataObject.getString("status").equals("success")) {

                Utils.balance = dataObject.has("balance") ? dataObject.getString("balance") : Utils.balance;

                // Each section is shown only for "1". An absent key counts as "0" and hides the
                // section.
                String strSelfReferral = dataObject.has("isSelfReferral") ?
                        dataObject.getString("isSelfReferral") : "0";
                isSelfReferral = strSelfReferral.equals("1");
                if (isSelfReferral) {
                    layoutSelfReferral.setVisibility(View.VISIBLE);
                } else {
                    layoutSelfReferral.setVisibility(View.GONE);
                }

                String strWhatsApp = dataObject.has("isWhatsApp") ?
                        dataObject.getString("isWhatsApp") : "0";
                boolean isWhatsApp = strWhatsApp.equals("1");
                if (isWhatsApp) {
                    layoutWhatsApp.setVisibility(View.VISIBLE);
                } else {
                    layoutWhatsApp.setVisibility(View.GONE);
                }

                String strBarcode = dataObject.has("isBarcode") ?
                        dataObject.getString("isBarcode") : "0";
                boolean isBarcode = strBarcode.equals("1");
                if (isBarcode) {
                    layoutBarcode.setVisibility(View.VISIBLE);
                } else {
                    layoutBarcode.setVisibility(View.GONE);
                }

                String strGmail = dataObject.has("isGmail") ?
                        dataObject.getString("isGmail") : "0";
                boolean isGmail = strGmail.equals("1");
                if (isGmail) {
                    etGmail.setVisibility(View.VISIBLE);
                } else {
                    etGmail.setVisibility(View.GONE);
                }

                // Stored for the contact insert button in onCreateView.
                paytmNumber = dataObject.has("paytmNumber") ? dataObject.getString("paytmNumber") : "";
                String paytmMessage = dataObject.has("paytmMessage") ?
                        dataObject.getString("paytmMessage") : "";

                String numberMessage = paytmMessage + "\n\n" + "<font color='"+ ContextCompat.getColor(getActivity(), R.color.colorPrimary) +
                        "'><br><b>Click here to save the Contact</b></font>";
                txtNumberMessage.setText(Utils.fromHtml(numberMessage));

                // When a key is absent the defaults are: name "rupees", rate and point "0", charge
                // "0" with type "percentage", all limits "0", and currency "".
                name = dataObject.has("name") ? dataObject.getString("name") : "rupees";

                rate = dataObject.has("rate") ? dataObject.getString("rate") : "0";
                point = dataObject.has("point") ? dataObject.getString("point") : "0";
                charge = dataObject.has("charge") ? dataObject.getString("charge") : "0";
                charge_type = dataObject.has("charge_type") ?
                        dataObject.getString("charge_type") : "percentage";

                minimumPointSelf = dataObject.has("minimum_point_self") ?
                        dataObject.getString("minimum_point_self") : "0";
                maximumPointSelf = dataObject.has("maximum_point_self") ?
                        dataObject.getString("maximum_point_self") : "0";

                minimumPointReferral = dataObject.has("minimum_point_referral") ?
                        dataObject.getString("minimum_point_referral") : "0";
                maximumPointReferral = dataObject.has("maximum_point_referral") ?
                        dataObject.getString("maximum_point_referral") : "0";

                currency = dataObject.has("currency") ? dataObject.getString("currency") : "";
                // This note ends with name rather than currency; calculation() redraws it with the
                // currency on the next edit of etPoint.
                String note = point + " " + Utils.incomeType + " = " + rate + " " + name;
                txtNote.setText(note);

                String valueNote = rate + " " + currency + " = " + point + " " + Utils.incomeType;
                txtValueNote.setText(valueNote);

                String finalAmount = "<b>Final amount are</b> <font color='#0b6b2b'><b>" +
                        0 + "</b></font> <b>" + currency + "</b>";
                txtFinalAmount.setText(Utils.fromHtml(finalAmount));

                String finalCharges = "<b>Final charges are</b> <font color='#ce090c'><b>" + 0 +
                        "</b></font> <b>" + currency + "</b>";
                txtFinalCharge.setText(Utils.fromHtml(finalCharges));

                if (charge_type.contains("percentage")) {
                    String charges = "Transaction Charges are " + charge + "%";
                    txtChargesNote.setText(charges);
                } else {
                    String charges = "Transaction Charges are " + charge + " " + currency;
                    txtChargesNote.setText(charges);
                }

                // Commas are stripped before parsing, so "1,200" becomes 1200. A value that is not
                // an integer throws and ends the method in the catch.
                selfCoin = dataObject.has("self_coin") ? Integer.valueOf(dataObject.getString("self_coin").
                        replace(",", "")) : 0;
                rbtnSelfCoin.setText("Self " + Utils.incomeType + " (" + selfCoin + ")");
                txtSelf.setText("You will get full amount of your self " + Utils.incomeType);

                referralCoin = dataObject.has("referral_coin") ? Integer.valueOf(dataObject.getString("referral_coin").replace(",", "")) : 0;
                rbtnReferralCoin.setText("Referral " + Utils.incomeType + " (" + referralCoin + ")");
                txtReferral.setText("You will get amount according to your active ratio.");

                // "1" shows the barcode as verified and blocks new picks and uploads.
                barcodeStatus = dataObject.has("barcode_status") ?
                        dataObject.getString("barcode_status") : "0";
                if (barcodeStatus.equals("1")) {
                    txtPhotoName.setText("Barcode Verified");
                } else {
                    txtPhotoName.setText("Barcode Need to Verify");
                }

                mobileStatus = dataObject.has("mobile_status") ?
                        dataObject.getString("mobile_status") : "0";

                // Must run after mobileStatus is set, because it draws the verification state from
                // that field.
                checkMobileNumberStatus();

            } else {
                // A missing "message" key throws here, and the generic error dialog is shown
                // instead.
                Toast.makeText(getActivity(), dataObject.getString("message"),
                        Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle,
                    Utils.exceptionErrorMessage);
        }
    }

    /**
     * Only RESULT_LOAD_IMAGE results are handled; every result still passes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == RESULT_LOAD_IMAGE) {
            try {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri selectedImage = data.getData();
                    // Resolves the picked content URI to a file path through the MediaStore DATA
                    // column, because getBitmapFromPath decodes from a path.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    if (cursor != null) {
                        // An empty cursor makes getString throw into the catch below, which leaves
                        // picturePath unchanged and starts no encode.
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        picturePath = cursor.getString(columnIndex);
                        txtPhotoName.setText(picturePath);
                        cursor.close();
                        // Encoding runs off the main thread, so strBarcode is ready only when the
                        // task ends.
                        new getBitmapFromPath().execute("");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts strBarcode with the user id to the profile endpoint. Any barcode_status in the reply
     * replaces the local one, and any message is shown under a "Success" title. A network error
     * only closes the progress dialog.
     */
    private void sendBarcode(String apiPath) {

        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        // Request a string response from the provided URL.
        final StringRequest strReq = new StringRequest(Request.Method.POST,
                apiPath, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (!isAdded()) {
                    return;
                }
                // response
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Once the reply sets "1", both the picker and the upload button refuse
                    // further barcodes.
                    if (jsonObject.has("barcode_status")) {
                        barcodeStatus = jsonObject.getString("barcode_status");
                    }
                    if (jsonObject.has("message")) {
                        Utils.showErrorDialog(getActivity(), "Success", jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                // error
                progressDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Utils.userId);
                // strBarcode is read when the body is built, so it is the value from the latest
                // finished encode.
                params.put("barcode_photo", strBarcode);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // add the request object to the queue to be executed

        strReq.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestQueue queue = Utils.getRequestQueue(getActivity());
        queue.add(strReq);
    }

    /**
     * Decodes the picked image and turns it into the Base64 string kept in strBarcode, with a
     * progress dialog shown from start to end. Its output goes into the outer fields bitmap and
     * strBarcode rather than being returned.
     */
    private class getBitmapFromPath extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.show();
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // A sample size of 2 halves each side: a 4000×3000 image decodes to 2000×1500, a
                // quarter of the pixels.
                bmOptions.inSampleSize = 2;
                bitmap = BitmapFactory.decodeFile(picturePath, bmOptions);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Quality 20 on a scale of 0 to 100; lower values give smaller output.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 20, stream);
                byte[] byteArray = stream.toByteArray();
                // Base64.DEFAULT wraps the output with line breaks.
                strBarcode = Base64.encodeToString(byteArray, Base64.DEFAULT);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // True is returned on every path. When decoding fails, decodeFile gives null, compress
            // throws, and strBarcode keeps its previous value.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            progressDialog.dismiss();

            if (result) {
                if (bitmap != null) {

                }
            }
        }
    }

    /**
     * Posts the transfer. The points, account ID, email and type are captured now as finals, while
     * amount and charge_amount are read, when Volley builds the body, from the fields
     * calculation() last set.
     */
    private void sendTransactionDetail(String apiPath) {

        final String point = etPoint.getText().toString();
        final String account_id = etId.getText().toString();
        final String gmail = etGmail.getText().toString();
        // "referral" is sent whenever the self button is unchecked, including when the per-source
        // section is hidden, because referral starts checked.
        final String type = rbtnSelfCoin.isChecked() ? "self" : "referral";

        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        // Request a string response from the provided URL.
        final StringRequest strReq = new StringRequest(Request.Method.POST,
                apiPath, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (!isAdded()) {
                    return;
                }
                // response
                progressDialog.dismiss();
                parseTransactionDetailResponse(response);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                // error
                progressDialog.dismiss();
                // Every network failure shows this same fixed message.
                Utils.showErrorDialog(getActivity(), "Error", "Internal Server Error");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Utils.userId);
                // Sends the string form of the float. For the 100-point percentage example in
                // calculation(), that gives amount "0.95" and charge_amount "0.05".
                params.put("amount", "" + finalAmount);
                params.put("charge_amount", "" + chargeAmount);
                params.put("charge", TransferPointActivity.charge);
                params.put("charge_type", TransferPointActivity.charge_type);
                params.put("point", point);
                params.put("name", TransferPointActivity.name);
                params.put("account_id", account_id);
                params.put("currency", TransferPointActivity.currency);
                params.put("email", gmail);
                params.put("type", type);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // add the request object to the queue to be executed

        strReq.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestQueue queue = Utils.getRequestQueue(getActivity());
        queue.add(strReq);
    }

}
