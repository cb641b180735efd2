/*
 * Configures CameraActivity for the front camera, with the card frame hidden.
 */
package com.mellevel.android2.camera;

import android.hardware.Camera;

public class FrontCameraActivity extends CameraActivity {
    public FrontCameraActivity() {
        super(Camera.CameraInfo.CAMERA_FACING_FRONT, false);
    }
}
