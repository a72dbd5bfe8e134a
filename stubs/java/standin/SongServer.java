/*
 * STAND-IN for the app's servers, which can't be had here: the API at www.evnoto.com and the
 * song-list and cover server at www.songstream.example. One small HTTP server (the JDK's own) on
 * 127.0.0.1 answers every request the app makes, from the catalog in catalog.json. Accounts, live
 * tokens and like scores are kept in memory; every reply follows from the request, its token and
 * what was stored before. Phone sends the app's requests for those hosts here.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongServer {

    /** The system property that holds the port: the phone's network sends the app's hosts there. */
    public static final String PORT = "standin.port";

    static final String TOKEN = "mobile_auth_token";
    /** What follows the token in its cookie; a server may also send the token with nothing after it. */
    public static String afterToken = "; Path=/";
    static final Pattern LIST = Pattern.compile("/api/(playlist|favorites)\\.json/([^/]+)/([^/]+)");
    static final Pattern COVER = Pattern.compile("(/Evnoto)?/static/album_covers/(.+)\\.jpg");

    final JSONArray catalog;
    final byte[] cover;
    final Set<String> covers = new HashSet<>();
    final Map<String, String> passwords = new HashMap<>();
    final Map<String, String> users = new HashMap<>();
    final Map<String, Integer> scores = new HashMap<>();

    SongServer() throws IOException, JSONException {
        catalog = new JSONArray(new String(read("catalog.json"), StandardCharsets.UTF_8));
        cover = read("cover.jpg");
        for (int c = 0; c < catalog.length(); c++) {
            JSONArray moods = catalog.getJSONObject(c).getJSONArray("moods");
            for (int m = 0; m < moods.length(); m++) {
                JSONArray songs = moods.getJSONObject(m).getJSONArray("songs");
                for (int i = 0; i < songs.length(); i++) {
                    if (!songs.getJSONObject(i).isNull("img_link")) {
                        covers.add(songs.getJSONObject(i).getString("img_link"));
                    }
                }
            }
        }
    }

    private static byte[] read(String name) throws IOException {
        try (InputStream in = SongServer.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    /** Starts the server once for this JVM and puts its port in the PORT property. */
    public static synchronized void start() throws IOException, JSONException {
        if (System.getProperty(PORT) != null) {
            return;
        }
        SongServer songServer = new SongServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", songServer::handle);
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String token = exchange.getRequestHeaders().getFirst("mobiletoken");
            String user = token == null ? null : users.get(token);
            Matcher list = LIST.matcher(path);
            Matcher image = COVER.matcher(path);
            if (path.equals("/api/index.json")) {
                reply(exchange, 200, index().toString(), user == null ? null : token);
            } else if (path.equals("/api/token_login")) {
                Map<String, String> form = form(exchange);
                String name = form.get("username");
                boolean known = name != null && passwords.containsKey(name)
                        && passwords.get(name).equals(form.get("password"));
                reply(exchange, known ? 200 : 401, known ? "logged in" : "refused", known ? newToken(name) : null);
            } else if (path.equals("/api/register/auth_user")) {
                Map<String, String> form = form(exchange);
                String name = form.get("username");
                boolean created = filled(name) && filled(form.get("email")) && filled(form.get("password"))
                        && !passwords.containsKey(name);
                if (created) {
                    passwords.put(name, form.get("password"));
                }
                reply(exchange, created ? 200 : 409, created ? "registered" : "refused", created ? newToken(name) : null);
            } else if (path.equals("/api/token_logout")) {
                users.remove(token);
                reply(exchange, 200, "logged out", null);
            } else if (list.matches()) {
                JSONObject mood = mood(list.group(2), list.group(3));
                if (mood == null) {
                    reply(exchange, 404, "no such mood", null);
                } else if (user == null) {
                    reply(exchange, 200, "[]", "");
                } else {
                    reply(exchange, 200, songs(mood, user, list.group(1).equals("favorites")).toString(), token);
                }
            } else if (path.equals("/api/like/likes")) {
                like(exchange, user, token);
            } else if (image.matches() && covers.contains(image.group(2))) {
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                send(exchange, 200, cover);
            } else {
                reply(exchange, 404, "not found", null);
            }
        } catch (JSONException e) {
            reply(exchange, 500, e.toString(), null);
        }
    }

    private void like(HttpExchange exchange, String user, String token) throws IOException, JSONException {
        Map<String, String> form = form(exchange);
        if (user == null) {
            reply(exchange, 200, "login expired", "");
            return;
        }
        JSONObject song = null;
        JSONObject mood = mood(null, form.get("cat_uuid"));
        if (mood != null && String.valueOf(mood.getInt("id")).equals(form.get("cat_id"))) {
            JSONArray songs = mood.getJSONArray("songs");
            for (int i = 0; i < songs.length(); i++) {
                JSONObject s = songs.getJSONObject(i);
                if (s.getString("uuid").equals(form.get("song_uuid"))
                        && String.valueOf(s.getInt("id")).equals(form.get("song_id"))) {
                    song = s;
                }
            }
        }
        String score = String.valueOf(form.get("song_score"));
        if (song == null || !score.matches("-1|0|1")) {
            reply(exchange, 400, "no such song or score", null);
            return;
        }
        scores.put(user + "/" + song.getString("uuid"), Integer.parseInt(score));
        reply(exchange, 200, "score " + score, token);
    }

    /** Categories (parent null) and their moods (parent: the category's uuid). */
    private JSONArray index() throws JSONException {
        JSONArray index = new JSONArray();
        for (int c = 0; c < catalog.length(); c++) {
            JSONObject category = catalog.getJSONObject(c);
            index.put(entry(category, JSONObject.NULL));
            JSONArray moods = category.getJSONArray("moods");
            for (int m = 0; m < moods.length(); m++) {
                index.put(entry(moods.getJSONObject(m), category.getString("uuid")));
            }
        }
        return index;
    }

    private static JSONObject entry(JSONObject item, Object parent) throws JSONException {
        return new JSONObject().put("id", item.getInt("id")).put("uuid", item.getString("uuid"))
                .put("title", item.getString("title")).put("parent", parent);
    }

    /** The mood with this uuid, in the category with that uuid (any category when it is null). */
    private JSONObject mood(String categoryUuid, String moodUuid) throws JSONException {
        for (int c = 0; c < catalog.length(); c++) {
            JSONObject category = catalog.getJSONObject(c);
            JSONArray moods = category.getJSONArray("moods");
            for (int m = 0; m < moods.length(); m++) {
                JSONObject mood = moods.getJSONObject(m);
                if (mood.getString("uuid").equals(moodUuid)
                        && (categoryUuid == null || category.getString("uuid").equals(categoryUuid))) {
                    return mood;
                }
            }
        }
        return null;
    }

    /** The mood's songs with this user's score; favorites: only those the user liked. */
    private JSONArray songs(JSONObject mood, String user, boolean favorites) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray songs = mood.getJSONArray("songs");
        for (int i = 0; i < songs.length(); i++) {
            JSONObject song = new JSONObject(songs.getJSONObject(i).toString());
            Integer score = scores.get(user + "/" + song.getString("uuid"));
            song.put("like_score", score == null ? 0 : score);
            if (!favorites || song.getInt("like_score") == 1) {
                result.put(song);
            }
        }
        return result;
    }

    private String newToken(String user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        users.put(token, user);
        return token;
    }

    private static boolean filled(String value) {
        return value != null && !value.isEmpty();
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** A cookie value of null sends no cookie; any other value is sent as the token cookie. */
    private static void reply(HttpExchange exchange, int status, String body, String cookie) throws IOException {
        if (cookie != null) {
            exchange.getResponseHeaders().set("Set-Cookie", TOKEN + "=" + cookie + afterToken);
        }
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
