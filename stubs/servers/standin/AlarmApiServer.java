/*
 * STAND-IN for the alarm system's API server and its icon host, which can't be had here. It
 * answers every ApiService and TokenService endpoint over HTTP, and serves the switch icon files,
 * from systems, areas, zones, switches and PGMs held in memory from seed.json. The Bearer token
 * is checked against the seed's. State changes for real (toggles, arming with a PIN, open zones,
 * bypass, react), and each change goes to the status server when one is attached.
 *
 * Area states, as reported in "status" and taken in "new_state": 0 disarmed, 1 armed, 2 stay,
 * 3 sleep.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlarmApiServer {

    public static class Seed {
        public String token;
        public int user;
        public Map<String, String> translations;
        public Map<String, Map<String, String>> icons;
        public List<AlarmSystem> systems;
    }

    public static class AlarmSystem {
        public int id;
        public String name;
        public List<Pgm> pgms;
        public List<Switch> switches;
        public List<Area> areas;
    }

    public static class Pgm {
        public int id;
        public String name;
        public boolean on;
        public boolean enabled;
        public String icon;
    }

    public static class Switch {
        public int id;
        @SerializedName("pgm_id")
        public int pgmId;
        public String name;
    }

    public static class Area {
        public int id;
        public String name;
        public int status;
        public String pin;
        @SerializedName("ask_for_pin")
        public boolean askForPin;
        @SerializedName("no_stay_sleep_buttons")
        public boolean noStaySleepButtons;
        public boolean alarmed;
        @SerializedName("can_react")
        public boolean canReact;
        @SerializedName("is_bound_to_pgm")
        public int boundToPgm;
        @SerializedName("pgm_enabled")
        public int pgmEnabled;
        public List<Zone> zones;
    }

    public static class Zone {
        public int id;
        public String name;
        public boolean open;
        public boolean bypassed;
    }

    private static final Gson GSON = new Gson();

    private final HttpServer http;
    public Seed seed;
    public StatusServer statusServer;
    /** The device tokens update-token took, each as {device_token, device_old_token}. */
    public final List<String[]> tokenUpdates = new ArrayList<>();
    /** What set-id took: device id → its parameters. */
    public final Map<String, List<String>> devices = new HashMap<>();
    /** What sync-shortcuts took: device id → its shortcut ids. */
    public final Map<String, List<String>> shortcuts = new HashMap<>();
    /**
     * When above 0, the next request (to failingPath, when that is set) answers with this HTTP
     * status: a refusal that tells whether the token is known, or no body at all for 204.
     */
    public int failNextWith = 0;
    public String failingPath = null;
    /** While set, every request is dropped without an answer, as by a server out of reach. */
    public boolean unreachable = false;
    /** When set, update-token refuses every token. */
    public boolean refuseTokens = false;

    public AlarmApiServer() throws IOException {
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Back to the state in seed.json. */
    public synchronized void reset() {
        seed = GSON.fromJson(new InputStreamReader(AlarmApiServer.class.getResourceAsStream("seed.json"),
                StandardCharsets.UTF_8), Seed.class);
        tokenUpdates.clear();
        devices.clear();
        shortcuts.clear();
        failNextWith = 0;
        failingPath = null;
        unreachable = false;
        refuseTokens = false;
    }

    /** The base URL the app's API client takes, ending in a slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized Area area(int id) {
        for (AlarmSystem system : seed.systems) {
            for (Area area : system.areas) {
                if (area.id == id) {
                    return area;
                }
            }
        }
        return null;
    }

    public synchronized Pgm pgm(int id) {
        for (AlarmSystem system : seed.systems) {
            for (Pgm pgm : system.pgms) {
                if (pgm.id == id) {
                    return pgm;
                }
            }
        }
        return null;
    }

    private AlarmSystem systemOf(Object item) {
        for (AlarmSystem system : seed.systems) {
            if (system.areas.contains(item) || system.pgms.contains(item) || system.switches.contains(item)) {
                return system;
            }
        }
        return null;
    }

    private Switch switchById(int id) {
        for (AlarmSystem system : seed.systems) {
            for (Switch item : system.switches) {
                if (item.id == id) {
                    return item;
                }
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body;
            int code = 200;
            String type = "application/json";
            synchronized (this) {
                if (unreachable) {
                    exchange.close();
                    return;
                }
                Map<String, List<String>> params = parse(exchange.getRequestURI().getRawQuery());
                if ("POST".equals(exchange.getRequestMethod())) {
                    params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                }
                // The icon host's URLs have a double slash, which getPath() would read as an authority.
                String path = exchange.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/");
                String bearer = exchange.getRequestHeaders().getFirst("Authorization");
                boolean authorized = ("Bearer " + seed.token).equals(bearer);
                Object answer;
                if (failNextWith > 0 && (failingPath == null || failingPath.equals(path))) {
                    code = failNextWith;
                    failNextWith = 0;
                    Map<String, Object> refusal = result(false, "Server error");
                    refusal.put("isLoggedIn", authorized);
                    answer = code == 204 ? new byte[0] : refusal;
                } else if (path.endsWith(".png")) {
                    byte[] icon = icon(path.substring(1));
                    code = icon == null ? 404 : 200;
                    type = "image/png";
                    answer = icon == null ? new byte[0] : icon;
                } else if (path.equals("/v2/api/get-switch-pgm-list")) {
                    answer = authorized ? list("switches", GSON.toJson(switchPgmList())) : notLoggedIn();
                } else if (path.equals("/api/get-area-list")) {
                    answer = authorized ? list("areas", GSON.toJson(areaList())) : notLoggedIn();
                } else if (!authorized) {
                    code = 401;
                    answer = result(false, "Unauthorized");
                } else {
                    answer = route(path, params);
                    if (answer == null) {
                        code = 404;
                        answer = result(false, "Not found");
                    }
                }
                body = answer instanceof byte[] ? (byte[]) answer : GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private static final Pattern BYPASS = Pattern.compile("/system/view/(\\d+)/area/bypass-zones");
    private static final Pattern REACT = Pattern.compile("/system/view/(\\d+)/react/(\\d+)");
    private static final Pattern PGM_STATUS = Pattern.compile("/v2/api/system/view/(\\d+)/pgm/status");

    private Object route(String path, Map<String, List<String>> params) {
        Matcher m;
        switch (path) {
            case "/v2/api/get-pgm-status":
                return outputStatus(pgm(number(params, "pgm_id")), null);
            case "/v2/api/get-switch-status": {
                Switch item = switchById(number(params, "item_id"));
                return outputStatus(item == null ? null : pgm(item.pgmId), item == null ? null : item.name);
            }
            case "/api/get-area-status":
                return areaStatus(area(number(params, "area_id")));
            case "/api/set-area-status":
                return setAreaStatus(area(number(params, "area_id")), first(params, "pin"), number(params, "new_state"));
            case "/v2/api/get-switch-icons":
                return switchIcons(params.getOrDefault("numbers[]", new ArrayList<>()));
            case "/api/sync-shortcuts":
                return syncShortcuts(params.getOrDefault("shortcuts[]", new ArrayList<>()), first(params, "device_id"));
            case "/api/set-id":
                devices.put(first(params, "device_id"), params.getOrDefault("parameters[]", new ArrayList<>()));
                return result(first(params, "device_id") != null, null);
            case "/api/get-translation":
                return translations(params.getOrDefault("key[]", new ArrayList<>()));
            case "/v2/api/update-token":
                return updateToken(first(params, "device_token"), first(params, "device_old_token"));
            default:
                break;
        }
        if ((m = BYPASS.matcher(path)).matches()) {
            return bypassZones(area(number(params, "bypass_area_id")), first(params, "pin_bypass"), params.keySet());
        }
        if ((m = REACT.matcher(path)).matches()) {
            return react(area(Integer.parseInt(m.group(2))));
        }
        if ((m = PGM_STATUS.matcher(path)).matches()) {
            return setPgm(pgm(number(params, "id")), number(params, "state"));
        }
        return null;
    }

    private List<Map<String, Object>> switchPgmList() {
        List<Map<String, Object>> items = new ArrayList<>();
        for (AlarmSystem system : seed.systems) {
            for (Switch item : system.switches) {
                Pgm pgm = pgm(item.pgmId);
                items.add(listItem(system, "switch", item.id, pgm, item.name));
            }
            for (Pgm pgm : system.pgms) {
                items.add(listItem(system, "pgm", 0, pgm, pgm.name));
            }
        }
        return items;
    }

    private static Map<String, Object> listItem(AlarmSystem system, String type, int switchId, Pgm pgm, String name) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("output_type", type);
        item.put("switch_id", switchId);
        item.put("pgm_id", pgm.id);
        item.put("is_on", pgm.on ? 1 : 0);
        item.put("icon_number", pgm.icon);
        item.put("system_name", system.name);
        item.put("item_name", name);
        return item;
    }

    private List<Map<String, Object>> areaList() {
        List<Map<String, Object>> items = new ArrayList<>();
        for (AlarmSystem system : seed.systems) {
            for (Area area : system.areas) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("area_id", area.id);
                item.put("system_id", system.id);
                item.put("area_name", area.name);
                item.put("system_name", system.name);
                item.put("status", area.status);
                item.put("alarmed", area.alarmed);
                item.put("is_bound_to_pgm", area.boundToPgm);
                item.put("pgm_enabled", area.pgmEnabled);
                items.add(item);
            }
        }
        return items;
    }

    /** A PGM's status, under the name of the switch it stands behind when one is given. */
    private Map<String, Object> outputStatus(Pgm pgm, String switchName) {
        if (pgm == null) {
            return result(false, "No such output");
        }
        Map<String, Object> answer = result(true, null);
        answer.put("on", pgm.on);
        answer.put("enabled", pgm.enabled);
        answer.put("name", switchName == null ? pgm.name : switchName);
        answer.put("icon", pgm.icon);
        answer.put("pgm_id", pgm.id);
        answer.put("system_id", systemOf(pgm).id);
        return answer;
    }

    private Map<String, Object> setPgm(Pgm pgm, int state) {
        Map<String, Object> answer = new LinkedHashMap<>();
        if (pgm == null || !pgm.enabled) {
            answer.put("success", false);
            answer.put("errors", new String[][] {{pgm == null ? "No such output" : "Output is disabled"}});
            return answer;
        }
        pgm.on = state == 1;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", pgm.id);
        data.put("on", pgm.on ? 1 : 0);
        data.put("icon_number", Integer.parseInt(pgm.icon));
        data.put("enabled", 1);
        answer.put("success", true);
        answer.put("pgm", data);
        publish("pgm-channel", systemOf(pgm).id, data);
        return answer;
    }

    private Map<String, Object> areaStatus(Area area) {
        if (area == null) {
            return result(false, "No such area");
        }
        Map<String, Object> answer = result(true, null);
        answer.put("status", String.valueOf(area.status));
        answer.put("name", area.name);
        answer.put("area_id", area.id);
        answer.put("system_id", systemOf(area).id);
        answer.put("ask_for_pin", area.askForPin);
        answer.put("no_stay_sleep_buttons", area.noStaySleepButtons);
        answer.put("alarmed", area.alarmed);
        answer.put("can_react", area.canReact);
        answer.put("use_password", false);
        answer.put("is_bound_to_pgm", area.boundToPgm);
        answer.put("pgm_enabled", area.pgmEnabled);
        return answer;
    }

    private Map<String, Object> setAreaStatus(Area area, String pin, int newState) {
        Map<String, Object> answer = result(false, null);
        answer.put("failed_zones", "[]");
        if (area == null) {
            answer.put("error", "No such area");
            return answer;
        }
        if (area.askForPin && !area.pin.equals(pin)) {
            answer.put("error", "Wrong PIN");
            return answer;
        }
        if (newState < 0 || newState > 3) {
            answer.put("error", "Unknown state");
            return answer;
        }
        List<Map<String, Object>> failed = new ArrayList<>();
        if (newState != 0) {
            for (Zone zone : area.zones) {
                if (zone.open && !zone.bypassed) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("id", zone.id);
                    item.put("name", zone.name);
                    failed.add(item);
                }
            }
        }
        if (!failed.isEmpty()) {
            answer.put("failed_zones", GSON.toJson(failed));
            return answer;
        }
        area.status = newState;
        if (newState == 0) {
            area.alarmed = false;
            for (Zone zone : area.zones) {
                zone.bypassed = false;
            }
        }
        answer.put("success", true);
        answer.remove("failed_zones");
        publishArea(area);
        return answer;
    }

    private Map<String, Object> bypassZones(Area area, String pin, Iterable<String> fields) {
        if (area == null) {
            return result(false, "No such area");
        }
        if (area.askForPin && !area.pin.equals(pin)) {
            return result(false, "Wrong PIN");
        }
        List<Integer> bypassed = new ArrayList<>();
        for (String field : fields) {
            for (Zone zone : area.zones) {
                if (String.valueOf(zone.id).equals(field)) {
                    zone.bypassed = true;
                    bypassed.add(zone.id);
                }
            }
        }
        if (bypassed.isEmpty()) {
            return result(false, "No zones to bypass");
        }
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("area_id", area.id);
        event.put("bypassed_zones", bypassed);
        publish("events-channel", systemOf(area).id, event);
        return result(true, null);
    }

    private Map<String, Object> react(Area area) {
        if (area == null || !area.alarmed || !area.canReact) {
            return result(false, "Nothing to react to");
        }
        area.alarmed = false;
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("area_id", area.id);
        event.put("reacted", true);
        publish("events-channel", systemOf(area).id, event);
        publishArea(area);
        return result(true, null);
    }

    private Map<String, Object> switchIcons(List<String> present) {
        List<Integer> numbers = new ArrayList<>();
        Map<String, Map<String, String>> icons = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> icon : seed.icons.entrySet()) {
            if (!present.contains(icon.getKey())) {
                numbers.add(Integer.parseInt(icon.getKey()));
                icons.put(icon.getKey(), icon.getValue());
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("numbers", numbers);
        answer.put("icons", icons.isEmpty() ? "[]" : GSON.toJson(icons));
        return answer;
    }

    /** The icon file at a path the icon map names, with .png for .svg. */
    private byte[] icon(String path) throws IOException {
        for (Map<String, String> icon : seed.icons.values()) {
            for (Map.Entry<String, String> state : icon.entrySet()) {
                if (state.getValue().replace(".svg", ".png").equals(path)) {
                    try (InputStream in = AlarmApiServer.class.getResourceAsStream(
                            state.getKey().equals("1") ? "icon-on.png" : "icon-off.png")) {
                        return in.readAllBytes();
                    }
                }
            }
        }
        return null;
    }

    /** Stores the device's shortcuts; the ones naming an existing item come back as deletable. */
    private Map<String, Object> syncShortcuts(List<String> ids, String deviceId) {
        shortcuts.put(deviceId, ids);
        List<String> known = new ArrayList<>();
        for (String id : ids) {
            String[] parts = id.split("\\|");
            String type = parts.length == 3 ? parts[1] : "";
            int item = parts.length == 3 ? Integer.parseInt(parts[0]) : 0;
            if (type.equals("area") ? area(item) != null
                    : type.equals("pgm") ? pgm(item) != null : switchById(item) != null) {
                known.add(id);
            }
        }
        Map<String, Object> answer = result(true, null);
        answer.put("deletable", known);
        return answer;
    }

    private Map<String, Object> translations(List<String> keys) {
        Map<String, String> texts = new LinkedHashMap<>();
        for (String key : keys) {
            if (seed.translations.containsKey(key)) {
                texts.put(key, seed.translations.get(key));
            }
        }
        Map<String, Object> answer = result(true, null);
        answer.put("translations", GSON.toJson(texts));
        return answer;
    }

    private Map<String, Object> updateToken(String token, String oldToken) {
        if (refuseTokens || (token.isEmpty() && oldToken.isEmpty())) {
            return result(false, "Token refused");
        }
        tokenUpdates.add(new String[] {token, oldToken});
        return result(true, null);
    }

    private void publishArea(Area area) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("area_id", area.id);
        data.put("status", area.status);
        data.put("alarmed", area.alarmed);
        int system = systemOf(area).id;
        publish("auto-reload-channel", system, data);
        publish("system-status-reload", system, data);
        publish("user-system:" + seed.user, system, data);
    }

    private void publish(String channel, int systemId, Map<String, Object> data) {
        if (statusServer != null) {
            statusServer.publish(channel, systemId, data);
        }
    }

    private static Map<String, Object> result(boolean success, String error) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", success);
        if (error != null) {
            answer.put("error", error);
        }
        return answer;
    }

    private static Map<String, Object> list(String name, String items) {
        Map<String, Object> answer = result(true, null);
        answer.put(name, items);
        answer.put("isLoggedIn", true);
        return answer;
    }

    private static Map<String, Object> notLoggedIn() {
        Map<String, Object> answer = result(false, null);
        answer.put("isLoggedIn", false);
        return answer;
    }

    private static Map<String, List<String>> parse(String query) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null ? null : values.get(0);
    }

    private static int number(Map<String, List<String>> params, String key) {
        try {
            return Integer.parseInt(first(params, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
