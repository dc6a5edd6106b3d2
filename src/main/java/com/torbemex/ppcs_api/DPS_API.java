/*
 * Binds static native methods to the DPS_API_PPCS library, which is loaded when the class
 * initializes; a load failure is printed, not rethrown. Each method returns an int status and
 * passes results back through arrays the caller supplies.
 */
package com.torbemex.ppcs_api;

public class DPS_API {

    static {
        try {
            System.loadLibrary("DPS_API_PPCS");
        } catch (UnsatisfiedLinkError e) {
            System.out.println("!!!!! loadLibrary(DPS_API_PPCS), Error:" + e.getMessage());
        }
    }

    public static native int DPS_TokenAcquire(byte[] chToken, int nBufferSize);

    public static native int DPS_RecvNotify(String sToken, byte[] nBuffer, int[] nBufferSize, int nTimeout);

    public static native int DPS_Initialize(String sServer, int nPort, String sAes128Key, int nRegion);

    public static native int DPS_DeInitialize();

    public static native int DPS_GetLastAliveTime(int[] nLastAliveTime);
}
