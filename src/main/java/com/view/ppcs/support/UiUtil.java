/*
 * UI helpers: dp-to-pixel conversion, toasts, one shared progress dialog, loading a device's
 * thumbnail, and tinting image views. The dialog lives in a static field: showProgress builds it
 * on first use, and dismissProgress or the dialog's own dismiss listener clears it, so the next
 * show builds a new one for the current context.
 */
package com.view.ppcs.support;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.view.ppcs.AppApplication;
import com.view.ppcs.api.Device;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class UiUtil {
    /**
     * Holds the dialog, and through it the context it was built with, until it is dismissed.
     */
    private static ProgressDialog progressDialog;

    public static int dpToPx(Context c, float dp) {
        final float scale = c.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
        // 0.5 = 5.
        return (int) (dp * scale + .5f);
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * If a dialog already exists, content is ignored and the old message stays.
     */
    public static void showProgress(Context context, String content) {
        if (progressDialog == null) {
            progressDialog = getProgressDialog(context, content);
        }
        progressDialog.show();
    }

    public static void dismissProgress() {
        // Clears only a dialog that is showing; the dismiss listener also sets the field to null.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Returns the existing dialog unchanged if there is one, so context and content are used only
     * when building a new one.
     */
    public static ProgressDialog getProgressDialog(Context context, String content) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(content);
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // reset the pending application state when the dialog goes away
                    if (AppApplication.appName != null) {
                        AppApplication.appName = null;
                        AppApplication.isStarted = false;
                    }
                    // A dialog cancelled with Back is let go too, so the next show builds one for
                    // its own screen.
                    if (progressDialog == dialogInterface) {
                        progressDialog = null;
                    }
                }
            });
        }
        return progressDialog;
    }


    /**
     * Looks for the thumbnail folder plus the device lid plus ".jpg". Returns null when the file
     * is missing or cannot be decoded.
     */
    public static Bitmap loadSnapshot(Context mContext, Device device) {
        File snapshotDir = MediaFiles.getThumbnailDir(mContext);
        File snapshot = new File(snapshotDir.getAbsolutePath(), device.getLid() + ".jpg");
        // 如果有预览的图片，就加载
        if (snapshot.exists()) {
            Log.i("images", "snapshot is not null");
            Log.i("images", "snapshot:" + snapshot.getAbsoluteFile());
            return decodeBitmap(snapshot.getAbsoluteFile() + "");
        }
        return null;
    }

    /**
     * A missing file throws FileNotFoundException, which is caught, and the method returns null;
     * BitmapFactory also returns null for data it cannot decode.
     */
    public static Bitmap decodeBitmap(String bitmapName) {
        FileInputStream fis;
        Bitmap bitmap = null;
        try {
            fis = new FileInputStream(bitmapName);
            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static void setTintColors(ImageView imageView, int colorPressed, int colorEnable) {
        // Below API 21 the view keeps its current tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // ColorStateList uses the first state that matches, so while the view is pressed the
            // pressed color wins over the enabled color.
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_pressed },
                    new int[] { android.R.attr.state_enabled },
            };

            int[] colors = new int[] {
                    colorPressed,
                    colorEnable
            };

            ColorStateList colorStateList = new ColorStateList(states, colors);
            imageView.setImageTintList(colorStateList);
        }
    }
}
