package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the push server (the SDK's own backend, which can't be had here): a small HTTP
 * server on a free loopback port, for one app key. It answers the paths the SDK uses and prints
 * each request it handles:
 * POST peer/info, peer/add, peer/disable, push/read, push/reply; GET push/getmedia/key/K/id/ID.
 */
public class PushServer {
    public final String appKey;
    public final String projectId;
    public final File mediaFolder;
    /** Regions that peer/info and peer/add hand out in listenBeaconRegions. */
    public final List<String> beaconRegions = Collections.synchronizedList(new ArrayList<String>());
    /** Each peer's last data, under its token, and whether it is on. */
    public final Map<String, JSONObject> peers = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
    public final Map<String, Boolean> peerEnabled = Collections.synchronizedMap(new LinkedHashMap<String, Boolean>());
    /** Every path handled, and every body that push/read and peer/add got, in order. */
    public final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
    public final List<JSONObject> reads = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> peerAdds = Collections.synchronizedList(new ArrayList<JSONObject>());

    private final HttpServer server;

    public PushServer(String appKey, String projectId, File mediaFolder) throws IOException {
        this.appKey = appKey;
        this.projectId = projectId;
        this.mediaFolder = mediaFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
        paths.add(path);
        try {
            if (exchange.getRequestMethod().equals("GET") && path.startsWith("push/getmedia/")) {
                System.out.println("push server: GET " + path);
                sendMedia(exchange, path.split("/"));
                return;
            }
            JSONObject body = new JSONObject(read(exchange.getRequestBody()));
            System.out.println("push server: POST " + path + " " + body);
            JSONObject reply = new JSONObject().put("res", true);
            switch (path) {
                case "peer/info":
                    if (!appKey.equals(body.optString("key"))) {
                        reply = new JSONObject().put("res", false).put("message", "Unknown app key");
                    } else {
                        reply.put("projectId", projectId).put("listenBeaconRegions", new JSONArray(beaconRegions));
                    }
                    break;
                case "peer/add":
                    peerAdds.add(body);
                    peers.put(body.optString("token"), body);
                    peerEnabled.put(body.optString("token"), true);
                    reply.put("listenBeaconRegions", new JSONArray(beaconRegions));
                    break;
                case "peer/disable":
                    peerEnabled.put(body.optString("token"), false);
                    break;
                case "push/read":
                    reads.add(body);
                    break;
                case "push/reply":
                    break;
                default:
                    send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
                    return;
            }
            send(exchange, 200, "application/json", reply.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", ("Bad JSON: " + e.getMessage()).getBytes("UTF-8"));
        }
    }

    // push/getmedia/key/K/id/ID: the file named ID in the media folder, for this app's key.
    private void sendMedia(HttpExchange exchange, String[] parts) throws IOException {
        File file = parts.length == 6 && mediaFolder != null ? new File(mediaFolder, new File(parts[5]).getName()) : null;
        if (file == null || !appKey.equals(parts[3]) || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
        } else {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
