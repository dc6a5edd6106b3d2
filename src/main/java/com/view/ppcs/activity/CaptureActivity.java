package com.view.ppcs.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;

/**
 * Scans a device id QR code (as DeviceUtil.createQrcode draws it) with the camera. The camera runs
 * while the preview surface exists. Preview frames are decoded one at a time; the first one that
 * holds a QR code ends the screen with RESULT_OK and the code's text in the "result" extra.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CaptureActivity";

    /**
     * Non-null only between a successful surfaceCreated and closeCamera; onPreviewFrame checks it.
     */
    private Camera camera;
    private Camera.Size previewSize;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_capture);
        super.onCreate(savedInstanceState);
        SurfaceView previewView = (SurfaceView) findViewById(R.id.preview_view);
        previewView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() returns the first back-facing camera, or null if there is none. A null
            // then fails on the next line and ends in the catch.
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            // Continuous focus is set only where it is listed, since setParameters throws on an
            // unsupported mode.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // Read back after setParameters; zxing needs the real preview size to index the frame.
            previewSize = camera.getParameters().getPreviewSize();
            // The screen is portrait and the back camera's sensor is landscape.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // Frames are asked for one at a time, and the next only after this one fails, so
            // frames never queue up behind a slow decode.
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            // No camera, camera in use, or camera permission not granted.
            Log.e(TAG, "camera: " + e);
            // The camera is released before finishing so it is not left held after a partial open.
            closeCamera();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is released whenever the surface goes away and reopened in surfaceCreated.
        closeCamera();
    }

    /**
     * Frames are NV21, whose first width * height bytes are the luminance plane zxing reads. A
     * frame without a readable code asks for the next one.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A frame can still arrive after closeCamera; it is ignored.
        if (this.camera == null) {
            return;
        }
        // The crop is the whole frame, and false means no mirroring. setDisplayOrientation turns
        // only the screen image, so this data stays in sensor orientation.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra("result", result.getText());
            setResult(RESULT_OK, intent);
            finish();
            // A found code ends the screen without asking for another frame.
            return;
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            // QRCodeReader keeps state from a decode, so it is reset before the next frame
            // whatever the outcome.
            reader.reset();
        }
        // Reached only when this frame held no code.
        camera.setOneShotPreviewCallback(this);
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared first so no frame is delivered to a released camera.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
