/*
 * Feeds SMS_RETRIEVED_ACTION broadcasts to the receiver that startSMSListener registers and checks
 * what reaches JavaScript as SMSListener events. Status and message travel as intent extras. The
 * main looper is idled after each broadcast so the receiver has run before events are read.
 */
package com.mellevel.android2.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.mellevel.android2.Js;
import com.mellevel.android2.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SMSRetrieverModuleTest {
    private MainActivity activity;
    private SMSRetrieverModule sms;

    @Before
    public void start() throws Exception {
        activity = Js.start().get();
        sms = Js.module(activity, "SMSRetrieverModule");
        // Setup waits until the start promise settles so the receiver is in place before any
        // broadcast. The outcome itself isn't asserted.
        Js.JsPromise started = new Js.JsPromise();
        sms.startSMSListener(started);
        // Play services are missing on this device
        Js.await(() -> started.settled);
        assertTrue(started.settled);
    }

    @Test
    public void codeIsForwardedOnce() {
        // Only the first successful message is forwarded. A second success after it is dropped.
        retrieved(CommonStatusCodes.SUCCESS, "Your code is 482913");
        retrieved(CommonStatusCodes.SUCCESS, "Your code is 111111");
        assertEquals(Arrays.asList("Your code is 482913"), Js.events(activity, "SMSListener"));
    }

    @Test
    public void timeOutAndErrorsAreForwarded() {
        // A timeout becomes the text "OTP time out", and another status is forwarded as its status
        // code name. Unlike a success, a timeout doesn't stop the next status from being
        // forwarded.
        retrieved(CommonStatusCodes.TIMEOUT, null);
        retrieved(CommonStatusCodes.API_NOT_CONNECTED, null);
        assertEquals(Arrays.asList("OTP time out", "API_NOT_CONNECTED"), Js.events(activity, "SMSListener"));
    }

    private void retrieved(int statusCode, String message) {
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
