// Stand-in for the native FdkAACCodec library: no AAC decoding yet (the camera stand-in sends G.711).
package com.view.ppcs.shadows;

import com.sylato.IOTC.FdkAACCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = FdkAACCodec.class, isInAndroidSdk = false)
public class ShadowFdkAACCodec {

    /** Replaces the System.loadLibrary block. */
    @Implementation
    public static void __staticInitializer__() {
    }

    @Implementation
    public static int initDecoder() {
        return 0;
    }

    /** Decodes nothing: 0 bytes of PCM out. */
    @Implementation
    public static int decodeFrame(byte[] inBuffer, int inSize, byte[] outBuffer, int outSize) {
        return 0;
    }
}
