/*
 * Static JNI bindings to a native AAC decoder, loaded from the FdkAACCodec library when the class
 * is initialized.
 */
package com.sylato.IOTC;

public class FdkAACCodec {
	public static FdkAACCodec instance;
    public static native int initDecoder();
    public static native int decodeFrame(byte[] inBuffer, int inSize, byte[] outBuffer, int outSize);
    static {
		System.loadLibrary("FdkAACCodec");
	}

}
