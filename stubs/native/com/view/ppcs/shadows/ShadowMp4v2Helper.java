// Stand-in for the native rh library (Mp4v2Helper): no MP4 writing yet, every call fails.
package com.view.ppcs.shadows;

import com.brivavio.jni.Mp4v2Helper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Mp4v2Helper.class, isInAndroidSdk = false)
public class ShadowMp4v2Helper {

    /** Replaces the System.loadLibrary block. */
    @Implementation
    public static void __staticInitializer__() {
    }

    @Implementation
    public static void closeMp4Encoder() {
    }

    @Implementation
    public static int initMp4Encoder(String path, int width, int height) {
        return -1;
    }

    @Implementation
    public static int mp4VEncode(byte[] data, int length, int rotate, int channel) {
        return -1;
    }

    @Implementation
    public static int mp4AEncode(byte[] adata, int offset, int length) {
        return -1;
    }
}
