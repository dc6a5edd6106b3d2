// Stand-in for the native DPS_API_PPCS library (push tokens and notifications): not connected yet, every call fails.
package com.view.ppcs.shadows;

import com.torbemex.ppcs_api.DPS_API;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Error codes as DPS_Service names them: -1 ERROR_DPS_NotInitialized, -7
 * ERROR_DPS_FailedToConnectServer. DpsTokenManager then keeps no token and DPS_Service's loop
 * waits 20 s between tries.
 */
@Implements(value = DPS_API.class, isInAndroidSdk = false)
public class ShadowDPS_API {
    private static final int ERROR_DPS_NOT_INITIALIZED = -1;
    private static final int ERROR_DPS_FAILED_TO_CONNECT_SERVER = -7;

    /** Replaces the System.loadLibrary block. */
    @Implementation
    public static void __staticInitializer__() {
    }

    @Implementation
    public static int DPS_TokenAcquire(byte[] chToken, int nBufferSize) {
        return ERROR_DPS_NOT_INITIALIZED;
    }

    @Implementation
    public static int DPS_RecvNotify(String sToken, byte[] nBuffer, int[] nBufferSize, int nTimeout) {
        if (nBufferSize != null && nBufferSize.length > 0) {
            nBufferSize[0] = 0;
        }
        return ERROR_DPS_NOT_INITIALIZED;
    }

    @Implementation
    public static int DPS_Initialize(String sServer, int nPort, String sAes128Key, int nRegion) {
        return ERROR_DPS_FAILED_TO_CONNECT_SERVER;
    }

    @Implementation
    public static int DPS_DeInitialize() {
        return ERROR_DPS_NOT_INITIALIZED;
    }

    @Implementation
    public static int DPS_GetLastAliveTime(int[] nLastAliveTime) {
        return ERROR_DPS_NOT_INITIALIZED;
    }
}
