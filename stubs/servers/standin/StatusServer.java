/*
 * STAND-IN for the alarm system's status push server (Socket.IO), which can't be had here. Built on
 * netty-socketio. A client connects with "token=<session token>" in its query and sends its
 * "client-options" ({"systems": [...], "version": 0|1|2, "user": N}); the server answers that with
 * "user-access-control", the systems the token may watch. Each state change the API server makes
 * is sent to every client watching that system, as "<channel>:<systemId>" and as "<channel>" with
 * the system id in the data; user channels ("user-system:<user>") go as they are.
 */
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reserves a free port, then serves Socket.IO on loopback and admits only connections whose token
 * equals the seed token. Each client's "client-options" list is cut to the seeded system ids, or
 * replaced by all of them when nothing is left, and kept on the client for publish to read. The
 * constructor registers this server with the API server, and publish sends every "user-system:"
 * channel to all clients whatever systems they watch.
 */
public class StatusServer {

    private static final Gson GSON = new Gson();

    private final SocketIOServer server;
    private final int port;
    private final AlarmApiServer api;

    public StatusServer(AlarmApiServer api) throws IOException {
        this.api = api;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setAuthorizationListener(data -> api.seed.token.equals(data.getSingleUrlParam("token")));
        server = new SocketIOServer(config);
        server.addEventListener("client-options", String.class, (client, json, ack) -> {
            @SuppressWarnings("unchecked")
            Map<String, Object> options = GSON.fromJson(json, Map.class);
            List<Integer> systems = new ArrayList<>();
            if (options != null && options.get("systems") instanceof List) {
                for (Object id : (List<?>) options.get("systems")) {
                    systems.add(((Number) id).intValue());
                }
            }
            systems.retainAll(allSystems());
            client.set("systems", systems.isEmpty() ? allSystems() : systems);
            Map<String, Object> access = new LinkedHashMap<>();
            access.put("user", api.seed.user);
            access.put("systems", client.get("systems"));
            client.sendEvent("user-access-control", access);
        });
        server.start();
        api.statusServer = this;
    }

    /** The host part the app's status server setting takes; the port comes with the page's config. */
    public String host() {
        return "http://127.0.0.1";
    }

    public int port() {
        return port;
    }

    public int connectedClients() {
        return server.getAllClients().size();
    }

    public void stop() {
        server.stop();
    }

    private List<Integer> allSystems() {
        List<Integer> ids = new ArrayList<>();
        for (AlarmApiServer.AlarmSystem system : api.seed.systems) {
            ids.add(system.id);
        }
        return ids;
    }

    void publish(String channel, int systemId, Map<String, Object> data) {
        Map<String, Object> withSystem = new LinkedHashMap<>(data);
        withSystem.put("system_id", systemId);
        for (SocketIOClient client : server.getAllClients()) {
            List<Integer> systems = client.get("systems");
            if (channel.startsWith("user-system:")) {
                client.sendEvent(channel, withSystem);
            } else if (systems == null || systems.contains(systemId)) {
                client.sendEvent(channel + ":" + systemId, data);
                client.sendEvent(channel, withSystem);
            }
        }
    }
}
