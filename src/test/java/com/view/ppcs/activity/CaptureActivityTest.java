package com.view.ppcs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.view.ppcs.R;
import com.view.ppcs.Screens;
import com.view.ppcs.activity.add.ManualActivity;
import com.view.ppcs.api.util.DeviceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * Scanning a camera's QR code from the add screen: the preview frames are decoded until one holds
 * the code.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    /**
     * The id the QR code holds; scanning it must fill both the id and the name fields on the add
     * screen.
     */
    private static final String LID = "9100001ABCDE";

    @Test
    public void scannedCodeFillsIdAndName() {
        // setup() runs create, start and resume, so the scan button exists and can be clicked.
        ActivityController<ManualActivity> manual = Robolectric.buildActivity(ManualActivity.class).setup();
        manual.get().scanBtn.performClick();
        ActivityController<CaptureActivity> capture = Screens.open(manual, CaptureActivity.class);

        // the window system creates the preview surface: the camera starts
        SurfaceView preview = (SurfaceView) capture.get().findViewById(R.id.preview_view);
        // Robolectric never creates the surface by itself, so every registered callback is told
        // here, as the window system would; the camera is opened only from surfaceCreated.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Read by reflection from the private field "camera"; renaming that field breaks this
        // test.
        Camera camera = ReflectionHelpers.getField(capture.get(), "camera");
        ShadowCamera shadowCamera = shadowOf(camera);
        assertTrue(shadowCamera.isPreviewing());
        // Frames are built at the preview size the activity set, so their length matches what the
        // decoder expects.
        Camera.Size size = camera.getParameters().getPreviewSize();

        // a frame without a code: the scan goes on with the next one
        shadowCamera.invokePreviewCallback(nv21(null, size.width, size.height));
        assertFalse(capture.get().isFinishing());
        shadowCamera.invokePreviewCallback(nv21(DeviceUtil.createQrcode(LID), size.width, size.height));
        assertTrue(capture.get().isFinishing());
        // Destroying the surface must release the camera, or it stays held after the screen
        // closes.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        assertTrue(shadowCamera.isReleased());

        // Going back delivers the scan result to the add screen.
        Screens.back(capture, manual);
        assertEquals(LID, manual.get().idEt.getText().toString());
        assertEquals(LID, manual.get().nameEt.getText().toString());
    }

    /**
     * An NV21 preview frame of a grey scene, or of the code filling the frame's height in its
     * middle: the luminance plane, then the chroma plane at neutral.
     */
    private static byte[] nv21(Bitmap code, int width, int height) {
        // NV21 holds width*height luma bytes, then width*height/2 interleaved V/U bytes; at
        // 640x480 that is 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is mid-grey luma and neutral chroma, so the frame is colourless grey.
        Arrays.fill(frame, (byte) 128);
        if (code != null) {
            // The code is a height x height square centred across the width, so width must be at
            // least height; at 640x480 it starts at x = 80.
            int left = (width - height) / 2;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < height; x++) {
                    // Nearest-neighbour scaling of the bitmap to the square's side.
                    int pixel = code.getPixel(x * code.getWidth() / height, y * code.getHeight() / height);
                    // BT.601 luma weights out of 1000: white gives 255, black 0.
                    int luma = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                    frame[y * width + left + x] = (byte) luma;
                }
            }
        }
        return frame;
    }
}
