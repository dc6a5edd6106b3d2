// Stand-in for the push server: the HTTP command endpoint PushCommandSender posts to and the DPS side the DPS_API library talks to, both on loopback.
package com.view.ppcs.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <ul>
 * <li>Commands (HTTP on 127.0.0.1:httpPort, POST /push): the JSON object PushCommandSender builds
 *     (ACT Subscribe / UnSubscribe / EnablePush, Token, AG "DPS" or "FCM", DID, CH, SubKey, APPName,
 *     UTCT). Every post is recorded; Subscribe and UnSubscribe keep the DIDs each (AG, Token) is
 *     subscribed to. The answer is {@code {"RET":0}}, or once after {@link #answerTimeOnce}
 *     {@code {"RET":-103,"UTCT":<server time>}} (a rejected timestamp).</li>
 * <li>DPS (TCP on 127.0.0.1:dpsPort), one request line per connection: {@code HELLO} is answered
 *     {@code OK}; {@code TOKEN} is answered {@code TOKEN <32 hex digits>}, a new token, or
 *     {@code ERR} once after {@link #refuseTokenOnce};
 *     {@code RECV <token>} gets {@code ALIVE} every 20 s until a notification for the token is due,
 *     then {@code NOTIFY <length>} and that many bytes, and the connection is closed.</li>
 * <li>A notification is the JSON {@code {"custom_content":"<Base64 of [\"DID\",\"data\"]>"}}, as
 *     DPS_Service and PushNotifier read it. {@link #raiseAlarm} queues one for every DPS token
 *     subscribed to the DID.</li>
 * </ul>
 */
public class PushServerStandIn {
    public static final int DEFAULT_HTTP_PORT = 32180;
    public static final int DEFAULT_DPS_PORT = 32190;

    private static final int POLL_MS = 200;
    private static final long ALIVE_MS = 20000;

    private final List<JsonObject> posts = new CopyOnWriteArrayList<JsonObject>();
    private final Map<String, Set<String>> subscriptions = new HashMap<String, Set<String>>();
    private final Map<String, ConcurrentLinkedQueue<byte[]>> notifications =
            new ConcurrentHashMap<String, ConcurrentLinkedQueue<byte[]>>();
    private final Set<String> receiving = ConcurrentHashMap.newKeySet();
    private volatile boolean refuseToken;
    private final List<String> issuedTokens = new CopyOnWriteArrayList<String>();
    private final List<Socket> connections = new CopyOnWriteArrayList<Socket>();
    private final HttpServer http;
    private final ServerSocket dps;
    private volatile String timeToAnswer;
    private volatile boolean running = true;

    private PushServerStandIn(int httpPort, int dpsPort) throws IOException {
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/push", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answerCommand(exchange);
            }
        });
        dps = new ServerSocket();
        dps.setReuseAddress(true);
        try {
            dps.bind(new InetSocketAddress(loopback, dpsPort));
        } catch (IOException e) {
            http.stop(0);
            throw e;
        }
    }

    /** Starts both sides on 127.0.0.1; port 0 picks a free port. */
    public static PushServerStandIn start(int httpPort, int dpsPort) throws IOException {
        final PushServerStandIn standIn = new PushServerStandIn(httpPort, dpsPort);
        standIn.http.start();
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                standIn.accept();
            }
        }, "push-standin-dps-accept");
        accept.setDaemon(true);
        accept.start();
        return standIn;
    }

    public void stop() {
        running = false;
        http.stop(0);
        closeQuietly(dps);
        for (Socket socket : connections) {
            closeQuietly(socket);
        }
    }

    /** The command posts so far, in order. */
    public List<JsonObject> getPosts() {
        return new ArrayList<JsonObject>(posts);
    }

    /** The DPS tokens handed out so far. */
    public List<String> getIssuedTokens() {
        return new ArrayList<String>(issuedTokens);
    }

    /** The next post is answered RET -103 with this server time (UTCT, e.g. "0x5F5E1000"). */
    public void answerTimeOnce(String utct) {
        timeToAnswer = utct;
    }

    /** The next TOKEN request is refused. */
    public void refuseTokenOnce() {
        refuseToken = true;
    }

    /** Whether an app waits on a RECV connection for the token. */
    public boolean isReceiving(String token) {
        return receiving.contains(token);
    }

    /** The camera reports an alarm: a notification goes to every DPS token subscribed to the DID. */
    public void raiseAlarm(String did, String data) {
        JsonArray fields = new JsonArray();
        fields.add(did);
        fields.add(data);
        JsonObject notification = new JsonObject();
        notification.addProperty("custom_content",
                Base64.getEncoder().encodeToString(fields.toString().getBytes(StandardCharsets.UTF_8)));
        byte[] bytes = notification.toString().getBytes(StandardCharsets.UTF_8);
        synchronized (subscriptions) {
            for (Map.Entry<String, Set<String>> entry : subscriptions.entrySet()) {
                if (entry.getKey().startsWith("DPS ") && entry.getValue().contains(did)) {
                    queue(entry.getKey().substring("DPS ".length())).add(bytes);
                }
            }
        }
    }

    private ConcurrentLinkedQueue<byte[]> queue(String token) {
        notifications.putIfAbsent(token, new ConcurrentLinkedQueue<byte[]>());
        return notifications.get(token);
    }

    private void answerCommand(HttpExchange exchange) throws IOException {
        JsonObject reply = new JsonObject();
        try {
            JsonObject post = JsonParser.parseString(new String(readAll(exchange.getRequestBody()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            String utct = timeToAnswer;
            timeToAnswer = null;
            if (utct != null) {
                reply.addProperty("RET", -103);
                reply.addProperty("UTCT", utct);
            } else {
                keepSubscription(post);
                reply.addProperty("RET", 0);
            }
            // recorded once it took effect, so a test that saw a Subscribe can raise an alarm
            posts.add(post);
        } catch (RuntimeException e) {
            reply.addProperty("RET", -1);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private void keepSubscription(JsonObject post) {
        String action = post.has("ACT") ? post.get("ACT").getAsString() : "";
        if (!post.has("DID") || !post.has("Token") || !post.has("AG")) {
            return;
        }
        String key = post.get("AG").getAsString() + " " + post.get("Token").getAsString();
        String did = post.get("DID").getAsString();
        synchronized (subscriptions) {
            if (!subscriptions.containsKey(key)) {
                subscriptions.put(key, new HashSet<String>());
            }
            if (action.equals("Subscribe")) {
                subscriptions.get(key).add(did);
            } else if (action.equals("UnSubscribe")) {
                subscriptions.get(key).remove(did);
            }
        }
    }

    private void accept() {
        while (running) {
            try {
                final Socket socket = dps.accept();
                connections.add(socket);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            serveDps(socket);
                        } catch (IOException e) {
                            // the app closed the connection, or stop()
                        } finally {
                            connections.remove(socket);
                            closeQuietly(socket);
                        }
                    }
                }, "push-standin-dps");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed by stop(), or a failed accept
            }
        }
    }

    private void serveDps(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        String request = CameraStandIn.readLine(in);
        if ("HELLO".equals(request)) {
            out.write("OK\n".getBytes(StandardCharsets.US_ASCII));
        } else if ("TOKEN".equals(request) && refuseToken) {
            refuseToken = false;
            out.write("ERR\n".getBytes(StandardCharsets.US_ASCII));
        } else if ("TOKEN".equals(request)) {
            String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            issuedTokens.add(token);
            out.write(("TOKEN " + token + "\n").getBytes(StandardCharsets.US_ASCII));
        } else if (request != null && request.startsWith("RECV ")) {
            String token = request.substring("RECV ".length()).trim();
            receiving.add(token);
            try {
                waitForNotification(socket, in, out, token);
            } finally {
                receiving.remove(token);
            }
        }
        out.flush();
    }

    /** Polls the token's queue until a notification is due or the app closes the connection. */
    private void waitForNotification(Socket socket, InputStream in, OutputStream out, String token)
            throws IOException {
        socket.setSoTimeout(POLL_MS);
        long lastAlive = System.currentTimeMillis();
        while (running) {
            try {
                if (in.read() < 0) {
                    return;
                }
            } catch (SocketTimeoutException e) {
                // still connected
            }
            byte[] notification = queue(token).poll();
            if (notification != null) {
                out.write(("NOTIFY " + notification.length + "\n").getBytes(StandardCharsets.US_ASCII));
                out.write(notification);
                return;
            }
            if (System.currentTimeMillis() - lastAlive >= ALIVE_MS) {
                out.write("ALIVE\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                lastAlive = System.currentTimeMillis();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing left to do
        }
    }
}
