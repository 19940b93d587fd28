// Stand-in for Twitch's servers (not reachable here), started by a README command. It answers the
// token check (id.twitch.tv), the Helix users lookup and EventSub subscription calls
// (api.twitch.tv) over HTTPS on 127.0.0.1:443, and runs the EventSub WebSocket
// (eventsub.wss.twitch.tv) on 127.0.0.2:443, with a self-signed certificate made at start.
// Its console sends a follow or a subscription for a channel to the connected sockets.
package twitchstandin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public final class TwitchStandIn {
    private static final String PASSWORD = "changeit";
    private static final String[] HOSTS = {"id.twitch.tv", "api.twitch.tv", "eventsub.wss.twitch.tv"};

    /** The session id of each connected socket. */
    private final Map<WebSocket, String> sessions = new ConcurrentHashMap<>();
    /** The subscriptions created for each session. */
    private final Map<String, List<JsonObject>> subscriptions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args.length > 0 ? args[0] : "run/twitch-standin");
        TwitchStandIn standIn = new TwitchStandIn();
        standIn.start(folder);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println("Twitch stand-in ready. Lines: follow <channel> <user> | sub <channel> <user> <1000|2000|3000|Prime> | quit");
        for (String line; (line = console.readLine()) != null && !line.strip().equals("quit"); ) {
            String[] words = line.strip().split("\\s+");
            if (words.length == 3 && words[0].equals("follow")) {
                System.out.println("sent channel.follow to " + standIn.sendFollow(words[1], words[2]) + " socket(s)");
            } else if (words.length == 4 && words[0].equals("sub")) {
                System.out.println("sent channel.subscribe to " + standIn.sendSubscription(words[1], words[2], words[3]) + " socket(s)");
            } else if (!line.isBlank()) {
                System.out.println("Unknown line: " + line);
            }
        }
        System.exit(0);
    }

    /** Makes the certificate if needed, then starts both servers; the game trusts truststore.p12 in the folder. */
    public void start(Path folder) throws Exception {
        SSLContext ssl = sslContext(folder);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/oauth2/validate", handler(this::validate));
        https.createContext("/helix/users", handler(this::users));
        https.createContext("/helix/eventsub/subscriptions", handler(this::createSubscription));
        https.start();

        WebSocketServer eventSub = new WebSocketServer(new InetSocketAddress("127.0.0.2", 443)) {
            @Override
            public void onOpen(WebSocket socket, ClientHandshake handshake) {
                String session = UUID.randomUUID().toString();
                sessions.put(socket, session);
                JsonObject payload = new JsonObject();
                JsonObject info = new JsonObject();
                info.addProperty("id", session);
                info.addProperty("status", "connected");
                info.addProperty("connected_at", Instant.now().toString());
                // The timeout is always 30 seconds; Twitch lets the client choose it in the query
                // of the connection URL.
                info.addProperty("keepalive_timeout_seconds", 30);
                payload.add("session", info);
                // No deadline follows the welcome; Twitch closes a connection that makes no
                // subscription within 10 seconds of it.
                socket.send(message("session_welcome", null, payload).toString());
            }

            @Override
            public void onClose(WebSocket socket, int code, String reason, boolean remote) {
                String session = sessions.remove(socket);
                if (session != null) subscriptions.remove(session);
            }

            // Messages from the client are ignored here; Twitch closes a connection on which the
            // client sends anything.
            @Override
            public void onMessage(WebSocket socket, String message) {}

            @Override
            public void onError(WebSocket socket, Exception e) {
                System.err.println("EventSub socket error: " + e);
            }

            @Override
            public void onStart() {}
        };
        eventSub.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        eventSub.setReuseAddr(true);
        eventSub.start();

        // Keepalives go every 10 seconds even between notifications; Twitch sends one only when
        // nothing else was sent within the timeout.
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "keepalive");
            thread.setDaemon(true);
            return thread;
        }).scheduleAtFixedRate(() -> sessions.keySet().forEach(socket ->
                socket.send(message("session_keepalive", null, new JsonObject()).toString())), 10, 10, TimeUnit.SECONDS);
    }

    private static SSLContext sslContext(Path folder) throws Exception {
        Path keyStore = folder.resolve("keystore.p12");
        Path trustStore = folder.resolve("truststore.p12");
        if (!Files.exists(trustStore)) {
            Files.createDirectories(folder);
            Files.deleteIfExists(keyStore);
            Path cert = folder.resolve("twitch-standin.cer");
            keytool("-genkeypair", "-alias", "twitch", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=twitch stand-in", "-ext", "SAN=dns:" + String.join(",dns:", HOSTS),
                    "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            keytool("-exportcert", "-alias", "twitch", "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "twitch", "-file", cert.toString(),
                    "-keystore", trustStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore.toFile())) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(args));
        command.addFirst(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    /** The same login always gets the same user id. */
    static String userId(String login) {
        return Integer.toUnsignedString(login.toLowerCase().hashCode() & 0x7FFFFFFF);
    }

    private interface Answer {
        /** Fills the response body and returns the status; null body means none. */
        int answer(HttpExchange exchange, String token, JsonObject body) throws IOException;
    }

    private static HttpHandler handler(Answer answer) {
        return exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization == null ? "" : authorization.replaceFirst("^(Bearer|OAuth) ", "").strip();
            JsonObject response = new JsonObject();
            int status;
            if (token.isEmpty()) {
                status = 401;
                response.addProperty("status", 401);
                response.addProperty("message", "invalid access token");
            } else {
                status = answer.answer(exchange, token, response);
            }
            byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        };
    }

    /** The token check: any token is valid and belongs to a user named after it. */
    private int validate(HttpExchange exchange, String token, JsonObject response) {
        // Client id and scopes are fixed, so every token seems to hold both scopes, whatever it
        // was made with; Twitch answers 401 for unknown, expired or revoked tokens.
        String login = "user" + userId(token);
        response.addProperty("client_id", "standin");
        response.addProperty("login", login);
        response.addProperty("user_id", userId(login));
        response.addProperty("expires_in", 3600);
        JsonArray scopes = new JsonArray();
        scopes.add("moderator:read:followers");
        scopes.add("channel:read:subscriptions");
        response.add("scopes", scopes);
        return 200;
    }

    /** Helix users: a user made from each login asked for. */
    private int users(HttpExchange exchange, String token, JsonObject response) {
        JsonArray data = new JsonArray();
        String query = exchange.getRequestURI().getRawQuery();
        // Every login asked for gets a made-up user, and no login gives an empty list; Twitch
        // leaves out unknown logins and, with no query, returns the token's own user.
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (!pair.startsWith("login=")) continue;
            String login = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8).toLowerCase();
            JsonObject user = new JsonObject();
            user.addProperty("id", userId(login));
            user.addProperty("login", login);
            user.addProperty("display_name", login);
            user.addProperty("type", "");
            user.addProperty("broadcaster_type", "");
            user.addProperty("created_at", "2020-01-01T00:00:00Z");
            data.add(user);
        }
        response.add("data", data);
        return 200;
    }

    /** EventSub: records the subscription for the WebSocket session named in its transport. */
    private int createSubscription(HttpExchange exchange, String token, JsonObject response) throws IOException {
        JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String session = request.getAsJsonObject("transport").get("session_id").getAsString();
        // Only the session is checked: type, version, condition and scopes are not, and a repeat
        // of an existing subscription is stored again where Twitch answers 409, so send then
        // delivers the event once per copy.
        if (!sessions.containsValue(session)) {
            response.addProperty("status", 400);
            response.addProperty("message", "websocket transport session does not exist or has already disconnected");
            return 400;
        }
        JsonObject subscription = request.deepCopy();
        subscription.addProperty("id", UUID.randomUUID().toString());
        subscription.addProperty("status", "enabled");
        subscription.addProperty("cost", 0);
        subscription.addProperty("created_at", Instant.now().toString());
        subscriptions.computeIfAbsent(session, s -> new CopyOnWriteArrayList<>()).add(subscription);
        JsonArray data = new JsonArray();
        data.add(subscription);
        response.add("data", data);
        response.addProperty("total", 1);
        response.addProperty("total_cost", 0);
        response.addProperty("max_total_cost", 10000);
        System.out.println("subscribed " + subscription.get("type").getAsString() + " for broadcaster " + subscription.getAsJsonObject("condition").get("broadcaster_user_id").getAsString());
        return 202;
    }

    private static JsonObject message(String type, JsonObject subscription, JsonObject payload) {
        JsonObject metadata = new JsonObject();
        metadata.addProperty("message_id", UUID.randomUUID().toString());
        metadata.addProperty("message_type", type);
        metadata.addProperty("message_timestamp", Instant.now().toString());
        if (subscription != null) {
            metadata.addProperty("subscription_type", subscription.get("type").getAsString());
            metadata.addProperty("subscription_version", subscription.get("version").getAsString());
        }
        JsonObject message = new JsonObject();
        message.add("metadata", metadata);
        message.add("payload", payload);
        return message;
    }

    private static JsonObject event(String channel, String user) {
        JsonObject event = new JsonObject();
        event.addProperty("user_id", userId(user));
        event.addProperty("user_login", user.toLowerCase());
        event.addProperty("user_name", user);
        event.addProperty("broadcaster_user_id", userId(channel));
        event.addProperty("broadcaster_user_login", channel.toLowerCase());
        event.addProperty("broadcaster_user_name", channel);
        return event;
    }

    /** A follow of the channel by the user; returns how many sockets got it. */
    public int sendFollow(String channel, String user) {
        JsonObject event = event(channel, user);
        event.addProperty("followed_at", Instant.now().toString());
        return send(channel, "channel.follow", event);
    }

    /** A subscription of tier 1000, 2000, 3000 or Prime; returns how many sockets got it. */
    public int sendSubscription(String channel, String user, String tier) {
        JsonObject event = event(channel, user);
        event.addProperty("tier", tier);
        event.addProperty("is_gift", false);
        return send(channel, "channel.subscribe", event);
    }

    /** Sends the event to every socket subscribed to that type for the channel; returns how many. */
    private int send(String channel, String type, JsonObject event) {
        int sent = 0;
        for (Map.Entry<WebSocket, String> socket : sessions.entrySet()) {
            for (JsonObject subscription : subscriptions.getOrDefault(socket.getValue(), List.of())) {
                if (subscription.get("type").getAsString().equals(type)
                        && subscription.getAsJsonObject("condition").get("broadcaster_user_id").getAsString().equals(userId(channel))) {
                    JsonObject payload = new JsonObject();
                    payload.add("subscription", subscription);
                    payload.add("event", event);
                    socket.getKey().send(message("notification", subscription, payload).toString());
                    sent++;
                }
            }
        }
        return sent;
    }
}
