/*
 * Reads incoming SMS PDUs and acts only on messages whose upper-cased sender contains
 * Utils.SENDER_ID. It removes spaces from the body and takes the first six characters as a
 * one-time code. If they parse as an integer, it copies them into every OTP field that is non-null
 * on the four screens it knows. Utils.OTPReceived holds the last code found and is reset to an
 * empty string for each matching message.
 */
package com.gardaza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.gardaza.login.OTPActivity;
import com.gardaza.login.RegistrationActivity;
import com.gardaza.paytm.PaytmTransferFragment;
import com.gardaza.profile.ProfileActivity;

public class SMSReceiveBroadcastReceiver extends BroadcastReceiver {
    /**
     * Standard extras key under which an SMS broadcast carries its raw PDUs.
     */
    public static final String SMS_BUNDLE = "pdus";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle intentExtras = intent.getExtras();
        if (intentExtras != null) {
            Object[] sms = (Object[]) intentExtras.get(SMS_BUNDLE);
            for (Object sm : sms) {
                SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) sm);

                String smsBody = smsMessage.getMessageBody();
                String address = smsMessage.getOriginatingAddress();
                // The sender is upper-cased before the contains check, so SENDER_ID matches only
                // when it is written in capitals.
                if (address.toUpperCase().contains(Utils.SENDER_ID)) {
                    Utils.OTPReceived = "";
                    String compactBody = smsBody.replace(" ", "");
                    // too short to hold a six digit OTP
                    if (compactBody.length() < 6)
                        continue;
                    // For "123 456 is your code" the compact body is "123456isyourcode", giving
                    // "123456".
                    Utils.OTPReceived = compactBody.substring(0, 6);
                    boolean isNumber;
                    try {
                        // Integer.parseInt also accepts a leading sign, so a value such as -12345
                        // counts as a number too.
                        Integer.parseInt(Utils.OTPReceived);
                        isNumber = true;
                    } catch (Exception ex) {
                        isNumber = false;
                        ex.printStackTrace();
                    }
                    // Each open screen gets the code with the cursor placed after its six
                    // characters.
                    if (isNumber) {
                        if (PaytmTransferFragment.etOTP != null) {
                            PaytmTransferFragment.etOTP.setText(Utils.OTPReceived);
                            PaytmTransferFragment.etOTP.setSelection(Utils.OTPReceived.length());
                        }
                        if (RegistrationActivity.etOTP != null) {
                            RegistrationActivity.etOTP.setText(Utils.OTPReceived);
                            RegistrationActivity.etOTP.setSelection(Utils.OTPReceived.length());
                        }
                        if (OTPActivity.etOTP != null) {
                            OTPActivity.etOTP.setText(Utils.OTPReceived);
                            OTPActivity.etOTP.setSelection(Utils.OTPReceived.length());
                        }
                        if (ProfileActivity.etOTP != null) {
                            ProfileActivity.etOTP.setText(Utils.OTPReceived);
                            ProfileActivity.etOTP.setSelection(Utils.OTPReceived.length());
                        }
                    }
                }
            }
        }
    }
}
