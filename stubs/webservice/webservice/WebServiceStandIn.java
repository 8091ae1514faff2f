/*
 * Stand-in for the news site's web service (the tncms/... paths that APIService calls), which can't
 * be had here. An HTTPS server on localhost with a self-signed certificate (stubs/localhost.p12); it
 * answers from stubs/webservice/data.json and from the state it keeps in memory. Tests start and
 * stop it.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServiceStandIn {

    /** The topics of each registered push token. */
    public final Map<String, Set<String>> topicsByToken = new HashMap<>();
    /** Each user's named asset lists, by auth token. */
    public final Map<String, Map<String, Set<String>>> listsByUser = new HashMap<>();
    /** Video positions in seconds, by auth token + "/" + asset id. */
    public final Map<String, Long> markers = new HashMap<>();
    /** The parameters of the latest request, query and form together. */
    public volatile Map<String, String> lastParams;

    private final JSONObject data;
    private final HttpsServer server;

    public WebServiceStandIn(int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/webservice/data.json")), StandardCharsets.UTF_8));
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/tncms/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            lastParams = params;
            String call = exchange.getRequestURI().getPath().replaceAll("^/tncms/(webservice/v1/)?|/$", "");
            answer = answer(call, params, exchange.getRequestHeaders().getFirst("Host"));
        } catch (JSONException | RuntimeException e) {
            status = 404;
            answer = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Object answer(String call, Map<String, String> params, String host) throws JSONException {
        String token = params.get("authtoken");
        switch (call) {
            case "editorial/get":
                return find("assets", params.get("id"));
            case "editorial/search":
                return search(params);
            case "app/notification":
                return notification(params);
            case "eedition/list_publications":
                return data.getJSONArray("publications");
            case "eedition/list_editions":
                return select("editions", "pub_id", params.get("pub_id"));
            case "eedition/list_pages":
                find("editions", params.get("edition_id"));
                return new JSONObject().put("edition_id", params.get("edition_id"))
                        .put("pages", select("pages", "edition_id", params.get("edition_id")));
            case "eedition/get_page":
                return find("pages", params.get("page_id"));
            case "eedition/mergepdf":
                String edition = find("editions", params.get("uuid")).getString("id");
                return new JSONObject().put("uuid", edition)
                        .put("pages", select("pages", "edition_id", edition))
                        .put("url", "https://" + host + "/tncms/eedition/pdf/" + edition + ".pdf");
            case "video/set_marker":
                String assetId = find("assets", params.get("asset_id")).getString("id");
                markers.put(token + "/" + assetId, Long.parseLong(params.get("seconds")));
                return new JSONObject().put("asset_id", assetId).put("seconds", markers.get(token + "/" + assetId));
            case "assetlist/add_asset":
            case "assetlist/remove_asset":
                String asset = find("assets", params.get("asset")).getString("id");
                Set<String> list = lists(token).computeIfAbsent(params.get("list"), name -> new LinkedHashSet<>());
                if (call.endsWith("add_asset")) {
                    list.add(asset);
                } else {
                    list.remove(asset);
                }
                return new JSONObject().put("list", params.get("list")).put("assets", new JSONArray(list));
            case "assetlist/get_lists":
                return new JSONObject().put("results", new JSONArray(lists(token).keySet()));
            case "assetlist/get_assets":
                JSONArray results = new JSONArray();
                for (String id : lists(token).getOrDefault(params.get("list"), new LinkedHashSet<>())) {
                    JSONObject found = find("assets", id);
                    results.put(new JSONObject().put("id", id).put("title", found.get("title"))
                            .put("start_time", found.get("start_time")).put("type", found.get("type"))
                            .put("preview_url", found.opt("preview_url")).put("media", found.opt("media")));
                }
                return new JSONObject().put("results", results);
            case "user/get_public_profile":
                return find("users", params.get("user"));
            default:
                throw new IllegalArgumentException("no such call: " + call);
        }
    }

    private JSONObject search(Map<String, String> params) throws JSONException {
        JSONArray assets = data.getJSONArray("assets");
        JSONArray results = new JSONArray();
        int offset = Integer.parseInt(params.getOrDefault("o", "0"));
        int limit = Integer.parseInt(params.getOrDefault("l", "10"));
        int total = 0;
        String text = params.getOrDefault("q", "").toLowerCase();
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            if (asset.getString("title").toLowerCase().contains(text)
                    && isIn(params.get("c[]"), asset.getString("section"))
                    && isIn(params.get("a"), asset.getString("author"))
                    && isIn(params.get("t"), asset.getString("type"))
                    && !asset.getString("app").equals(params.get("nsa"))) {
                if (total >= offset && results.length() < limit) {
                    results.put(asset);
                }
                total++;
            }
        }
        return new JSONObject().put("total", total).put("results", results);
    }

    /**
     * Actions register, subscribe, unsubscribe and list; each answers the token's topics.
     */
    private JSONObject notification(Map<String, String> params) throws JSONException {
        String action = params.get("action");
        String token = params.get("token");
        if (action.equals("register")) {
            topicsByToken.putIfAbsent(token, new LinkedHashSet<>());
        }
        Set<String> topics = topicsByToken.get(token);
        if (topics == null) {
            throw new IllegalArgumentException("unknown token: " + token);
        } else if (action.equals("subscribe")) {
            topics.add(params.get("topic"));
        } else if (action.equals("unsubscribe")) {
            topics.remove(params.get("topic"));
        } else if (!action.equals("register") && !action.equals("list")) {
            throw new IllegalArgumentException("unknown action: " + action);
        }
        JSONArray list = new JSONArray();
        for (String topic : topics) {
            list.put(new JSONObject().put("id", topic));
        }
        return new JSONObject().put("token", token).put("topics", list);
    }

    private Map<String, Set<String>> lists(String token) {
        return listsByUser.computeIfAbsent(token, user -> new LinkedHashMap<>());
    }

    private static boolean isIn(String commaList, String value) {
        return commaList == null || commaList.isEmpty() || Arrays.asList(commaList.split(",")).contains(value);
    }

    private JSONObject find(String kind, String id) throws JSONException {
        JSONArray all = data.getJSONArray(kind);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) {
                return all.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("unknown id in " + kind + ": " + id);
    }

    private JSONArray select(String kind, String field, String value) throws JSONException {
        JSONArray all = data.getJSONArray(kind);
        JSONArray selected = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString(field).equals(value)) {
                selected.put(all.getJSONObject(i));
            }
        }
        return selected;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }
}
