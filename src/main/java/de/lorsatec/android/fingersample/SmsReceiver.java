package de.lorsatec.android.fingersample;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/** Hands the text of each incoming SMS to VerifyOTPActivity, which looks for the code in it. */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // One SMS can arrive in several parts; each part starts the activity on its own, with only
        // its own text.
        for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            Intent verify = new Intent(context, VerifyOTPActivity.class);
            // A receiver's context is no activity, so it needs NEW_TASK; SINGLE_TOP hands the text
            // to a VerifyOTPActivity already on top as a new intent.
            verify.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            verify.putExtra("message", sms.getMessageBody());
            context.startActivity(verify);
        }
    }
}
