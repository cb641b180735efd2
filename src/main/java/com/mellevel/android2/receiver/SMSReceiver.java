/*
 * Turns the SMS Retriever broadcast into calls on a single OTPReceiveListener, which must be set
 * before the broadcast arrives. A success status passes the message text, a time-out calls
 * onOTPTimeOut, and any other status passes the name of its status code as the error.
 */
package com.mellevel.android2.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Receives the SMS Retriever's broadcast and hands the message, its error or its time-out to the
 * listener.
 */
public class SMSReceiver extends BroadcastReceiver {
    private OTPReceiveListener otpListener;

    public void setOTPListener(OTPReceiveListener otpListener) {
        this.otpListener = otpListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Other actions, a missing bundle or no listener are all dropped silently, so a broadcast
        // that arrives before setOTPListener is lost.
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || extras == null || otpListener == null) {
            return;
        }
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        switch (status.getStatusCode()) {
            case CommonStatusCodes.SUCCESS:
                otpListener.onOTPReceived(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE));
                break;
            case CommonStatusCodes.TIMEOUT:
                otpListener.onOTPTimeOut();
                break;
            default:
                // The error is the code's name from CommonStatusCodes, not the number.
                otpListener.onOTPReceivedError(CommonStatusCodes.getStatusCodeString(status.getStatusCode()));
                break;
        }
    }

    public interface OTPReceiveListener {
        void onOTPReceived(String message);

        void onOTPReceivedError(String error);

        void onOTPTimeOut();
    }
}
