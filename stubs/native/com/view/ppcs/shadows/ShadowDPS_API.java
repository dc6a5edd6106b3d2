// Stand-in for the native DPS_API_PPCS library (push tokens and notifications): talks to the push server stand-in over loopback TCP.
package com.view.ppcs.shadows;

import android.os.SystemClock;

import com.torbemex.ppcs_api.DPS_API;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * One request per TCP connection to the server given to DPS_Initialize (the protocol is described
 * in PushServerStandIn): HELLO checks the server, TOKEN gets a token, RECV waits for one
 * notification. The last alive time counts seconds on the device clock since the server last
 * answered (its ALIVE lines included). Error codes as DPS_Service names them.
 */
@Implements(value = DPS_API.class, isInAndroidSdk = false)
public class ShadowDPS_API {
    private static final int ERROR_DPS_NOT_INITIALIZED = -1;
    private static final int ERROR_DPS_ALREADY_INITIALIZED = -2;
    private static final int ERROR_DPS_TIME_OUT = -3;
    private static final int ERROR_DPS_FAILED_TO_CONNECT_SERVER = -7;
    private static final int ERROR_DPS_FAILED_TO_RECV_DATA = -8;
    private static final int ERROR_DPS_NOT_ENOUGH_BUFFER_SIZE = -9;
    private static final int ERROR_DPS_ON_RECV_NOTIFY = -12;
    private static final int CONNECT_TIMEOUT_MS = 2000;

    private static final Object lock = new Object();
    private static String server;
    private static int port;
    private static volatile boolean initialized;
    private static volatile long lastAliveAt;
    private static Socket receiving;

    /** Replaces the System.loadLibrary block. */
    @Implementation
    public static void __staticInitializer__() {
    }

    @Implementation
    public static int DPS_Initialize(String sServer, int nPort, String sAes128Key, int nRegion) {
        synchronized (lock) {
            if (initialized) {
                return ERROR_DPS_ALREADY_INITIALIZED;
            }
            try (Socket socket = connect(sServer, nPort)) {
                if (!"OK".equals(request(socket, "HELLO"))) {
                    return ERROR_DPS_FAILED_TO_CONNECT_SERVER;
                }
            } catch (IOException e) {
                return ERROR_DPS_FAILED_TO_CONNECT_SERVER;
            }
            server = sServer;
            port = nPort;
            initialized = true;
            lastAliveAt = SystemClock.elapsedRealtime();
            return 0;
        }
    }

    /** Closes a receive in progress, which then returns ERROR_DPS_FailedToRecvData. */
    @Implementation
    public static int DPS_DeInitialize() {
        synchronized (lock) {
            if (!initialized) {
                return ERROR_DPS_NOT_INITIALIZED;
            }
            initialized = false;
            if (receiving != null) {
                closeQuietly(receiving);
                receiving = null;
            }
            return 0;
        }
    }

    /** Writes the token as ASCII into chToken. */
    @Implementation
    public static int DPS_TokenAcquire(byte[] chToken, int nBufferSize) {
        String reply;
        synchronized (lock) {
            if (!initialized) {
                return ERROR_DPS_NOT_INITIALIZED;
            }
            try (Socket socket = connect(server, port)) {
                reply = request(socket, "TOKEN");
            } catch (IOException e) {
                return ERROR_DPS_FAILED_TO_CONNECT_SERVER;
            }
            lastAliveAt = SystemClock.elapsedRealtime();
        }
        if (reply == null || !reply.startsWith("TOKEN ")) {
            return ERROR_DPS_FAILED_TO_RECV_DATA;
        }
        byte[] token = reply.substring("TOKEN ".length()).getBytes(StandardCharsets.US_ASCII);
        if (token.length >= Math.min(nBufferSize, chToken.length)) {
            return ERROR_DPS_NOT_ENOUGH_BUFFER_SIZE;
        }
        System.arraycopy(token, 0, chToken, 0, token.length);
        return 0;
    }

    /**
     * Blocks until the server sends a notification for sToken (nTimeout ms at most between server
     * messages) and copies it into nBuffer; nBufferSize[0] is the capacity in and the length out.
     */
    @Implementation
    public static int DPS_RecvNotify(String sToken, byte[] nBuffer, int[] nBufferSize, int nTimeout) {
        Socket socket;
        synchronized (lock) {
            if (!initialized) {
                return ERROR_DPS_NOT_INITIALIZED;
            }
            if (receiving != null) {
                return ERROR_DPS_ON_RECV_NOTIFY;
            }
            try {
                socket = connect(server, port);
            } catch (IOException e) {
                return ERROR_DPS_FAILED_TO_CONNECT_SERVER;
            }
            receiving = socket;
        }
        try {
            socket.setSoTimeout(Math.max(nTimeout, 0));
            OutputStream out = socket.getOutputStream();
            out.write(("RECV " + sToken + "\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            while (true) {
                String line = readLine(in);
                if (line == null) {
                    return ERROR_DPS_FAILED_TO_RECV_DATA;
                }
                lastAliveAt = SystemClock.elapsedRealtime();
                if (line.startsWith("NOTIFY ")) {
                    byte[] data = readFully(in, Integer.parseInt(line.substring("NOTIFY ".length())));
                    if (data.length > Math.min(nBufferSize[0], nBuffer.length)) {
                        return ERROR_DPS_NOT_ENOUGH_BUFFER_SIZE;
                    }
                    System.arraycopy(data, 0, nBuffer, 0, data.length);
                    nBufferSize[0] = data.length;
                    return 0;
                }
            }
        } catch (SocketTimeoutException e) {
            return ERROR_DPS_TIME_OUT;
        } catch (IOException | NumberFormatException e) {
            return ERROR_DPS_FAILED_TO_RECV_DATA;
        } finally {
            synchronized (lock) {
                if (receiving == socket) {
                    receiving = null;
                }
            }
            closeQuietly(socket);
        }
    }

    @Implementation
    public static int DPS_GetLastAliveTime(int[] nLastAliveTime) {
        if (!initialized) {
            return ERROR_DPS_NOT_INITIALIZED;
        }
        nLastAliveTime[0] = (int) ((SystemClock.elapsedRealtime() - lastAliveAt) / 1000);
        return 0;
    }

    private static Socket connect(String host, int port) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    private static String request(Socket socket, String line) throws IOException {
        socket.setSoTimeout(CONNECT_TIMEOUT_MS);
        OutputStream out = socket.getOutputStream();
        out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        return readLine(socket.getInputStream());
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int off = 0;
        while (off < length) {
            int n = in.read(data, off, length - off);
            if (n < 0) {
                throw new IOException("closed after " + off + " of " + length + " bytes");
            }
            off += n;
        }
        return data;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            line.append((char) c);
        }
        return c == -1 && line.length() == 0 ? null : line.toString().trim();
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // nothing left to do
        }
    }
}
