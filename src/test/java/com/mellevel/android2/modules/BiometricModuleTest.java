/*
 * Drives BiometricModule through Robolectric's biometric prompt shadow and package manager shadow.
 * start gives each test a fresh activity and module. The tests grant USE_BIOMETRIC and toggle
 * FEATURE_FACE, then read the FaceID device events or the promise values.
 */
package com.mellevel.android2.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import com.mellevel.android2.Js;
import com.mellevel.android2.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BiometricModuleTest {
    private MainActivity activity;
    private BiometricModule biometric;

    @Before
    public void start() {
        activity = Js.start().get();
        biometric = Js.module(activity, "BiometricModule");
    }

    @Test
    public void doFaceIDReportsEachOutcome() {
        // Without USE_BIOMETRIC granted, no prompt is shown.
        biometric.doFaceID();
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.USE_BIOMETRIC);
        biometric.doFaceID();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        // A failure followed by a success on the same session should emit authenticationFailed and
        // then authenticationSuccess.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        biometric.doFaceID();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        shadowOf(Looper.getMainLooper()).idle();
        // A private method, reached by reflection so that onAuthenticationHelp can be called
        // directly.
        BiometricPrompt.AuthenticationCallback callback = ReflectionHelpers.callInstanceMethod(biometric, "getAuthenticationCallback");
        callback.onAuthenticationHelp(1, "Move closer");
        // Exact equality means four events in this order, so the direct help call, made last, adds
        // no FaceID event.
        assertEquals(Arrays.asList("authenticationFailed", "authenticationSuccess", "noFaceIDEnrolled", "authenticationError"),
                Js.events(activity, "FaceID"));
    }

    @Test
    public void isAvailableNeedsPermissionAndFaceHardware() {
        Js.JsPromise noPermission = new Js.JsPromise();
        // Face hardware is present but the permission is not; the promise still settles once, with
        // false.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FACE, true);
        biometric.isAvailable(noPermission);
        assertEquals(false, noPermission.value);
        assertEquals(1, noPermission.calls);
        // Reset so that the next case has the permission but no face hardware.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FACE, false);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.USE_BIOMETRIC);
        Js.JsPromise noFace = new Js.JsPromise();
        biometric.isAvailable(noFace);
        assertEquals(false, noFace.value);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FACE, true);
        Js.JsPromise face = new Js.JsPromise();
        biometric.isAvailable(face);
        assertEquals(true, face.value);
        // calls equal to 1 shows that the promise settles only once, even when face unlock is
        // available.
        assertEquals(1, face.calls);
    }

    @Test
    public void faceIDAuthKeyIsStored() {
        // Null before any key has been set.
        assertNull(biometric.getFaceIDAuthKey());
        biometric.setFaceIDAuthKey("auth-key");
        assertEquals("auth-key", biometric.getFaceIDAuthKey());
    }
}
