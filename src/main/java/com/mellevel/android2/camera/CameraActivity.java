/*
 * Runs a one-shot photo capture with the legacy android.hardware.Camera API. The camera is opened
 * in onResume and released in onPause, while the preview surface arrives through the SurfaceHolder
 * callbacks; whichever of the two comes second starts the preview. The capture button calls
 * takePicture with this activity as the JPEG callback. onPictureTaken then writes the bytes to
 * getOutputFile, which subclasses may override, and finishes.
 */
package com.mellevel.android2.camera;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.mellevel.android2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows a camera's preview; the capture button takes a photo, saves it as a JPEG and finishes with
 * RESULT_OK and the file's Uri. Back finishes with RESULT_CANCELED.
 */
public abstract class CameraActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PictureCallback {
    private final int facing;
    private final boolean showCardFrame;
    private Camera camera;
    private SurfaceHolder holder;

    protected CameraActivity(int facing, boolean showCardFrame) {
        this.facing = facing;
        this.showCardFrame = showCardFrame;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        ((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
        findViewById(R.id.card_frame).setVisibility(showCardFrame ? View.VISIBLE : View.GONE);
        // camera is set only between onResume and onPause, the span in which the button can be
        // pressed.
        findViewById(R.id.capture).setOnClickListener(v -> camera.takePicture(null, null, this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Falls back to camera 0 when no camera has the wanted facing, and when several match, the
        // last one wins. With a back camera at 0 and a front one at 1, front facing gives id 1.
        int id = 0;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
            }
        }
        camera = Camera.open(id);
        // On the first resume the surface may not exist yet; surfaceCreated then starts the
        // preview instead.
        if (holder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here frees the camera device while the activity is paused; onResume opens it
        // again.
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.holder = null;
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Where the photo is saved: the app's files unless a subclass says otherwise. */
    protected File getOutputFile() {
        return new File(getFilesDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    @Override
    public void onPictureTaken(byte[] jpeg, Camera camera) {
        // The result is set only when the write succeeds. On an IOException the activity still
        // finishes, with the default RESULT_CANCELED result.
        File file = getOutputFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        finish();
    }
}
