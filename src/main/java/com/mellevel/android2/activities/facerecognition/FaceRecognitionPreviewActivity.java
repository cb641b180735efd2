/*
 * Front-camera variant of CameraActivity for FaceRecognitionModule: it titles the screen from the
 * isFaceRecognition extra and writes the photo to the path the caller chose.
 */
package com.mellevel.android2.activities.facerecognition;

import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.mellevel.android2.R;
import com.mellevel.android2.camera.CameraActivity;

import java.io.File;

/**
 * The front camera's preview for FaceRecognitionModule: the photo goes to the file:// URI given as a
 * string in MediaStore.EXTRA_OUTPUT.
 */
public class FaceRecognitionPreviewActivity extends CameraActivity {
    public FaceRecognitionPreviewActivity() {
        super(Camera.CameraInfo.CAMERA_FACING_FRONT, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra counts as false, which shows the add-face title.
        setTitle(getIntent().getBooleanExtra("isFaceRecognition", false) ? R.string.face_recognition : R.string.add_face);
    }

    @Override
    protected File getOutputFile() {
        // The extra must be present and must be a file URI string; its path part becomes the file
        // that CameraActivity writes and returns.
        return new File(Uri.parse(getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    }
}
