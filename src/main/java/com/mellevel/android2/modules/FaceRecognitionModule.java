package com.mellevel.android2.modules;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mellevel.android2.activities.facerecognition.FaceRecognitionPreviewActivity;
import com.mellevel.android2.utils.Constants;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Starts FaceRecognitionPreviewActivity with a file URI to write the photo to. getImageDataString
 * later reads that file back; photoUri links the two calls.
 */
public class FaceRecognitionModule extends ReactContextBaseJavaModule {
    /**
     * Static, so it holds the context of the most recently constructed instance and is shared by
     * all instances.
     */
    private static ReactApplicationContext reactContext;
    private Uri photoUri;
    private String callbackId;

    public FaceRecognitionModule(ReactApplicationContext reactContext) {
        super(reactContext);
        FaceRecognitionModule.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "FaceRecognitionModule";
    }

    // Create a temporary file with timestamp to save the picture.
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getCurrentActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds a unique number between prefix and suffix, so two calls in the same
        // second still get separate files.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    /**
     * Launches an intent to add a person to face recognition.
     *
     * @param callback The callback that will be invoked with the photo URI.
     */
    @ReactMethod
    public void addPersonFaceRecognition(Callback callback) {
        if (callbackId != null) {
            this.callbackId = callbackId;
        }
        if (ContextCompat.checkSelfPermission(getCurrentActivity(),
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Uses the same request code as the activity launch below. The method returns
            // without invoking the callback, so JavaScript has to call again once the permission
            // is granted.
            ActivityCompat.requestPermissions(getCurrentActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    Constants.FACE_RECOGNITION_REQUEST_CODE);
            return;
        }
        Intent intent = new Intent(getCurrentActivity(), FaceRecognitionPreviewActivity.class);
        Uri outputFileUri = null;
        try {
            File imageFile = createImageFile();
            outputFileUri = Uri.fromFile(imageFile);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // getImageDataString reads this field, so only the photo from the latest launch is
        // retrievable.
        photoUri = outputFileUri;
        // Flag read by the preview activity: false here, true in doFaceRecognition.
        intent.putExtra("isFaceRecognition", false);

        // Passed as a String rather than a Uri, so the receiver has to read it with
        // getStringExtra.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri.toString());
        getCurrentActivity().startActivityForResult(intent, Constants.FACE_RECOGNITION_REQUEST_CODE);
        // Invoked right after the activity starts, before any photo exists. The URI only names
        // where the photo will be written.
        callback.invoke(outputFileUri.toString());
    }

    /**
     * Launches an intent to do face recognition.
     *
     * @param callback The callback that will be invoked with the photo URI.
     */
    @ReactMethod
    public void doFaceRecognition(Callback callback) {
        Uri outputFileUri = null;
        // Declare the intent to open the face recognition preview activity.
        Intent intent = new Intent(getCurrentActivity(), FaceRecognitionPreviewActivity.class);
        try {
            File imageFile = createImageFile();
            outputFileUri = Uri.fromFile(imageFile);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        photoUri = outputFileUri;
        intent.putExtra("isFaceRecognition", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri.toString());
        getCurrentActivity().startActivityForResult(intent, Constants.FACE_RECOGNITION_REQUEST_CODE);
        callback.invoke(outputFileUri.toString());
    }

    /**
     * Converts an image file to a base64 encoded string.
     *
     * @param promise The promise to be resolved with the base64 encoded string.
     */
    @ReactMethod
    public void getImageDataString(Promise promise) {
        String imgSource = "";

        try {
            Bitmap bitmap = BitmapFactory.decodeFile(photoUri.toString().replace("file://", ""));
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Re-encoded as JPEG at quality 90, so the bytes differ from the file on disk.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
            byte[] b = byteArrayOutputStream.toByteArray();
            // Base64.DEFAULT inserts line breaks; removing them gives JavaScript one continuous
            // string.
            imgSource = (Base64.encodeToString(b, Base64.DEFAULT).replace("\n", ""));
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.d("err get img", "err:" + e.getMessage());
            }
            promise.reject(e.getMessage(), e.getLocalizedMessage());
        }

        promise.resolve(imgSource);
    }

    /**
     * Gets the callback ID.
     *
     * @return The callback ID.
     */
    public String getCallbackId() {
        return callbackId;
    }
}
