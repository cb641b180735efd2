/*
 * Checks both launch methods of CamerasModule and the capture activities they start. The
 * startActivityForResult calls are read from the activity shadow. Each recorded intent then builds
 * the camera activity, whose capture button must finish it with RESULT_OK and an existing photo
 * file.
 */
package com.mellevel.android2.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.mellevel.android2.Js;
import com.mellevel.android2.MainActivity;
import com.mellevel.android2.R;
import com.mellevel.android2.camera.CardFrameCameraActivity;
import com.mellevel.android2.camera.FrontCameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CamerasModuleTest {
    @Test
    public void camerasStartForResultAndReturnTheirPhoto() {
        MainActivity activity = Js.start().get();
        CamerasModule cameras = Js.module(activity, "CamerasModule");
        cameras.launchCardFrameCamera(new Js.JsPromise());
        ShadowActivity.IntentForResult card = shadowOf(activity).getNextStartedActivityForResult();
        cameras.launchFrontCamera(new Js.JsPromise());
        ShadowActivity.IntentForResult front = shadowOf(activity).getNextStartedActivityForResult();
        // The card frame uses request code 1 and the front camera uses 2.
        assertEquals(1, card.requestCode);
        assertEquals(2, front.requestCode);

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo selfie = new Camera.CameraInfo();
        selfie.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 faces back and camera 1 faces front, so CameraActivity's lookup should open id
        // 0 for the card frame and id 1 for the front camera.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, selfie);
        assertPhotoReturned(Robolectric.buildActivity(CardFrameCameraActivity.class, card.intent).setup().get(), 0);
        assertPhotoReturned(Robolectric.buildActivity(FrontCameraActivity.class, front.intent).setup().get(), 1);
    }

    private static void assertPhotoReturned(Activity camera, int cameraId) {
        // Confirms which camera onResume opened.
        assertEquals(cameraId, ShadowCamera.getLastOpenedCameraId());
        // The asserts right after the click rely on the picture callback having run during
        // performClick.
        camera.findViewById(R.id.capture).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        // The default getOutputFile writes under getFilesDir, so the returned path must name an
        // existing file.
        assertTrue(new File(result.getData().getPath()).isFile());
    }
}
