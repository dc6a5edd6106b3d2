/*
 * Converts device IDs between a dashed form and a compact form, checks a compact ID against the
 * shared device list, and draws text as a QR code bitmap. didToLid and lidToDid work in opposite
 * directions using the ID's leading letter: "AHCC-123456-ABCDE" becomes "9123456ABCDE" and
 * converts back to the same string.
 */
package com.view.ppcs.api.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.view.ppcs.api.Device;
import com.view.ppcs.api.DeviceManger;

import java.util.Hashtable;
import java.util.Map;

public class DeviceUtil {
	
	public static int AUDIO_G711 =0;
    public static int AUDIO_PCM = 1;
    public static int AUDIO_AAC=2;

    /**
     * Needs at least three dash-separated segments; fewer throw ArrayIndexOutOfBoundsException.
     * Only the first letter of the first segment is kept, so "ahcc-123456-abcde" becomes "9" +
     * "123456" + "ABCDE".
     */
    public static String didToLid(String did) {
        String[] didSplit = did.toUpperCase().split("-");
        String lid = didSplit[0];
        String firstLetter = lid.substring(0, 1);
        // the whole first segment shrinks to one character, an "A" prefix becomes "9"
        if(firstLetter.startsWith("A")){
            lid = lid.replace(lid, "9");
        }else{
            lid = lid.replace(lid, firstLetter);
        }
        lid = lid + didSplit[1] + didSplit[2];
        return lid;
    }

    /**
     * Scans DeviceManger.deviceList in order and compares against each device's getLid(). lid must
     * not be null, because equals is called on it.
     */
    public static boolean isExist(String lid){
        for (Device device : DeviceManger.deviceList){
            if (lid.equals(device.getLid())){
                return true;
            }
        }
        return false;
    }

    /**
     * "9123456ABCDE" becomes "AHCC-123456ABCDE" and then "AHCC-123456-ABCDE". A leading "B"
     * becomes "BHCC-", and any other first letter X becomes "XHBB-".
     */
    public static String lidToDid(String lid) {
        // expands the leading character into the full prefix, then splits off the last part
        StringBuffer sb = null;
        String id = lid.toUpperCase();
        String flag = lid.toUpperCase();
        if (id.startsWith("9")) {
            flag = flag.replaceFirst("9", "AHCC-");
            sb = new StringBuffer();
            sb.append(flag);
        } else if (id.startsWith("B")) {
            sb = new StringBuffer();
            sb.append(id);
            sb.replace(0, 1, id.substring(0, 1) + "HCC-");
        } else {
            sb = new StringBuffer();
            sb.append(id);
            sb.replace(0, 1, id.substring(0, 1) + "HBB-");
        }
        // Index 11 falls after the five-character prefix and six more characters, so the expanded
        // string must be at least 11 long or insert throws.
        sb.insert(11, "-");

        return sb.toString();
    }

    /**
     * Returns a 640x640 ARGB bitmap, or null when any exception occurs, for example if the encoder
     * rejects the content.
     */
    public static Bitmap createQrcode(String content) {
        try {
            final int width = 640;
            final int height = 640;
            final int[] pixels = new int[width * height];
            final Map<EncodeHintType, String> hints = new Hashtable<>(3);
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // The UTF-8 hint lets non-ASCII content be encoded; the matrix is scaled to fill the
            // requested size.
            final BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE,
                    width, height, hints);

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        // Modules that are set become opaque black and all others opaque white,
                        // stored row by row at index y*width+x.
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            final Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

}
