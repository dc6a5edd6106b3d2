// Stand-in for the native sy_scc library (DeviceAPI's natives): command replies, stream and download framing, LAN search, A-law and YUV conversion in Java.
package com.view.ppcs.shadows;

import com.p2p.pppp_api.Packet;
import com.view.ppcs.api.DeviceAPI;
import com.view.ppcs.standin.G711;
import com.view.ppcs.standin.StreamFrame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Command replies: the camera sends each reply on channel 1 framed like a command package,
 * {@code "CMD\0"}, the JSON length (4 bytes, big-endian), the JSON text in UTF-8. The bytes the
 * app reads from channel 1 come to sccSetCmdParam in pieces of any size; they are gathered per
 * DID and each complete reply goes to {@link DeviceAPI#CallbackcmdParam} once.
 * <p>
 * LAN search: sccBroadcastIp sends the datagram {@code SEARCH} to 127.0.0.1 on the port in the
 * system property {@code ppcs.lan.port} (default 32108), never to a broadcast address. Each
 * camera answers with a datagram {@code DID <did>}; for each DID heard within 1.5 s
 * CallbackFunForIdData is called once, from a background thread as the native library did.
 * <p>
 * Live and SD-card stream: the camera sends each media frame on channel 0 as a 22-byte header
 * (magic {@code "AVF\0"}, type 1 I-frame / 2 P-frame / 10 G.711 audio, fps, payload length, time,
 * allTime, userId; see {@link StreamFrame}) and the payload. sccSendVideoData joins the pieces the
 * app reads, per DID, and hands each frame to
 * {@code CallbackFunForVideoData(did, payload, length, type, fps, time, allTime, userId)}, the
 * order Device.onVideoData reads them in; sccCleanVideoCach drops a DID's unfinished frame.
 * G711XDecode / PCM2G711a are real A-law, sccYuv2Rgb real YUV 4:2:0 (I420) to RGB565.
 * <p>
 * Download (channel 3): sccDownVideoData hands the bytes to {@link DownloadFraming}.
 * <p>
 * The AVI calls fail or return 0 for now.
 */
@Implements(value = DeviceAPI.class, isInAndroidSdk = false)
public class ShadowDeviceAPI {
    public static final String LAN_PORT_PROPERTY = "ppcs.lan.port";
    public static final int DEFAULT_LAN_PORT = 32108;
    public static final String LAN_SEARCH = "SEARCH";
    public static final String LAN_ANSWER = "DID ";

    private static final int HEADER_LENGTH = Packet.MAGIC.length + 4;
    private static final int MAX_REPLY_LENGTH = 1024 * 1024;
    private static final int SEARCH_WINDOW_MS = 1500;

    @RealObject
    private DeviceAPI realApi;

    /** Bytes of an unfinished reply, per DID. */
    private final Map<String, byte[]> pending = new HashMap<String, byte[]>();

    /** The channel-0 stream being joined, per DID. */
    private final Map<String, StreamFrame.Reader> streams = new HashMap<String, StreamFrame.Reader>();

    private final DownloadFraming downloads = new DownloadFraming();

    /**
     * Replaces the System.loadLibrary block; the static fields that block's class initializer
     * also set get the same values here.
     */
    @Implementation
    public static void __staticInitializer__() {
        DeviceAPI.strPara = "";
        DeviceAPI.strPara_us = "";
        DeviceAPI.device_us = "";
    }

    @Implementation
    public int sccInitSystem() {
        return 0;
    }

    @Implementation
    public int sccInitDownVideoCallback() {
        return 0;
    }

    @Implementation
    public int sccInitCmdParam() {
        return 0;
    }

    @Implementation
    public int sccInitVideoCallback() {
        return 0;
    }

    @Implementation
    public int sccInitIdCallback() {
        return 0;
    }

    @Implementation
    public int sccSetCmdParam(String did, byte[] data, int length, int reference, int ffse, int control) {
        if (did == null || data == null || length <= 0) {
            return -1;
        }
        List<String> replies = new ArrayList<String>();
        synchronized (pending) {
            byte[] old = pending.get(did);
            int oldLength = old == null ? 0 : old.length;
            byte[] buf = new byte[oldLength + Math.min(length, data.length)];
            if (old != null) {
                System.arraycopy(old, 0, buf, 0, oldLength);
            }
            System.arraycopy(data, 0, buf, oldLength, buf.length - oldLength);
            int used = takeReplies(buf, replies);
            if (used < buf.length) {
                byte[] rest = new byte[buf.length - used];
                System.arraycopy(buf, used, rest, 0, rest.length);
                pending.put(did, rest);
            } else {
                pending.remove(did);
            }
        }
        for (String msg : replies) {
            realApi.CallbackcmdParam(did, msg, 0, msg.getBytes(StandardCharsets.UTF_8).length, 0, 0);
        }
        return 0;
    }

    /**
     * Adds each complete reply in buf to replies, skipping bytes that do not start one.
     *
     * @return how many bytes of buf are used up
     */
    private static int takeReplies(byte[] buf, List<String> replies) {
        int pos = 0;
        while (true) {
            int start = indexOfMagic(buf, pos);
            if (start < 0) {
                // keeps a tail that may be the start of the next magic
                return Math.max(pos, buf.length - (Packet.MAGIC.length - 1));
            }
            pos = start;
            if (buf.length - pos < HEADER_LENGTH) {
                return pos;
            }
            int size = ((buf[pos + 4] & 0xff) << 24) | ((buf[pos + 5] & 0xff) << 16)
                    | ((buf[pos + 6] & 0xff) << 8) | (buf[pos + 7] & 0xff);
            if (size < 0 || size > MAX_REPLY_LENGTH) {
                pos++;
                continue;
            }
            if (buf.length - pos - HEADER_LENGTH < size) {
                return pos;
            }
            replies.add(new String(buf, pos + HEADER_LENGTH, size, StandardCharsets.UTF_8));
            pos += HEADER_LENGTH + size;
        }
    }

    private static int indexOfMagic(byte[] buf, int from) {
        byte[] magic = Packet.MAGIC;
        for (int i = from; i <= buf.length - magic.length; i++) {
            int j = 0;
            while (j < magic.length && buf[i + j] == magic[j]) {
                j++;
            }
            if (j == magic.length) {
                return i;
            }
        }
        return -1;
    }

    @Implementation
    public int sccBroadcastIp(String broadcastIp) {
        final int port = Integer.getInteger(LAN_PORT_PROPERTY, DEFAULT_LAN_PORT);
        Thread search = new Thread(new Runnable() {
            @Override
            public void run() {
                searchLan(port);
            }
        }, "sy_scc-lan-search");
        search.setDaemon(true);
        search.start();
        return 0;
    }

    private void searchLan(int port) {
        DatagramSocket socket = null;
        try {
            InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            socket = new DatagramSocket(new InetSocketAddress(loopback, 0));
            byte[] request = LAN_SEARCH.getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(request, request.length, loopback, port));
            Set<String> heard = new HashSet<String>();
            long deadline = System.currentTimeMillis() + SEARCH_WINDOW_MS;
            byte[] buf = new byte[256];
            long left;
            while ((left = deadline - System.currentTimeMillis()) > 0) {
                socket.setSoTimeout((int) left);
                DatagramPacket answer = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String text = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.US_ASCII).trim();
                if (text.startsWith(LAN_ANSWER)) {
                    String did = text.substring(LAN_ANSWER.length()).trim();
                    if (did.length() > 0 && heard.add(did)) {
                        // result 0: found; lanNetWork 1: answered on the local network
                        realApi.CallbackFunForIdData(did, 0, 1);
                    }
                }
            }
        } catch (IOException e) {
            // no camera stand-in listening: nothing found
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    @Implementation
    public int sccSendVideoData(String did, byte[] data, int datalen, int control) {
        if (did == null || data == null || datalen <= 0) {
            return -1;
        }
        List<StreamFrame> frames;
        synchronized (streams) {
            StreamFrame.Reader reader = streams.get(did);
            if (reader == null) {
                reader = new StreamFrame.Reader();
                streams.put(did, reader);
            }
            frames = reader.add(data, Math.min(datalen, data.length));
        }
        for (StreamFrame frame : frames) {
            realApi.CallbackFunForVideoData(did, frame.payload, frame.payload.length, frame.type, frame.fps,
                    frame.time, frame.allTime, frame.userId);
        }
        return 0;
    }

    @Implementation
    public int sccCleanVideoCach(String did) {
        synchronized (streams) {
            streams.remove(did);
        }
        return 0;
    }

    @Implementation
    public int sccDownVideoData(String did, byte[] data, int length, int control) {
        return downloads.take(realApi, did, data, length);
    }

    @Implementation
    public int sccYuv2Rgb(byte[] yuv, byte[] rgb, int w, int h) {
        int chromaWidth = (w + 1) / 2;
        int uOffset = w * h;
        int vOffset = uOffset + chromaWidth * ((h + 1) / 2);
        if (yuv == null || rgb == null || w <= 0 || h <= 0 || yuv.length < vOffset + (vOffset - uOffset)
                || rgb.length < w * h * 2) {
            return -1;
        }
        // BT.601 studio range; RGB565 little-endian, as Bitmap.copyPixelsFromBuffer takes it
        for (int row = 0; row < h; row++) {
            int chromaRow = (row / 2) * chromaWidth;
            for (int col = 0; col < w; col++) {
                int y = Math.max((yuv[row * w + col] & 0xff) - 16, 0) * 1192;
                int u = (yuv[uOffset + chromaRow + col / 2] & 0xff) - 128;
                int v = (yuv[vOffset + chromaRow + col / 2] & 0xff) - 128;
                int r = clamp((y + 1634 * v) >> 10);
                int g = clamp((y - 833 * v - 400 * u) >> 10);
                int b = clamp((y + 2066 * u) >> 10);
                int pixel = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
                rgb[2 * (row * w + col)] = (byte) pixel;
                rgb[2 * (row * w + col) + 1] = (byte) (pixel >> 8);
            }
        }
        return 0;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    @Implementation
    public int sccRecordClose() {
        return 0;
    }

    @Implementation
    public int sccAviRecordVideo(byte[] videoData, int len) {
        return -1;
    }

    @Implementation
    public int sccAviRecordAudio(byte[] audioData, int len) {
        return -1;
    }

    @Implementation
    public int G711XDecode(byte[] pcmData, int pcmDataSize, byte[] g711a, int g711aSize) {
        // as Device calls it: A-law in (first two), PCM out (third); the fourth is not used
        if (pcmData == null || g711a == null || pcmDataSize <= 0) {
            return 0;
        }
        return G711.decode(pcmData, pcmDataSize, g711a);
    }

    @Implementation
    public int PCM2G711a(byte[] audiobuf, int audioSize, byte[] audioData, int bufflen, int flag) {
        // PCM in (first two), A-law out (next two); returns the A-law bytes written
        if (audiobuf == null || audioData == null || audioSize <= 0) {
            return 0;
        }
        return G711.encode(audiobuf, audioSize, audioData, bufflen);
    }

    @Implementation
    public int InitAviInfo(int frameWidth, int frameHeight, int audioSampleRate, int audioChannels,
                           int audioChannelsBits, String videoName, String audioName) {
        return -1;
    }
}
