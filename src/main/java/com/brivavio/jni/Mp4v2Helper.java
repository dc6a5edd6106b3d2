/*
 * Static JNI bindings to a native MP4 encoder in the "rh" library, which the static initializer
 * loads once when the class is first used.
 */
package com.brivavio.jni;

import android.util.Log;

public class Mp4v2Helper {

	static {
		Log.i("NativeClass", "before load library");
		System.loadLibrary("rh");
		Log.i("NativeClass", "after load library");
	}
	public static native void closeMp4Encoder();
	
	public static native int initMp4Encoder(String path, int width, int height);
	
	public static native int mp4VEncode(byte[] data, int length, int rotate,int channel);
	
	public static native int mp4AEncode(byte[] adata, int offset, int length);
}
