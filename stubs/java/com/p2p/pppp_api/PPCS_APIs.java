// Stand-in for the PPCS P2P client library: sessions are plain TCP connections to the camera stand-in on loopback.
package com.p2p.pppp_api;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wire format (one TCP connection per session, spoken by the camera device stand-in):
 * <ul>
 * <li>Address: the first {@code a.b.c.d:port} found in the init string given to PPCS_Initialize
 *     (PPCS_Connect) or in the server string given to PPCS_ConnectByServer (falling back to the
 *     init string's address); 127.0.0.1:32100 when there is none.</li>
 * <li>Handshake: the client sends one ASCII line {@code CONNECT <DID>\n}. The device answers one
 *     line: {@code OK\n} accepts the session; {@code ERR <code>\n} refuses it and PPCS_Connect
 *     returns that (negative) code, e.g. -4 invalid id or -6 device not online. No answer within
 *     3 s gives -3 (time-out); a refused TCP connection or a closed socket gives -6.</li>
 * <li>Frames, both ways, after the handshake: {@code [channel:1][length:4 big-endian][payload]}.
 *     Channels 0..7 (the app uses 0 stream, 1 commands, 3 download). Each PPCS_Write is exactly
 *     one frame, so the device sees the app's write boundaries. The bytes of all frames the device
 *     sends on a channel form that channel's byte stream; PPCS_Read returns what is buffered, so
 *     a read may hold several frames' payloads or part of one (when the caller's buffer is
 *     smaller).</li>
 * <li>Close: either side closes the socket. After the device closes, reads drain what is
 *     buffered, then return ERROR_PPCS_SESSION_CLOSED_REMOTE.</li>
 * </ul>
 * Session handles start at 0, as the library's do, and are never reused. A read that has no data
 * waits its whole time-out before returning, also on a closed or unknown session, so callers' read
 * loops that ignore the result do not spin.
 */
public class PPCS_APIs {
    public static final int ERROR_PPCS_SUCCESSFUL = 0;
    public static final int ERROR_PPCS_NOT_INITIALIZED = -1;
    public static final int ERROR_PPCS_ALREADY_INITIALIZED = -2;
    public static final int ERROR_PPCS_TIME_OUT = -3;
    public static final int ERROR_PPCS_INVALID_ID = -4;
    public static final int ERROR_PPCS_INVALID_PARAMETER = -5;
    public static final int ERROR_PPCS_DEVICE_NOT_ONLINE = -6;
    public static final int ERROR_PPCS_INVALID_SESSION_HANDLE = -11;
    public static final int ERROR_PPCS_SESSION_CLOSED_REMOTE = -12;
    public static final int ERROR_PPCS_SESSION_CLOSED_CALLED = -14;

    /** API version 1.0.0.0, one byte per part, highest first. */
    public static int ms_verAPI = 0x01000000;

    private static final String DEFAULT_HOST = "127.0.0.1";
    private static final int DEFAULT_PORT = 32100;
    private static final int CHANNEL_COUNT = 8;
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int MAX_FRAME_LENGTH = 16 * 1024 * 1024;
    private static final Pattern ADDRESS = Pattern.compile("(\\d{1,3}(?:\\.\\d{1,3}){3}):(\\d{1,5})");

    private static final Map<Integer, Session> SESSIONS = new ConcurrentHashMap<Integer, Session>();
    private static final AtomicInteger NEXT_HANDLE = new AtomicInteger(0);
    private static volatile boolean initialized;
    private static volatile InetSocketAddress initAddress;

    public static synchronized int PPCS_Initialize(byte[] parameter) {
        if (initialized) {
            return ERROR_PPCS_ALREADY_INITIALIZED;
        }
        String text = parameter == null ? "" : new String(parameter, StandardCharsets.ISO_8859_1);
        initAddress = parseAddress(text, new InetSocketAddress(DEFAULT_HOST, DEFAULT_PORT));
        initialized = true;
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static synchronized int PPCS_DeInitialize() {
        initialized = false;
        List<Integer> handles = new ArrayList<Integer>(SESSIONS.keySet());
        for (Integer handle : handles) {
            PPCS_Close(handle);
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    /**
     * bEnableLanSearch and udpPort are ignored here, while the PPCS library uses them for LAN
     * search and the local UDP port.
     */
    public static int PPCS_Connect(String did, byte bEnableLanSearch, int udpPort) {
        if (!initialized) {
            return ERROR_PPCS_NOT_INITIALIZED;
        }
        return connect(did, initAddress);
    }

    public static int PPCS_ConnectByServer(String did, byte bEnableLanSearch, int udpPort, String serverString) {
        if (!initialized) {
            return ERROR_PPCS_NOT_INITIALIZED;
        }
        return connect(did, parseAddress(serverString, initAddress));
    }

    public static int PPCS_Close(int session) {
        Session s = SESSIONS.remove(session);
        if (s == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        s.close();
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_ForceClose(int session) {
        // Same as PPCS_Close here, whereas the library's force close drops the session without
        // waiting for unsent data.
        return PPCS_Close(session);
    }

    /**
     * Sends size bytes of data as one frame on the channel.
     *
     * @return the number of bytes written, or a negative error code
     */
    public static int PPCS_Write(int session, byte channel, byte[] data, int size) {
        if (!initialized) {
            return ERROR_PPCS_NOT_INITIALIZED;
        }
        if (channel < 0 || channel >= CHANNEL_COUNT || data == null || size < 0 || size > data.length) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        Session s = SESSIONS.get(session);
        if (s == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        return s.write(channel, data, size);
    }

    /**
     * Reads what the channel holds, up to size[0] bytes, waiting up to timeoutMs for data.
     * size[0] comes back as the number of bytes read.
     *
     * @return ERROR_PPCS_SUCCESSFUL with data, ERROR_PPCS_TIME_OUT without, or another error code
     */
    public static int PPCS_Read(int session, byte channel, byte[] buf, int[] size, int timeoutMs) {
        if (size == null || size.length == 0) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        int wanted = size[0];
        size[0] = 0;
        if (!initialized) {
            pause(timeoutMs);
            return ERROR_PPCS_NOT_INITIALIZED;
        }
        if (channel < 0 || channel >= CHANNEL_COUNT || buf == null || wanted < 0) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        Session s = SESSIONS.get(session);
        if (s == null) {
            pause(timeoutMs);
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        return s.read(channel, buf, Math.min(wanted, buf.length), size, timeoutMs);
    }

    private static int connect(String did, InetSocketAddress address) {
        if (did == null || did.trim().length() == 0) {
            return ERROR_PPCS_INVALID_ID;
        }
        Socket socket = new Socket();
        try {
            socket.setTcpNoDelay(true);
            socket.connect(address, CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(CONNECT_TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            out.write(("CONNECT " + did.trim() + "\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            String reply = readLine(in);
            if (!"OK".equals(reply)) {
                closeQuietly(socket);
                return refusal(reply);
            }
            socket.setSoTimeout(0);
            int handle = NEXT_HANDLE.getAndIncrement();
            Session s = new Session(handle, socket, in, new DataOutputStream(out));
            SESSIONS.put(handle, s);
            s.start();
            return handle;
        } catch (SocketTimeoutException e) {
            closeQuietly(socket);
            return ERROR_PPCS_TIME_OUT;
        } catch (IOException e) {
            closeQuietly(socket);
            return ERROR_PPCS_DEVICE_NOT_ONLINE;
        }
    }

    /** The code of an "ERR <code>" answer; any other answer, or none, means not online. */
    private static int refusal(String reply) {
        if (reply != null && reply.startsWith("ERR ")) {
            try {
                int code = Integer.parseInt(reply.substring(4).trim());
                if (code < 0) {
                    return code;
                }
            } catch (NumberFormatException e) {
                // falls through
            }
        }
        return ERROR_PPCS_DEVICE_NOT_ONLINE;
    }

    /** One line read byte by byte, so nothing after it is consumed; null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r' && line.length() < 256) {
                line.append((char) c);
            }
        }
        if (c == -1 && line.length() == 0) {
            return null;
        }
        return line.toString().trim();
    }

    private static InetSocketAddress parseAddress(String text, InetSocketAddress fallback) {
        if (text != null) {
            Matcher m = ADDRESS.matcher(text);
            if (m.find()) {
                int port = Integer.parseInt(m.group(2));
                if (port > 0 && port <= 0xFFFF) {
                    return new InetSocketAddress(m.group(1), port);
                }
            }
        }
        return fallback != null ? fallback : new InetSocketAddress(DEFAULT_HOST, DEFAULT_PORT);
    }

    private static void pause(int timeoutMs) {
        if (timeoutMs <= 0) {
            return;
        }
        try {
            Thread.sleep(timeoutMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // nothing left to do
        }
    }

    /** One session: its socket, the thread reading frames and the bytes waiting per channel. */
    private static final class Session {
        private final int handle;
        private final Socket socket;
        private final DataInputStream in;
        private final DataOutputStream out;
        private final ChannelBuffer[] channels = new ChannelBuffer[CHANNEL_COUNT];
        // guarded by this
        private boolean closedRemote;
        private boolean closedCalled;

        Session(int handle, Socket socket, InputStream in, DataOutputStream out) {
            this.handle = handle;
            this.socket = socket;
            this.in = new DataInputStream(new BufferedInputStream(in));
            this.out = out;
            for (int i = 0; i < CHANNEL_COUNT; i++) {
                channels[i] = new ChannelBuffer();
            }
        }

        void start() {
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    readFrames();
                }
            }, "PPCS-read-" + handle);
            reader.setDaemon(true);
            reader.start();
        }

        private void readFrames() {
            try {
                while (true) {
                    int channel = in.readUnsignedByte();
                    int length = in.readInt();
                    if (channel >= CHANNEL_COUNT || length < 0 || length > MAX_FRAME_LENGTH) {
                        break;
                    }
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    synchronized (this) {
                        channels[channel].append(payload);
                        notifyAll();
                    }
                }
            } catch (IOException e) {
                // end of stream or socket closed
            }
            synchronized (this) {
                if (!closedCalled) {
                    closedRemote = true;
                }
                notifyAll();
            }
            closeQuietly(socket);
        }

        int write(int channel, byte[] data, int size) {
            synchronized (this) {
                if (closedCalled) {
                    return ERROR_PPCS_SESSION_CLOSED_CALLED;
                }
                if (closedRemote) {
                    return ERROR_PPCS_SESSION_CLOSED_REMOTE;
                }
            }
            try {
                synchronized (out) {
                    out.writeByte(channel);
                    out.writeInt(size);
                    out.write(data, 0, size);
                    out.flush();
                }
                return size;
            } catch (IOException e) {
                synchronized (this) {
                    return closedCalled ? ERROR_PPCS_SESSION_CLOSED_CALLED : ERROR_PPCS_SESSION_CLOSED_REMOTE;
                }
            }
        }

        synchronized int read(int channel, byte[] buf, int wanted, int[] size, int timeoutMs) {
            ChannelBuffer data = channels[channel];
            long deadline = System.nanoTime() + Math.max(0, timeoutMs) * 1000000L;
            try {
                while (data.available() == 0 && !closedCalled && !closedRemote) {
                    long left = (deadline - System.nanoTime()) / 1000000L;
                    if (left <= 0) {
                        break;
                    }
                    wait(left);
                }
                if (data.available() > 0) {
                    size[0] = data.take(buf, wanted);
                    return ERROR_PPCS_SUCCESSFUL;
                }
                if (closedCalled) {
                    return ERROR_PPCS_SESSION_CLOSED_CALLED;
                }
                if (closedRemote) {
                    long left;
                    while ((left = (deadline - System.nanoTime()) / 1000000L) > 0) {
                        wait(left);
                    }
                    return ERROR_PPCS_SESSION_CLOSED_REMOTE;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return ERROR_PPCS_TIME_OUT;
        }

        void close() {
            synchronized (this) {
                closedCalled = true;
                notifyAll();
            }
            closeQuietly(socket);
        }
    }

    /** A growing byte queue. */
    private static final class ChannelBuffer {
        private byte[] bytes = new byte[0];
        private int head;
        private int tail;

        int available() {
            return tail - head;
        }

        void append(byte[] payload) {
            if (tail + payload.length > bytes.length) {
                int count = available();
                byte[] target = count + payload.length > bytes.length
                        ? new byte[Math.max(count + payload.length, bytes.length * 2)] : bytes;
                System.arraycopy(bytes, head, target, 0, count);
                bytes = target;
                head = 0;
                tail = count;
            }
            System.arraycopy(payload, 0, bytes, tail, payload.length);
            tail += payload.length;
        }

        int take(byte[] buf, int wanted) {
            int n = Math.min(wanted, available());
            System.arraycopy(bytes, head, buf, 0, n);
            head += n;
            if (head == tail) {
                head = 0;
                tail = 0;
            }
            return n;
        }
    }
}
