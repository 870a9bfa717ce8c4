package com.gardaza;

import android.content.Intent;
import android.os.Looper;

import com.gardaza.login.OTPActivity;
import com.gardaza.login.OTPActivityTest;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** An OTP SMS from the app's sender fills the open OTP field. */
public class SMSReceiveBroadcastReceiverTest extends AppTestCase {

    @Test
    public void otpFromTheSenderFillsTheOpenOtpField() throws Exception {
        OTPActivity activity = OTPActivityTest.askOtp(OTPActivityTest.newUser("secret9"));
        String code = lastOtp();

        receiveSms("VM-OTHERS", code + " is your code");
        // A message from another sender must leave the field empty.
        assertEquals("", OTPActivity.etOTP.getText().toString());
        receiveSms("VM-" + Utils.SENDER_ID, code + " is your OTP");
        // the filled field goes on to the new password with that code
        assertEquals(code, shadowOf(activity).getNextStartedActivity().getStringExtra("otp"));
    }

    /** Delivers an SMS to the app as the phone does: one GSM SMS-DELIVER PDU. */
    private static void receiveSms(String sender, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                                  // no SMS centre address
        pdu.write(0x04);                                  // SMS-DELIVER, no more messages
        // An alphanumeric address is counted in semi-octets of its 7-bit packing. For "VM-OTHERS"
        // the 9 characters give 63 bits, so (63 + 3) / 4 = 16.
        pdu.write((sender.length() * 7 + 3) / 4);         // address length in semi-octets
        pdu.write(0xD0);                                  // alphanumeric address
        // Only ceil(length * 7 / 8) bytes are written, which is the full packed array.
        pdu.write(septets(sender), 0, (sender.length() * 7 + 7) / 8);
        pdu.write(0x00);                                  // protocol
        pdu.write(0x00);                                  // GSM 7-bit default alphabet
        // The service-centre time stamp is always seven bytes.
        pdu.write(new byte[]{0x52, 0x10, 0x11, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // With the 7-bit alphabet the user-data length counts characters, not bytes.
        pdu.write(body.length());
        pdu.write(septets(body), 0, (body.length() * 7 + 7) / 8);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        // "3gpp" marks the PDU as GSM rather than CDMA.
        intent.putExtra("format", "3gpp");
        app().sendBroadcast(intent);
        // the OTP dialog's window waits for a frame before the broadcast is handed out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Packs ASCII letters, digits, spaces and '-' (the same in the GSM alphabet) into septets. */
    private static byte[] septets(String text) {
        // One byte per started 8 bits. For 10 characters that is 70 bits, so 9 bytes.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            // Only the low 7 bits are kept, so a character outside the set in the method comment
            // would be packed wrongly.
            int value = text.charAt(i) & 0x7F;
            packed[bit / 8] |= (byte) (value << (bit % 8));
            // A septet starting at bit offset 2 or more runs past its byte. At offset 1 it fills
            // the top 7 bits exactly. For i = 1, bit 7 goes into byte 0 and the remaining 6 bits
            // go into byte 1.
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= (byte) (value >> (8 - bit % 8));
            }
        }
        return packed;
    }
}
