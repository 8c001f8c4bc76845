/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server on 127.0.0.1
 * that answers the calls the app makes (forgot password, bind check, notification switches,
 * bind, firmware version upload and check) as {"result":..., "message":..., "data":...}, every
 * answer computed from the accounts and bands it keeps in memory.
 *
 * Alone:     java stubs/ServerStub.java [port] [email:userId ...]
 * In tests:  new ServerStub(ServerStub.PORT), addAccount(...), start(), stop().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ServerStub {
    /** The port that src/main/res/raw/server.properties names. */
    public static final int PORT = 18765;

    private final HttpServer server;
    private final Map<String, String> userByEmail = new HashMap<>();
    /** watchId to {userId, watchType} */
    private final Map<String, String[]> bands = new HashMap<>();
    private final Map<String, String> switchesByBand = new HashMap<>();
    private final Map<String, String> firmwareByBand = new HashMap<>();
    private final String newestFirmware = "1.0";
    private int requests = 0;

    public ServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public synchronized void addAccount(String email, String userId) {
        userByEmail.put(email, userId);
    }

    public synchronized void bindBand(String watchId, String userId, String watchType) {
        bands.put(watchId, new String[] {userId, watchType});
    }

    /** The user id that the band is bound to, or null. */
    public synchronized String ownerOf(String watchId) {
        String[] band = bands.get(watchId);
        return band == null ? null : band[0];
    }

    public synchronized String switchesOf(String watchId) {
        return switchesByBand.get(watchId);
    }

    public synchronized String firmwareOf(String watchId) {
        return firmwareByBand.get(watchId);
    }

    public synchronized int requestCount() {
        return requests;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), p);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        String answer = answer(exchange.getRequestURI().getPath(), p);
        byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(String path, Map<String, String> p) {
        requests++;
        String watchId = p.get("watchId");
        switch (path) {
            case "/forgot_passwd":
                return userByEmail.containsKey(p.get("email")) ? reply("0", "") : reply("4000", "");
            case "/bind_check": {
                String owner = ownerOf(watchId);
                return owner != null ? reply("0", emailOf(owner)) : reply("7789", "");
            }
            case "/set_notisw":
                if (!userByEmail.containsValue(p.get("userId"))) {
                    return reply("4004", "");
                }
                switchesByBand.put(watchId, p.get("status"));
                return reply("0", "");
            case "/device_bind": {
                String userId = p.get("userId");
                if (!userByEmail.containsValue(userId)) {
                    return reply("4004", "");
                }
                String owner = ownerOf(watchId);
                if (owner != null && !owner.equals(userId)) {
                    return reply("7782", emailOf(owner));
                }
                for (Map.Entry<String, String[]> band : bands.entrySet()) {
                    if (!band.getKey().equals(watchId) && band.getValue()[0].equals(userId)
                            && band.getValue()[1].equals(p.get("watchType"))) {
                        return reply("7795", "");
                    }
                }
                bindBand(watchId, userId, p.get("watchType"));
                return reply("0", "");
            }
            case "/upload_fw":
                firmwareByBand.put(watchId, p.get("firmwareVersion"));
                return reply("0", "");
            case "/firmware_info":
                return "{\"result\":\"0\",\"message\":\"ok\",\"data\":{\"version\":\"" + newestFirmware + "\"}}";
            default:
                return null;
        }
    }

    private String emailOf(String userId) {
        for (Map.Entry<String, String> account : userByEmail.entrySet()) {
            if (account.getValue().equals(userId)) {
                return account.getKey();
            }
        }
        return "";
    }

    private static String reply(String result, String email) {
        String data = email.isEmpty() ? "{}" : "{\"email\":\"" + email + "\"}";
        return "{\"result\":\"" + result + "\",\"message\":\"" + ("0".equals(result) ? "ok" : "refused")
                + "\",\"data\":" + data + "}";
    }

    private static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int first = 0;
        int port = PORT;
        if (args.length > 0 && args[0].matches("\\d+")) {
            port = Integer.parseInt(args[0]);
            first = 1;
        }
        ServerStub stub = new ServerStub(port);
        for (int i = first; i < args.length; i++) {
            String[] account = args[i].split(":", 2);
            stub.addAccount(account[0], account.length > 1 ? account[1] : String.valueOf(1000 + i));
        }
        stub.start();
        System.out.println("server stand-in on http://127.0.0.1:" + port);
    }
}
