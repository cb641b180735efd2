/*
 * Configures CameraActivity for the back camera, with the card_frame view shown over the preview.
 */
package com.mellevel.android2.camera;

import android.hardware.Camera;

/** The back camera, with a card-shaped frame over its preview. */
public class CardFrameCameraActivity extends CameraActivity {
    public CardFrameCameraActivity() {
        super(Camera.CameraInfo.CAMERA_FACING_BACK, true);
    }
}
