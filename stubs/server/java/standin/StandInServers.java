// Stand-in for the customer-service servers (account, trail, IM over HTTP and MQTT), for local runs
// and tests: it keeps its state in memory and reads its addresses from lorrolor-server.properties.
package standin;

import cn.lorrolor.network.message.protocal.NetWorkMessageProbuf.DocumentMessage;
import cn.lorrolor.network.message.protocal.NetWorkMessageProbuf.NetworkMessage;
import cn.lorrolor.network.message.protocal.NetWorkMessageProbuf.ResultMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs an embedded Moquette broker and JDK HttpServers at the addresses in the settings, sharing
 * one HttpServer among services on the same host and port, each mounted at its URL path. HTTP
 * requests go through handle and route to the account, trail and IM handlers, and MQTT publishes
 * reach onMqttMessage through Interceptor. Both paths share the site|id maps under the instance
 * lock: a stored document's version is its 1-based position in its target's list, and deliver
 * pushes it to the target's MQTT sessions. A failing start calls stop, which may run again. Tests
 * read and steer the public fields.
 */
public class StandInServers {
    public final List<JSONObject> ntidRequests = Collections.synchronizedList(new ArrayList<>());
    public final List<String> sourceRequests = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, JSONArray> sources = new ConcurrentHashMap<>();
    public volatile long tokenValidityMillis = 3600000;
    public volatile long pullIntervalMillis = 1000;

    private final Properties settings;
    private final Map<String, String> ntids = new HashMap<>();                 // site|loginid -> ntid
    private final Map<String, List<Doc>> docs = new HashMap<>();               // site|target -> documents
    private final Map<String, Set<String>> liveSessions = new HashMap<>();     // site|user -> session ids
    private final Map<String, Set<String>> mqttSessions = new HashMap<>();     // site|user -> MQTT session ids
    private final Object lifecycle = new Object();
    private final List<HttpServer> httpServers = new ArrayList<>();
    private volatile Server broker;

    private record Doc(String messageid, int type, String targetid, String fromid, String content, long version) {
    }

    public StandInServers(Properties settings) {
        this.settings = settings;
    }

    public static Properties loadSettings(String path) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            p.load(in);
        }
        return p;
    }

    public static void main(String[] args) throws Exception {
        StandInServers s = new StandInServers(loadSettings(args.length > 0 ? args[0]
                : "src/main/assets/lorrolor-server.properties"));
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("stand-in servers: account " + s.url("httpServer_acount") + ", trail "
                + s.url("trail_server") + ", im " + s.url("im_http_server") + ", mqtt " + s.url("im_mqtt_server"));
        Thread.currentThread().join();
    }

    private String url(String key) {
        String v = settings.getProperty(key);
        if (v == null || v.trim().isEmpty()) {
            throw new IllegalArgumentException("missing setting " + key);
        }
        return v.trim();
    }

    // ---- lifecycle ----

    public void start() throws IOException {
        synchronized (lifecycle) {
            if (broker != null) {
                return;
            }
            try {
                URI m = URI.create(url("im_mqtt_server"));
                Properties config = new Properties();
                config.setProperty("host", m.getHost());
                config.setProperty("port", String.valueOf(m.getPort() < 0 ? 1883 : m.getPort()));
                config.setProperty("allow_anonymous", "true");
                config.setProperty("persistence_enabled", "false");
                config.setProperty("telemetry_enabled", "false");
                config.setProperty("netty.mqtt.message_size", String.valueOf(1 << 20));
                broker = new Server(); // set first, so that stop() also cleans up a broker that failed to start
                broker.startServer(new MemoryConfig(config), Collections.singletonList(new Interceptor()));
                Map<String, HttpServer> byAddress = new HashMap<>();
                for (String key : new String[] {"httpServer_acount", "trail_server", "im_http_server"}) {
                    URI u = URI.create(url(key));
                    InetSocketAddress address = new InetSocketAddress(u.getHost(), u.getPort() < 0 ? 80 : u.getPort());
                    String path = u.getPath() == null ? "" : u.getPath().replaceAll("/+$", "");
                    HttpServer server = byAddress.get(address.toString());
                    if (server == null) {
                        server = HttpServer.create(address, 0);
                        server.start(); // started at once: stop() frees the port of a started server only
                        httpServers.add(server);
                        byAddress.put(address.toString(), server);
                    }
                    server.createContext(path.isEmpty() ? "/" : path, ex -> handle(ex, path, key));
                }
            } catch (IOException | RuntimeException e) {
                stop();
                throw e;
            }
        }
    }

    public void stop() {
        synchronized (lifecycle) {
            for (HttpServer server : httpServers) {
                server.stop(0);
            }
            httpServers.clear();
            Server b = broker;
            broker = null;
            if (b != null) {
                try {
                    b.stopServer();
                } catch (RuntimeException e) {
                    System.out.println("stand-in mqtt: stop: " + e);
                }
            }
        }
    }

    public Set<String> connectedMqttClients() {
        Server b = broker;
        try {
            return b == null ? Set.of() : b.listConnectedClients().stream().map(c -> c.getClientID()).collect(Collectors.toSet());
        } catch (RuntimeException notStarted) {
            return Set.of();
        }
    }

    // ---- state ----

    private static String key(String siteid, String id) {
        return siteid + "|" + id;
    }

    public synchronized boolean hasLiveSession(String siteid, String userId) {
        Set<String> s = liveSessions.get(key(siteid, userId));
        return s != null && !s.isEmpty();
    }

    public synchronized List<String> documents(String siteid, String targetId) {
        List<Doc> list = docs.getOrDefault(key(siteid, targetId), List.of());
        return list.stream().map(Doc::content).collect(Collectors.toList());
    }

    private synchronized void openSession(String siteid, String userId, String sessionId, boolean mqtt) {
        liveSessions.computeIfAbsent(key(siteid, userId), k -> new LinkedHashSet<>()).add(sessionId);
        if (mqtt) {
            mqttSessions.computeIfAbsent(key(siteid, userId), k -> new LinkedHashSet<>()).add(sessionId);
        }
    }

    private synchronized void closeSession(String siteid, String userId, String sessionId) {
        for (Map<String, Set<String>> map : List.of(liveSessions, mqttSessions)) {
            Set<String> s = map.get(key(siteid, userId));
            if (s != null) {
                s.remove(sessionId);
            }
        }
    }

    private synchronized String handshakeContent(String siteid, String userId) {
        long max = docs.getOrDefault(key(siteid, userId), List.of()).size();
        return obj("nextCheckInterval", pullIntervalMillis, "versionid", max).toString();
    }

    /** A JSONObject from name, value pairs (Android's org.json throws a checked exception on put). */
    private static JSONObject obj(Object... pairs) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                o.put((String) pairs[i], pairs[i + 1]);
            }
            return o;
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Stores a document for its target and pushes it to the target's live MQTT sessions. */
    private void deliver(String siteid, String messageid, int type, String targetid, String fromid, String content) {
        Doc doc;
        List<String> sessions;
        synchronized (this) {
            List<Doc> list = docs.computeIfAbsent(key(siteid, targetid), k -> new ArrayList<>());
            doc = new Doc(messageid.isEmpty() ? UUID.randomUUID().toString() : messageid, type, targetid, fromid,
                    content, list.size() + 1);
            list.add(doc);
            sessions = new ArrayList<>(mqttSessions.getOrDefault(key(siteid, targetid), Set.of()));
        }
        NetworkMessage push = NetworkMessage.newBuilder().setType(6).setMessageid(doc.messageid())
                .setDocumentMessage(DocumentMessage.newBuilder().setType(type).setTargetid(targetid)
                        .setFromid(fromid).setContentString(content).setVersionid(doc.version())).build();
        for (String session : sessions) {
            publish("c/im/" + siteid + "/message/" + targetid + "/" + session, push);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex, String base, String service) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String rest = ex.getRequestURI().getPath().substring(base.length());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = route(service, ex.getRequestMethod(), rest, ex.getRequestURI().getRawQuery(), body);
            if (answer == null) {
                status = 404;
                answer = obj("code", 404);
            }
        } catch (Exception e) {
            status = 400;
            answer = obj("code", 400, "error", String.valueOf(e));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String service, String method, String rest, String query, String body) throws Exception {
        boolean post = method.equals("POST");
        if (service.equals("httpServer_acount") && post && rest.equals("/guest/ntid")) {
            return ntid(new JSONObject(body));
        }
        if (service.equals("httpServer_acount") && method.equals("GET") && rest.equals("/guest/token")) {
            return obj("data", obj("token", UUID.randomUUID().toString(),
                    "expiretime", System.currentTimeMillis() + tokenValidityMillis));
        }
        if (service.equals("trail_server") && method.equals("GET") && rest.equals("/enterprises/configs/source")) {
            String siteid = queryParam(query, "siteid");
            sourceRequests.add(siteid);
            JSONArray data = sources.get(siteid);
            return obj("data", data == null ? new JSONArray() : data);
        }
        String[] parts = rest.split("/");
        if (service.equals("im_http_server") && post && parts.length == 4 && parts[1].equals("app")) {
            String siteid = parts[2];
            JSONObject msg = new JSONObject(body);
            switch (parts[3]) {
                case "handshake": return httpHandshake(siteid, msg);
                case "publish": return httpPublish(siteid, msg);
                case "pullmessage": return pull(siteid, msg);
                default: return null;
            }
        }
        return null;
    }

    private static String queryParam(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private JSONObject ntid(JSONObject req) throws Exception {
        ntidRequests.add(req);
        String siteid = req.optString("siteid"), loginid = req.optString("loginid");
        if (siteid.isEmpty() || loginid.isEmpty()) {
            return obj("success", false);
        }
        String ntid;
        synchronized (this) {
            ntid = ntids.computeIfAbsent(key(siteid, loginid), k -> UUID.randomUUID().toString().replace("-", ""));
        }
        return obj("success", true, "data", obj("ntid", ntid, "username", req.optString("username")));
    }

    private JSONObject httpHandshake(String siteid, JSONObject msg) throws Exception {
        JSONObject hs = msg.optJSONObject("handshakeMessage");
        String userid = hs == null ? "" : hs.optString("userid");
        if (userid.isEmpty()) {
            return obj("code", 400);
        }
        openSession(siteid, userid, hs.optString("sessionid"), false);
        JSONObject result = obj("type", 61, "result", true, "content", handshakeContent(siteid, userid));
        return obj("code", 200, "data", obj("resultMessage", result).toString());
    }

    private JSONObject httpPublish(String siteid, JSONObject msg) throws Exception {
        int type = msg.optInt("type");
        if (type == 6) {
            JSONObject doc = msg.optJSONObject("documentMessage");
            String target = doc == null ? "" : doc.optString("targetid");
            if (target.isEmpty()) {
                return obj("code", 400);
            }
            deliver(siteid, msg.optString("messageid"), doc.optInt("type"), target, doc.optString("fromid"),
                    doc.optString("contentString"));
        }
        return obj("code", 200);
    }

    private JSONObject pull(String siteid, JSONObject msg) throws Exception {
        String userid = msg.optString("userid");
        if (userid.isEmpty()) {
            return obj("code", 400);
        }
        long from = msg.optLong("versionid");
        JSONArray data = new JSONArray();
        long max;
        synchronized (this) {
            List<Doc> list = docs.getOrDefault(key(siteid, userid), List.of());
            for (Doc d : list) {
                if (d.version() > from) {
                    data.put(obj("type", 6, "messageid", d.messageid(), "documentMessage", obj("type", d.type(),
                            "targetid", d.targetid(), "fromid", d.fromid(), "contentString", d.content(),
                            "versionid", d.version())));
                }
            }
            max = list.size();
        }
        String content = obj("maxVersion", max, "nextCheckInterval", pullIntervalMillis).toString();
        data.put(obj("type", 8, "resultMessage", obj("type", 67, "result", true, "content", content)));
        return obj("code", 200, "data", data);
    }

    // ---- MQTT ----

    private final class Interceptor extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "standin-im";
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            System.out.println("stand-in mqtt: " + error);
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            ByteBuf payload = msg.getPayload(); // a retained duplicate per handler: released here
            try {
                byte[] bytes = new byte[payload.readableBytes()];
                payload.getBytes(payload.readerIndex(), bytes);
                onMqttMessage(msg.getTopicName(), NetworkMessage.parseFrom(bytes));
            } catch (Exception e) {
                System.out.println("stand-in mqtt: bad message on " + msg.getTopicName() + ": " + e);
            } finally {
                payload.release();
            }
        }
    }

    private void onMqttMessage(String topic, NetworkMessage m) {
        String[] t = topic.split("/");
        if (t.length != 6 || !t[0].equals("s") || !t[1].equals("im")
                || !(t[3].equals("route") || t[3].equals("message"))) {
            return;
        }
        String siteid = t[2], user = t[4], session = t[5];
        String reply = "c/im/" + siteid + "/message/" + user + "/" + session;
        if (m.getType() == 0) {
            openSession(siteid, user, session, true);
            publish(reply, result(m, 61, handshakeContent(siteid, user)));
        } else if (t[3].equals("message") && m.getType() == 1) {
            publish(reply, result(m, 63, ""));
        } else if (t[3].equals("message") && m.getType() == 2) {
            closeSession(siteid, user, session);
            publish(reply, result(m, 62, ""));
        } else if (t[3].equals("message") && m.getType() == 6 && !m.getDocumentMessage().getTargetid().isEmpty()) {
            DocumentMessage d = m.getDocumentMessage();
            deliver(siteid, m.getMessageid(), d.getType(), d.getTargetid(),
                    d.getFromid().isEmpty() ? user : d.getFromid(), d.getContentString());
        }
    }

    private static NetworkMessage result(NetworkMessage request, int type, String content) {
        return NetworkMessage.newBuilder().setType(8).setMessageid(request.getMessageid())
                .setResultMessage(ResultMessage.newBuilder().setType(type).setResult(true).setContent(content)).build();
    }

    private void publish(String topic, NetworkMessage m) {
        Server b = broker;
        if (b == null) {
            return;
        }
        try {
            b.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE)
                    .retained(false).payload(Unpooled.wrappedBuffer(m.toByteArray())).build(), "standin-im");
        } catch (IllegalStateException stopped) {
            // the broker went down meanwhile; the client pulls what it missed
        }
    }
}
