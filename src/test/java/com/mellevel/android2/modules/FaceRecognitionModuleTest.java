/*
 * Checks that FaceRecognitionModule asks for the camera permission and starts
 * FaceRecognitionPreviewActivity with request code 11, the isFaceRecognition flag and an output
 * path that it also hands to the JS callback. It then reads the saved photo back as Base64 through
 * getImageDataString.
 */
package com.mellevel.android2.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Base64;

import com.mellevel.android2.Js;
import com.mellevel.android2.MainActivity;
import com.mellevel.android2.activities.facerecognition.FaceRecognitionPreviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FaceRecognitionModuleTest {
    private MainActivity activity;
    private FaceRecognitionModule faces;

    @Before
    public void start() {
        activity = Js.start().get();
        faces = Js.module(activity, "FaceRecognitionModule");
    }

    @Test
    public void previewIsStartedWithTheFileToWrite() {
        Js.JsCallback callback = new Js.JsCallback();
        faces.addPersonFaceRecognition(callback);
        // Without CAMERA, the module requests the permission with code 11 and leaves the callback
        // uncalled.
        assertEquals(11, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(callback.calls.isEmpty());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        faces.addPersonFaceRecognition(callback);
        ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(11, add.requestCode);
        // Adding a face sends false; the default of true makes a missing extra fail the check.
        assertFalse(add.intent.getBooleanExtra("isFaceRecognition", true));
        // The callback's first argument equals the EXTRA_OUTPUT string, which is the path the
        // preview writes to.
        assertEquals(callback.first(), add.intent.getStringExtra(MediaStore.EXTRA_OUTPUT));

        faces.doFaceRecognition(callback);
        // The default of false means only an extra set to true passes.
        assertTrue(shadowOf(activity).getNextStartedActivityForResult().intent.getBooleanExtra("isFaceRecognition", false));
    }

    @Test
    public void imageDataStringReadsThePreviewsPhoto() {
        Js.JsPromise none = new Js.JsPromise();
        faces.getImageDataString(none);
        // Before any photo, the promise is not resolved; it may be rejected or left pending.
        assertFalse(none.resolved);

        Js.JsCallback callback = new Js.JsCallback();
        faces.doFaceRecognition(callback);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The intent the module started is replayed into a real preview activity, so the photo
        // goes to the path the module chose.
        FaceRecognitionPreviewActivity preview = Robolectric.buildActivity(FaceRecognitionPreviewActivity.class, started).setup().get();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8 by 8 bitmap compressed to JPEG gives real JPEG bytes to save.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Called directly with a null Camera, which onPictureTaken does not use.
        preview.onPictureTaken(jpeg.toByteArray(), null);
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());

        Js.JsPromise image = new Js.JsPromise();
        faces.getImageDataString(image);
        String data = (String) image.value;
        // No line breaks, so the string was encoded without wrapping.
        assertFalse(data.contains("\n"));
        byte[] decoded = Base64.decode(data, Base64.DEFAULT);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the decoded bytes are the saved photo.
        assertEquals((byte) 0xFF, decoded[0]);
        assertEquals((byte) 0xD8, decoded[1]);
    }
}
