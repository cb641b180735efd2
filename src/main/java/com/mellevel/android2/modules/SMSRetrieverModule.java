/*
 * Starts the Google SMS Retriever for a one-time code and forwards what SMSReceiver reports to
 * JavaScript as SMSListener device events. startSMSListener registers a fresh SMSReceiver with
 * this module as its listener, then starts the retriever and resolves the promise true or false
 * depending on whether it started. The smsReceiver field holds the live receiver from a start
 * until the first delivered code, which emits once and unregisters it.
 */
package com.mellevel.android2.modules;

import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mellevel.android2.receiver.SMSReceiver;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class SMSRetrieverModule extends ReactContextBaseJavaModule implements SMSReceiver.OTPReceiveListener {

    private SMSReceiver smsReceiver;

    public SMSRetrieverModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Every outcome uses the same event name, so JavaScript tells a code, an error and a timeout
     * apart only by the message text; the timeout always sends the literal OTP time out.
     */
    private void emitDeviceEvent(String eventName, @Nullable String message) {
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, message);
    }

    @ReactMethod
    @NonNull
    @Override
    public String getName() {
        return "SMSRetrieverModule";
    }

    @ReactMethod
    @Override
    public void onOTPReceived(String message) {
        // The null check means only the first message after a start reaches JavaScript; later
        // calls do nothing until startSMSListener runs again.
        if (smsReceiver != null) {
            emitDeviceEvent("SMSListener", message);
            getReactApplicationContext().unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    @ReactMethod
    @Override
    public void onOTPReceivedError(String value) {
        emitDeviceEvent("SMSListener", value);
    }

    @ReactMethod
    @Override
    public void onOTPTimeOut() {
        emitDeviceEvent("SMSListener", "OTP time out");
    }

    @ReactMethod
    public void startSMSListener(Promise promise) {
        try {
            // The receiver is registered before the retriever starts, so the retrieved broadcast
            // cannot arrive before anything listens for it. A receiver left from an earlier start
            // is unregistered first.
            if (smsReceiver != null) {
                getReactApplicationContext().unregisterReceiver(smsReceiver);
            }
            smsReceiver = new SMSReceiver();
            smsReceiver.setOTPListener(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
            getReactApplicationContext().registerReceiver(smsReceiver, intentFilter);

            SmsRetrieverClient client = SmsRetriever.getClient(getReactApplicationContext());
            Task<Void> task = client.startSmsRetriever();

            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void value) {
                    promise.resolve(true);
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // A failed start resolves false instead of rejecting; only exceptions thrown
                    // while registering or creating the client reject.
                    promise.resolve(false);
                }
            });
        } catch (Exception e) {
            promise.reject(e);
        }
    }


}
