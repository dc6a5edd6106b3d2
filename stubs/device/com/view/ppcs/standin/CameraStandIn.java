// Stand-in for the camera device: serves cameras by DID over loopback TCP in PPCS_APIs' wire format, answers their JSON commands and the LAN search.
package com.view.ppcs.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One stand-in serves several cameras, each a DID with its password and its settings.
 * <ul>
 * <li>Sessions (TCP on 127.0.0.1:port, see PPCS_APIs): {@code CONNECT <DID>\n} is answered
 *     {@code OK\n}, or {@code ERR -6\n} for a DID not served; then frames
 *     {@code [channel:1][length:4 BE][payload]} both ways.</li>
 * <li>Commands come on channel 1 as Packet packages ({@code "CMD\0"}, JSON length 4 bytes BE,
 *     JSON). Each gets one reply on channel 1 in the same framing, a JSON object with the fields
 *     CmdData declares. Channel 1 payloads without the magic are talk audio (G.711 A-law): the
 *     camera keeps them ({@link #getTalkAudio}).</li>
 * <li>LoginDev checks the password: result 0 (state 0) logs the session in, result -1 (state 0)
 *     is a wrong password. Other commands before a login get result -1.</li>
 * <li>Settings live in a per-camera JSON map: Set* commands store what they are sent and answer
 *     with the stored group, Get* commands answer from it (defaults until set).</li>
 * <li>{@link #leaveUnanswered} makes a camera ignore one command, for the app's time-outs.</li>
 * <li>LAN search (UDP on 127.0.0.1:lanPort): the datagram {@code SEARCH} is answered with one
 *     datagram {@code DID <did>} per camera.</li>
 * <li>OpenVideo (state not 0) streams live view on channel 0, OpenAudio state 1 / 0 adds or
 *     drops its sound, PlaybackFile state 1 streams the SD file with that path; OpenVideo state 0
 *     or another PlaybackFile state stops the stream. Packages as StreamFrame describes them,
 *     content as CameraStream does.</li>
 * <li>LevelFlip and VerticalFlip each turn their flip over: hflip / vflip (0 or 1) in the
 *     GetDevVideoInfo group.</li>
 * </ul>
 * DownloadFile with state 1 sends the file at {@code patch} on channel 3 (see SdDownload); any
 * other state stops the session's transfer.
 */
public class CameraStandIn {
    public static final int DEFAULT_PORT = 32100;
    public static final int DEFAULT_LAN_PORT = 32108;

    private static final byte[] MAGIC = {'C', 'M', 'D', 0};
    private static final int COMMAND_CHANNEL = 1;
    private static final int MAX_FRAME_LENGTH = 16 * 1024 * 1024;

    private final Map<String, Camera> cameras = new LinkedHashMap<String, Camera>();
    private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    private final ServerSocket server;
    private final DatagramSocket lan;
    private volatile boolean running = true;

    private CameraStandIn(int port, int lanPort, Map<String, String> passwords) throws IOException {
        for (Map.Entry<String, String> entry : passwords.entrySet()) {
            cameras.put(entry.getKey(), new Camera(entry.getKey(), entry.getValue()));
        }
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(loopback, port));
        try {
            lan = new DatagramSocket(new InetSocketAddress(loopback, lanPort));
        } catch (IOException e) {
            server.close();
            throw e;
        }
    }

    /**
     * Starts serving the cameras (DID to password) on 127.0.0.1; port 0 picks a free port.
     */
    public static CameraStandIn start(int port, int lanPort, Map<String, String> passwords) throws IOException {
        final CameraStandIn standIn = new CameraStandIn(port, lanPort, passwords);
        standIn.daemon("camera-standin-accept", new Runnable() {
            @Override
            public void run() {
                standIn.accept();
            }
        });
        standIn.daemon("camera-standin-lan", new Runnable() {
            @Override
            public void run() {
                standIn.answerLanSearch();
            }
        });
        return standIn;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public int getLanPort() {
        return lan.getLocalPort();
    }

    /** Closes the listening sockets and every session. */
    public void stop() {
        running = false;
        closeQuietly(server);
        lan.close();
        for (Session session : sessions) {
            session.close();
        }
    }

    /** The camera's current password (ModifyPwd changes it). */
    public String getPassword(String did) {
        Camera camera = camera(did);
        synchronized (camera) {
            return camera.password;
        }
    }

    /** A copy of the camera's settings map. */
    public JsonObject getSettings(String did) {
        Camera camera = camera(did);
        synchronized (camera) {
            return camera.settings.deepCopy();
        }
    }

    /**
     * Gives the camera count SD files of size bytes each, named by their times ten minutes apart
     * from 2025-06-01 08:00:00 UTC ({@code 20250601_080000.mp4}, ...).
     */
    public void setSdFiles(String did, int count, int size) {
        Camera camera = camera(did);
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss'.mp4'");
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        JsonArray files = new JsonArray();
        for (int i = 0; i < count; i++) {
            int time = 1748764800 + i * 600;
            files.add(Camera.file(format.format(new java.util.Date(time * 1000L)), size, time));
        }
        synchronized (camera) {
            camera.settings.add("files", files);
        }
    }

    /** The talk audio (A-law) the camera has received so far. */
    public byte[] getTalkAudio(String did) {
        Camera camera = camera(did);
        synchronized (camera) {
            return camera.talk.toByteArray();
        }
    }

    /** The picture width of the DID's channel-0 stream being sent; 0 when none is. */
    public int getStreamWidth(String did) {
        for (Session session : sessions) {
            if (did.equals(session.did) && session.streamWidth() > 0) {
                return session.streamWidth();
            }
        }
        return 0;
    }

    /** From now on the camera gives no reply to the command (a camera that never answers it). */
    public void leaveUnanswered(String did, String cmd) {
        Camera camera = camera(did);
        synchronized (camera) {
            camera.unanswered.add(cmd);
        }
    }

    /** Sends a message of the camera's own (JSON, command framing) to every session of the DID. */
    public void sendCommand(String did, String json) {
        send(did, COMMAND_CHANNEL, pack(json));
    }

    /** Sends one raw frame on a channel to every session of the DID. */
    public void send(String did, int channel, byte[] payload) {
        for (Session session : sessions) {
            if (did.equals(session.did)) {
                session.send(channel, payload);
            }
        }
    }

    /** Drops every session of the DID, as a camera going off line would. */
    public void closeSessions(String did) {
        for (Session session : sessions) {
            if (did.equals(session.did)) {
                session.close();
            }
        }
    }

    /** Serves the DID (anew) with this password and default settings, as a camera switched on or reset. */
    public void putCamera(String did, String password) {
        synchronized (cameras) {
            cameras.put(did, new Camera(did, password));
        }
    }

    private Camera camera(String did) {
        synchronized (cameras) {
            Camera camera = cameras.get(did);
            if (camera == null) {
                throw new IllegalArgumentException("not served: " + did);
            }
            return camera;
        }
    }

    private void daemon(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (running) {
            try {
                final Session session = new Session(server.accept());
                sessions.add(session);
                daemon("camera-standin-session", new Runnable() {
                    @Override
                    public void run() {
                        session.serve();
                    }
                });
            } catch (IOException e) {
                // closed by stop(), or a failed accept
            }
        }
    }

    private void answerLanSearch() {
        byte[] buf = new byte[256];
        while (running) {
            try {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                lan.receive(request);
                String text = new String(request.getData(), 0, request.getLength(), StandardCharsets.US_ASCII);
                if (!request.getAddress().isLoopbackAddress() || !text.trim().equals("SEARCH")) {
                    continue;
                }
                List<String> dids;
                synchronized (cameras) {
                    dids = new ArrayList<String>(cameras.keySet());
                }
                for (String did : dids) {
                    byte[] answer = ("DID " + did).getBytes(StandardCharsets.US_ASCII);
                    lan.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop(), or one lost datagram
            }
        }
    }

    /** A command package: "CMD\0", JSON length (4 bytes BE), JSON in UTF-8. */
    private static byte[] pack(String json) {
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[MAGIC.length + 4 + text.length];
        System.arraycopy(MAGIC, 0, out, 0, MAGIC.length);
        out[4] = (byte) (text.length >>> 24);
        out[5] = (byte) (text.length >>> 16);
        out[6] = (byte) (text.length >>> 8);
        out[7] = (byte) text.length;
        System.arraycopy(text, 0, out, 8, text.length);
        return out;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing left to do
        }
    }

    /** One app connection to one camera. */
    private final class Session {
        private final Socket socket;
        private DataOutputStream out;
        private volatile String did;
        private boolean loggedIn;
        // guarded by this
        private CameraStream stream;
        private boolean audio;
        private volatile SdDownload download;

        Session(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            try {
                socket.setTcpNoDelay(true);
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(socket.getOutputStream());
                String hello = readLine(in);
                Camera camera = null;
                if (hello != null && hello.startsWith("CONNECT ")) {
                    synchronized (cameras) {
                        camera = cameras.get(hello.substring("CONNECT ".length()).trim());
                    }
                }
                synchronized (out) {
                    out.write((camera == null ? "ERR -6\n" : "OK\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                if (camera == null) {
                    return;
                }
                did = camera.did;
                while (running) {
                    int channel = in.readUnsignedByte();
                    int length = in.readInt();
                    if (length < 0 || length > MAX_FRAME_LENGTH) {
                        return;
                    }
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    String json = channel == COMMAND_CHANNEL ? unpack(payload) : null;
                    if (json != null) {
                        JsonObject request = JsonParser.parseString(json).getAsJsonObject();
                        JsonObject reply = answer(camera, request);
                        if (reply != null) {
                            send(COMMAND_CHANNEL, pack(reply.toString()));
                            stream(camera, request);
                        }
                    } else if (channel == COMMAND_CHANNEL && loggedIn) {
                        synchronized (camera) {
                            camera.talk.write(payload);
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // session closed, or a package that is not a JSON object
            } finally {
                close();
            }
        }

        private String unpack(byte[] payload) {
            if (payload.length < MAGIC.length + 4) {
                return null;
            }
            for (int i = 0; i < MAGIC.length; i++) {
                if (payload[i] != MAGIC[i]) {
                    return null;
                }
            }
            int length = ((payload[4] & 0xff) << 24) | ((payload[5] & 0xff) << 16)
                    | ((payload[6] & 0xff) << 8) | (payload[7] & 0xff);
            if (length < 0 || length > payload.length - 8) {
                return null;
            }
            return new String(payload, 8, length, StandardCharsets.UTF_8);
        }

        private JsonObject answer(Camera camera, JsonObject request) {
            String cmd = string(request, "cmd");
            synchronized (camera) {
                if (cmd.equals("LoginDev")) {
                    loggedIn = camera.password.equals(string(request, "pwd"));
                    JsonObject reply = reply(cmd, loggedIn ? 0 : -1);
                    reply.addProperty("did", camera.did);
                    return reply;
                }
                if (!loggedIn) {
                    return reply(cmd, -1);
                }
                if (camera.unanswered.contains(cmd)) {
                    return null;
                }
                if (cmd.equals("DownloadFile") && !download(camera, request)) {
                    return reply(cmd, -1);
                }
                return camera.answer(cmd, request);
            }
        }

        /**
         * Stops the running transfer; state 1 starts one of the file at patch.
         *
         * @return false when state 1 names no file on the card
         */
        private boolean download(Camera camera, JsonObject request) {
            if (download != null) {
                download.stop();
                download = null;
            }
            if (integer(request, "state") != 1) {
                return true;
            }
            String path = string(request, "patch");
            int size = camera.fileSize(path);
            if (size <= 0) {
                return false;
            }
            download = new SdDownload(new SdDownload.Sink() {
                @Override
                public void send(int channel, byte[] payload) {
                    Session.this.send(channel, payload);
                }
            }, path, size, integer(request, "pos"), integer(request, "userid"));
            download.start();
            return true;
        }

        /** Starts or stops the channel-0 stream for OpenVideo, OpenAudio and PlaybackFile. */
        private synchronized void stream(Camera camera, JsonObject request) {
            if (!loggedIn) {
                return;
            }
            String cmd = string(request, "cmd");
            int state = integer(request, "state");
            if (cmd.equals("OpenAudio")) {
                audio = state == 1;
                if (stream != null) {
                    stream.setAudio(audio);
                }
                return;
            }
            if (!cmd.equals("OpenVideo") && !cmd.equals("PlaybackFile")) {
                return;
            }
            stopStream();
            CameraStream.Sink sink = new CameraStream.Sink() {
                @Override
                public void send(byte[] pkg) {
                    Session.this.send(0, pkg);
                }
            };
            if (cmd.equals("OpenVideo") && state != 0) {
                stream = CameraStream.live(sink, integer(request, "stream"), audio);
            } else if (cmd.equals("PlaybackFile") && state == 1) {
                int size = camera.fileSize(string(request, "patch"));
                if (size > 0) {
                    stream = CameraStream.playback(sink, integer(request, "userid"), size);
                }
            }
        }

        private synchronized void stopStream() {
            if (stream != null) {
                stream.stop();
                stream = null;
            }
        }

        synchronized int streamWidth() {
            return stream != null && stream.isRunning() ? stream.width : 0;
        }

        void send(int channel, byte[] payload) {
            if (out == null) {
                return;
            }
            try {
                synchronized (out) {
                    out.writeByte(channel);
                    out.writeInt(payload.length);
                    out.write(payload);
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            if (download != null) {
                download.stop();
            }
            sessions.remove(this);
            stopStream();
            closeQuietly(socket);
        }
    }

    /** One camera: its password, lock password, settings and SD-card files. */
    private static final class Camera {
        final String did;
        String password;
        String lockPassword = "123456";
        final Set<String> unanswered = new HashSet<String>();
        JsonObject settings = defaultSettings();
        final ByteArrayOutputStream talk = new ByteArrayOutputStream();

        Camera(String did, String password) {
            this.did = did;
            this.password = password == null ? "" : password;
        }

        /** The reply to one command of a logged-in session; called holding this camera's lock. */
        JsonObject answer(String cmd, JsonObject request) {
            JsonObject dev = settings.getAsJsonObject("dev");
            JsonObject tf = settings.getAsJsonObject("tf");
            JsonObject reply = reply(cmd, 0);
            switch (cmd) {
                case "GetDevInfo":
                    merge(reply, dev);
                    reply.addProperty("id", did);
                    reply.addProperty("ip", "127.0.0.1");
                    return reply;
                case "SetLight":
                    dev.addProperty("lightstatus", String.valueOf(integer(request, "lightstatus")));
                    reply.add("lightstatus", dev.get("lightstatus"));
                    return reply;
                case "SetLed":
                    dev.addProperty("ledstatus", String.valueOf(integer(request, "ledstatus")));
                    reply.add("ledstatus", dev.get("ledstatus"));
                    return reply;
                case "GetAlarmInfo":
                case "GetDevVideoInfo":
                case "GetDevTfParam":
                case "GetLedInfo":
                    return merge(reply, settings.getAsJsonObject(group(cmd)));
                case "SetAlarmInfo":
                case "SetDevVideoInfo":
                case "SetDevTfParam":
                case "SetLedInfo":
                    JsonObject stored = settings.getAsJsonObject(group(cmd));
                    for (String key : stored.keySet()) {
                        if (request.has(key)) {
                            stored.add(key, request.get(key));
                        }
                    }
                    return merge(reply, stored);
                case "FormatCard":
                    settings.add("files", new JsonArray());
                    tf.add("freeSpace", tf.get("totalSpace"));
                    reply.addProperty("state", 0);
                    return reply;
                case "GetTfVideoList":
                    return fileList(reply, integer(request, "page"), integer(request, "count"));
                case "DeleteTfFile":
                    deleteFiles(request.getAsJsonArray("value"));
                    return reply;
                case "searchWiFiList":
                    JsonArray networks = new JsonArray();
                    networks.add(wifi("Home-WiFi", "85"));
                    networks.add(wifi("Office", "60"));
                    networks.add(wifi("Guest", "35"));
                    reply.add("value", networks);
                    return reply;
                case "OpenWifi":
                    // state 1: the camera takes the network; 0: refused (wrong camera password)
                    boolean accepted = password.equals(string(request, "pwd")) && string(request, "sid").length() > 0;
                    if (accepted) {
                        dev.addProperty("wifissid", string(request, "sid"));
                        dev.addProperty("wifipwd", string(request, "wifiPwd"));
                    }
                    reply.addProperty("state", accepted ? 1 : 0);
                    return reply;
                case "ModifyPwd":
                    if (password.equals(string(request, "pwd")) && string(request, "newpwd").length() > 0) {
                        password = string(request, "newpwd");
                    } else {
                        reply.addProperty("result", -1);
                    }
                    return reply;
                case "OpenLock":
                    reply.addProperty("result", lockPassword.equals(string(request, "lockpwd")) ? 0 : -1);
                    reply.addProperty("value", integer(request, "value"));
                    return reply;
                case "updateLockPwd":
                    if (lockPassword.equals(string(request, "oldpwd")) && string(request, "newpwd").length() > 0) {
                        lockPassword = string(request, "newpwd");
                    } else {
                        reply.addProperty("result", -1);
                    }
                    return reply;
                case "OpenLockVideo":
                    reply.addProperty("value", integer(request, "value"));
                    return reply;
                case "AppointDev":
                    // state 1 reboot, 2 reset to defaults; the reply says which one was done
                    int state = integer(request, "state");
                    if (state == 2) {
                        settings = defaultSettings();
                    }
                    reply.addProperty("state", state);
                    return reply;
                case "OpenVideo":
                case "OpenAudio":
                case "PlaybackFile":
                case "DownloadFile":
                    reply.addProperty("state", integer(request, "state"));
                    return reply;
                case "LevelFlip":
                case "VerticalFlip":
                    JsonObject video = settings.getAsJsonObject("video");
                    String flip = cmd.equals("LevelFlip") ? "hflip" : "vflip";
                    video.addProperty(flip, 1 - integer(video, flip));
                    reply.add(flip, video.get(flip));
                    return reply;
                case "SetPtz":
                    return reply;
                default:
                    reply.addProperty("result", -1);
                    return reply;
            }
        }

        /** The size of the SD file with that path; 0 when there is none. */
        synchronized int fileSize(String path) {
            for (JsonElement file : settings.getAsJsonArray("files")) {
                if (string(file.getAsJsonObject(), "path").equals(path)) {
                    return integer(file.getAsJsonObject(), "size");
                }
            }
            return 0;
        }

        private static String group(String cmd) {
            if (cmd.endsWith("AlarmInfo")) {
                return "alarm";
            }
            if (cmd.endsWith("DevVideoInfo")) {
                return "video";
            }
            if (cmd.endsWith("DevTfParam")) {
                return "tf";
            }
            return "led";
        }

        /** One page (from 1) of count files; a count of 0 or less means all. */
        private JsonObject fileList(JsonObject reply, int page, int count) {
            JsonArray files = settings.getAsJsonArray("files");
            int from = count > 0 ? Math.max(0, page - 1) * count : 0;
            int to = count > 0 ? Math.min(files.size(), from + count) : files.size();
            JsonArray value = new JsonArray();
            for (int i = from; i < to; i++) {
                value.add(files.get(i).deepCopy());
            }
            reply.addProperty("allCount", files.size());
            reply.addProperty("count", value.size());
            reply.addProperty("page", page);
            reply.add("value", value);
            return reply;
        }

        private void deleteFiles(JsonArray value) {
            JsonArray files = settings.getAsJsonArray("files");
            JsonObject tf = settings.getAsJsonObject("tf");
            if (value == null) {
                return;
            }
            for (JsonElement gone : value) {
                String name = string(gone.getAsJsonObject(), "name");
                for (int i = files.size() - 1; i >= 0; i--) {
                    JsonObject file = files.get(i).getAsJsonObject();
                    if (string(file, "name").equals(name)) {
                        files.remove(i);
                        int freedMb = integer(file, "size") / (1024 * 1024);
                        tf.addProperty("freeSpace", integer(tf, "freeSpace") + freedMb);
                    }
                }
            }
        }

        private static JsonObject defaultSettings() {
            JsonObject settings = new JsonObject();
            settings.add("dev", object("ver", "V2.1.0-standin", "lightstatus", "0", "ledstatus", "1",
                    "wifissid", "Home-WiFi", "wifisig", "85", "connectNum", 1, "state", 0));
            settings.add("video", object("brightness", 32, "contrast", 32, "hue", 32, "saturation", 32,
                    "rate", 15, "stream", 1, "state", 0));
            settings.add("alarm", object("time", 0, "audio", 1, "osd", 1, "putalarm", 1, "sensitivity", 1,
                    "starttime", "0:00", "endtime", "23:59", "goptime", 60));
            // tf state: 0 no card, 1 card ready, 2 card error; spaces in MB; videoCycle in seconds
            settings.add("tf", object("state", 1, "totalSpace", 30436, "freeSpace", 30418, "videoRes", 0,
                    "audio", 1, "openRes", 1, "alarmRes", 1, "loopRes", 1, "videoCycle", 300));
            // led control: 0 manual, 1 timer
            settings.add("led", object("control", 0, "starttime", "18:00", "endtime", "23:59"));
            JsonArray files = new JsonArray();
            files.add(file("20250601_080000.mp4", 6 * 1024 * 1024, 1748764800));
            files.add(file("20250601_081000.mp4", 6 * 1024 * 1024, 1748765400));
            files.add(file("20250601_082000.mp4", 6 * 1024 * 1024, 1748766000));
            settings.add("files", files);
            return settings;
        }

        private static JsonObject file(String name, int size, int time) {
            return object("name", name, "path", "/mnt/sd/record/" + name, "size", size, "time", time, "pos", 0);
        }

        private static JsonObject wifi(String ssid, String sig) {
            return object("ssid", ssid, "sig", sig);
        }
    }

    private static JsonObject reply(String cmd, int result) {
        return object("cmd", cmd, "result", result, "state", 0);
    }

    private static JsonObject merge(JsonObject into, JsonObject from) {
        for (String key : from.keySet()) {
            into.add(key, from.get(key).deepCopy());
        }
        return into;
    }

    private static JsonObject object(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Number) {
                object.addProperty((String) keysAndValues[i], (Number) value);
            } else {
                object.addProperty((String) keysAndValues[i], String.valueOf(value));
            }
        }
        return object;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static int integer(JsonObject object, String key) {
        JsonElement value = object.get(key);
        try {
            return value == null || value.isJsonNull() ? 0 : value.getAsInt();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** One line read byte by byte, so no frame bytes after it are consumed; null at end of stream. */
    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (line.length() < 256) {
                line.append((char) c);
            }
        }
        return c == -1 && line.length() == 0 ? null : line.toString().trim();
    }

    /**
     * Serves the cameras given as {@code DID:password} arguments until the process is stopped.
     * Ports: system properties {@code ppcs.port} (default 32100) and {@code ppcs.lan.port}
     * (default 32108).
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> passwords = new LinkedHashMap<String, String>();
        for (String arg : args) {
            int colon = arg.indexOf(':');
            if (colon <= 0) {
                System.err.println("usage: CameraStandIn DID:password [DID:password ...]");
                System.exit(2);
            }
            passwords.put(arg.substring(0, colon), arg.substring(colon + 1));
        }
        if (passwords.isEmpty()) {
            System.err.println("usage: CameraStandIn DID:password [DID:password ...]");
            System.exit(2);
        }
        CameraStandIn standIn = start(Integer.getInteger("ppcs.port", DEFAULT_PORT),
                Integer.getInteger("ppcs.lan.port", DEFAULT_LAN_PORT), passwords);
        System.out.println("Camera stand-in on 127.0.0.1:" + standIn.getPort() + " (LAN search UDP "
                + standIn.getLanPort() + "): " + passwords.keySet());
        Thread.currentThread().join();
    }
}
