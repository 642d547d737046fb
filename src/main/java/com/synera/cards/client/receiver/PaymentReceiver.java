/*
 * Handles two kinds of broadcast. One has extras carrying cancel=true; it stops the alarm aimed at
 * this receiver, sends progress_demiss and shows the waiting-payment alert. The other is an
 * incoming SMS, whose body is sent on with the progress_demiss action when the sender matches one
 * of two fixed strings.
 */
package com.synera.cards.client.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.synera.cards.client.R;

import app.util.ContextUtils;

public class PaymentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {

        //---get the SMS message passed in--
        Log.d("mymy sms ","recieve");
        Object[] pdusObj = (Object[]) intent.getExtras().get("pdus");
        Bundle bundle = intent.getExtras();
        if(bundle!=null &&bundle.getBoolean("cancel",false)) {
            Log.d("mymy alarm service","demiss");
            ContextUtils.sendAction(context, "progress_demiss");
            // AlarmManager.cancel removes alarms whose PendingIntent matches this one by action,
            // data, type, class, package and categories, not extras. The Intent here must
            // therefore be built like the one the alarm was set with.
            Intent alarmIntent = new Intent(context, PaymentReceiver.class);
            PendingIntent recurringDownload = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarms.cancel(recurringDownload);
            ContextUtils.showAlert(context,context.getString(R.string.alert_waiting_payment_tobackground));

        } else{

            // Only the first PDU is decoded, so a message split across several PDUs passes on just
            // the body of its first part.
            SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[0]);
            Log.d("mymy smsmsg",currentMessage.getMessageBody()+";"+currentMessage.getDisplayOriginatingAddress());
            if(currentMessage.getDisplayOriginatingAddress().contains("12345") || currentMessage.getDisplayOriginatingAddress().contains("Easy2Pay") ) {
                Log.d("mymy sms broadcast", "yoyo:");
                ContextUtils.sendActionWithMessage(context, "progress_demiss", currentMessage.getMessageBody());
                // Stops an ordered broadcast from reaching lower-priority receivers; it only takes
                // effect when the SMS broadcast is delivered as ordered.
                abortBroadcast();
            }
        }
    }
}
