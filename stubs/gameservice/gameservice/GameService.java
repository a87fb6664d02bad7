// Stand-in for the game service that sspatcher.PatcherSettings talks to: a small HTTP server on
// 127.0.0.1 that keeps players (their meta, counters, realm and linked Kakao / Facebook ids), the
// game's events and the Kakao payment reports in memory and answers PatcherSettings' JSON posts.
package gameservice;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request is a POST of a JSON object with the player's appId ("" before a registration); each
 * answer is a JSON object, 200 on success, else 4xx with {"error": ...}. Paths:
 * /player/realm registers this device's player in the realm as a guest and answers {appId,
 * registered}; /player/link/{kakao|facebook} logs in the player linked to the id, else links it to
 * the requesting player (or a new one) and answers {appId, accountId (the linked id), playerName,
 * registered}; /player/lookup/{kakao|facebook} answers a linked player's
 * {appId, playerName, meta: {key: value}}; /player/meta/get answers {key: value} ({} if unset);
 * /player/meta/set, /player/meta/clear; /player/meta/extension applies "set" or "add" and answers
 * {getKey: value}; /counter/set, /counter/get answer the counter {value, extra1, extra2};
 * /event/list answers {events: [{id, title}]}; /event/apply answers {code: 0} the first time,
 * {code: 1} after; /kakao/payment records the report. The player calls need a registered appId.
 */
public final class GameService {
    private static final class Player {
        final String appId;
        final String name;
        final String deviceId;
        final String realm;
        final Map<String, String> links = new HashMap<>();
        final Map<String, String> meta = new HashMap<>();
        final Map<String, JSONObject> counters = new HashMap<>();
        final Set<Integer> appliedEvents = new HashSet<>();

        Player(String appId, String name, String deviceId, String realm) {
            this.appId = appId;
            this.name = name;
            this.deviceId = deviceId;
            this.realm = realm;
        }
    }

    private static final class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<Integer, String> events = new LinkedHashMap<>();
    private final List<JSONObject> payments = new ArrayList<>();

    private GameService() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                int status = 200;
                JSONObject answer;
                try {
                    answer = answer(request.getPath(), new JSONObject(request.getBody().readUtf8()));
                } catch (Refused e) {
                    status = e.status;
                    answer = error(e.getMessage());
                } catch (JSONException | NumberFormatException e) {
                    status = 400;
                    answer = error(String.valueOf(e.getMessage()));
                }
                return new MockResponse().setResponseCode(status)
                        .setHeader("Content-Type", "application/json").setBody(answer.toString());
            }
        });
    }

    /** Starts the service on 127.0.0.1 at port (0: any free port). */
    public static GameService start(int port) throws IOException {
        GameService service = new GameService();
        service.server.start(InetAddress.getByName("127.0.0.1"), port);
        return service;
    }

    /** The base url to set as PatcherSettings' serviceUrl. */
    public String url() {
        return server.url("").toString().replaceAll("/$", "");
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    public synchronized void addEvent(int id, String title) {
        events.put(id, title);
    }

    /** The Kakao payment reports received, in order. */
    public synchronized List<JSONObject> payments() {
        return new ArrayList<>(payments);
    }

    private synchronized JSONObject answer(String path, JSONObject req) throws Refused, JSONException {
        if (path.equals("/player/realm")) {
            for (Player p : players.values()) {
                if (p.deviceId.equals(req.getString("deviceId")) && p.realm.equals(req.getString("realm"))) {
                    return new JSONObject().put("appId", p.appId).put("registered", false);
                }
            }
            return new JSONObject().put("appId", newPlayer(req).appId).put("registered", true);
        }
        if (path.startsWith("/player/link/")) {
            String service = path.substring("/player/link/".length());
            String userId = req.getString("userId");
            Player player = linked(service, userId);
            boolean registered = player == null;
            if (registered) {
                // The requesting player gets the link if it has none for this service; else a new one.
                player = players.get(req.getString("appId"));
                if (player == null || player.links.containsKey(service)) {
                    player = newPlayer(req);
                }
                player.links.put(service, userId);
            }
            return new JSONObject().put("appId", player.appId).put("accountId", userId)
                    .put("playerName", player.name).put("registered", registered);
        }
        if (path.startsWith("/player/lookup/")) {
            Player player = linked(path.substring("/player/lookup/".length()), req.getString("userId"));
            if (player == null) {
                throw new Refused(404, "no player has this id");
            }
            String key = req.getString("key");
            return new JSONObject().put("appId", player.appId).put("playerName", player.name)
                    .put("meta", new JSONObject().putOpt(key, player.meta.get(key)));
        }
        if (path.equals("/event/list")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<Integer, String> e : events.entrySet()) {
                list.put(new JSONObject().put("id", e.getKey()).put("title", e.getValue()));
            }
            return new JSONObject().put("events", list);
        }
        if (path.equals("/kakao/payment")) {
            payments.add(req);
            return new JSONObject();
        }

        Player player = players.get(req.getString("appId"));
        if (player == null) {
            throw new Refused(401, "no such player");
        }
        String key = req.optString("key");
        switch (path) {
            case "/player/meta/get":
                return new JSONObject().putOpt(key, player.meta.get(key));
            case "/player/meta/set":
                player.meta.put(key, req.getString("value"));
                return new JSONObject();
            case "/player/meta/clear":
                player.meta.remove(key);
                return new JSONObject();
            case "/player/meta/extension": {
                String value = req.getString("value");
                String operation = req.getString("operation");
                if (operation.equals("add")) {
                    String old = player.meta.get(key);
                    value = String.valueOf((old == null ? 0 : Long.parseLong(old)) + Long.parseLong(value));
                } else if (!operation.equals("set")) {
                    throw new Refused(400, "unknown operation " + operation);
                }
                player.meta.put(key, value);
                String getKey = req.getString("getKey");
                return new JSONObject().putOpt(getKey, player.meta.get(getKey));
            }
            case "/counter/set": {
                JSONObject counter = new JSONObject().put("value", req.getInt("value"))
                        .put("extra1", req.getString("extra1")).put("extra2", req.getString("extra2"));
                player.counters.put(key, counter);
                return counter;
            }
            case "/counter/get": {
                JSONObject counter = player.counters.get(key);
                return counter != null ? counter : new JSONObject().put("value", 0);
            }
            case "/event/apply": {
                int id = req.getInt("eventId");
                if (!events.containsKey(id)) {
                    throw new Refused(404, "no event " + id);
                }
                return new JSONObject().put("code", player.appliedEvents.add(id) ? 0 : 1);
            }
            default:
                throw new Refused(404, "no such call " + path);
        }
    }

    private Player linked(String service, String userId) {
        for (Player p : players.values()) {
            if (userId.equals(p.links.get(service))) {
                return p;
            }
        }
        return null;
    }

    private Player newPlayer(JSONObject req) throws JSONException {
        int n = players.size() + 1;
        Player player = new Player("p" + n, "Player " + n, req.getString("deviceId"), req.getString("realm"));
        players.put(player.appId, player);
        return player;
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the service until the process ends: java gameservice.GameService [port]. */
    public static void main(String[] args) throws Exception {
        GameService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("game service at " + service.url());
        Thread.currentThread().join();
    }
}
