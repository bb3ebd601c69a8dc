package com.jieli.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the cloud service of the deepbrain platform: a small HTTP server on 127.0.0.1:18383.
 * The app keeps its URLs (http://api.deepbrain.ai:8383/...); the JVM's http.proxyHost=127.0.0.1 and
 * http.proxyPort=18383 route them here as proxy requests. It serves
 * - /deep-brain-api/ask: checks the token's digest (NO_PRIVILEGE when it does not match, or for a denied
 *   device), then answers the input text from a plain rule set (control words, play/search music, read out
 *   a text and play a clip from the catalogue, call, open app, navigation); text it does not understand gets
 *   no commandData;
 * - /mpush/poll: the push side; a device's long poll binds it and gets the playlists pushPlaylist queues;
 * - contexts that other stand-ins add (addHandler), and a plain 200 for anything else.
 * The catalogue is a JSON array of songs (id, title, artist, album, url, coverUrl, duration), texts to read
 * out (id, title, artist, text) and clips (id, title, clip: its url): the file named by the system property
 * "cloud.catalogue", else /cloud/catalogue.json on the class path.
 */
public class CloudStandIn {
    private static final int PORT = 18383;
    private static final Pattern CALL = Pattern.compile("(?:打电话给|打给|呼叫)(.+)");
    private static final Pattern NAVI = Pattern.compile("导航(?:到|去)(.+)");
    private static final Pattern OPEN = Pattern.compile("打开(.+)");
    private static final Pattern READ = Pattern.compile("(?:朗读|读|念)(?:一首|一段|一下)?(.+)");
    private static final Pattern CLIP = Pattern.compile("(?:学|来一?段|来一?声)(.+)");
    private static final Pattern MUSIC = Pattern.compile("(播放|我想听|来一首|放一首|搜索)(.*)");
    private static final String[][] CONTROLS = {
            {"下一首", "next", "好的，下一首"}, {"下一曲", "next", "好的，下一首"},
            {"上一首", "prev", "好的，上一首"}, {"上一曲", "prev", "好的，上一首"},
            {"暂停", "pause", "好的，已暂停"}, {"继续", "resume", "好的，继续播放"},
            {"大声点", "volume_up", "好的，已调大音量"}, {"小声点", "volume_down", "好的，已调小音量"}};
    private static CloudStandIn instance;

    private final HttpServer server;
    private volatile boolean stopped;
    private volatile JsonArray catalogue;
    private final Map<String, BlockingDeque<String>> pushes = new ConcurrentHashMap<>();
    private final Map<String, InetSocketAddress> pollers = new ConcurrentHashMap<>();
    private final Set<String> denied = ConcurrentHashMap.newKeySet();
    private final List<String> asks = new CopyOnWriteArrayList<>();

    /**
     * Starts the server once a JVM (taking the port over from the stand-in of another Robolectric sandbox
     * of this JVM) and loads the catalogue.
     */
    public static synchronized CloudStandIn start() throws IOException {
        String catalogue = System.getProperty("cloud.catalogue");
        if (instance == null || instance.stopped) {
            instance = new CloudStandIn(bind());
            instance.addHandler("/oldtree", OldtreeCatalogue.fromRun());
        }
        try (Reader reader = catalogue != null ? Files.newBufferedReader(Paths.get(catalogue))
                : new InputStreamReader(CloudStandIn.class.getResourceAsStream("/cloud/catalogue.json"),
                StandardCharsets.UTF_8)) {
            instance.catalogue = new JsonParser().parse(reader).getAsJsonArray();
        }
        return instance;
    }

    private static HttpServer bind() throws IOException {
        for (int i = 0; ; i++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (BindException e) {
                if (i == 0) {
                    try {
                        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT
                                + "/standin/stop?pid=" + ProcessHandle.current().pid()).openConnection(Proxy.NO_PROXY);
                        c.getResponseCode();
                        c.disconnect();
                    } catch (IOException ignored) {
                        // the port was just given up
                    }
                }
                if (i > 50) throw new BindException("port " + PORT + " is held by another process");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    private CloudStandIn(HttpServer server) {
        this.server = server;
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-standin");
            t.setDaemon(true);
            return t;
        }));
        addHandler("/", ex -> send(ex, 200, "GET".equals(ex.getRequestMethod())
                ? "<html><body>cloud stand-in</body></html>" : "", "text/html; charset=utf-8"));
        addHandler("/deep-brain-api/ask", this::ask);
        addHandler("/mpush/poll", this::poll);
        addHandler("/standin/stop", ex -> {
            // only the stand-in of another Robolectric sandbox of this JVM gives the port up
            if (!("pid=" + ProcessHandle.current().pid()).equals(ex.getRequestURI().getQuery())) {
                send(ex, 409, "", "text/plain");
                return;
            }
            stopped = true;
            send(ex, 200, "", "text/plain");
            new Thread(() -> server.stop(0)).start();
        });
        server.start();
    }

    /** Serves path (and below) with handler; other stand-ins add their endpoints this way. */
    public void addHandler(String path, HttpHandler handler) {
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException ignored) {
        }
        server.createContext(path, ex -> {
            try {
                handler.handle(ex);
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                send(ex, 500, "", "text/plain");
            }
        });
    }

    /** Queues a playlist (beans with the song fields) for the device; its next long poll gets it. */
    public void pushPlaylist(String deviceId, List<?> playlist) {
        pushes.computeIfAbsent(deviceId, k -> new LinkedBlockingDeque<>()).add(new Gson().toJson(playlist));
    }

    /** True once the device has bound (polled the push side) since the start or the last reset. */
    public boolean isBound(String deviceId) {
        return pollers.containsKey(deviceId);
    }

    /** From now on the device's requests are answered NO_PRIVILEGE. */
    public void deny(String deviceId) {
        denied.add(deviceId);
    }

    /** The input texts of the ask requests received so far. */
    public List<String> asks() {
        return asks;
    }

    /** Forgets the denied devices, the asks and the bindings. */
    public void reset() {
        pollers.clear();
        denied.clear();
        asks.clear();
    }

    private void ask(HttpExchange ex) throws IOException {
        JsonObject request;
        try (Reader reader = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
            request = new JsonParser().parse(reader).getAsJsonObject();
        }
        JsonObject head = request.getAsJsonObject("requestHead");
        JsonObject account = head.getAsJsonObject("apiAccount");
        JsonObject token = head.getAsJsonObject("accessToken");
        String text = request.has("nlpData") ? string(request.getAsJsonObject("nlpData"), "inputText") : "";
        asks.add(text);
        String digest = digest(string(token, "nonce") + string(token, "createdTime") + string(account, "robotId"));
        JsonObject response = new JsonObject();
        JsonObject responseHead = new JsonObject();
        response.add("responseHead", responseHead);
        if (!digest.equals(string(token, "privateKey")) || denied.contains(string(account, "deviceId"))) {
            responseHead.addProperty("statusCode", "NO_PRIVILEGE");
        } else if (text.trim().isEmpty()) {
            responseHead.addProperty("statusCode", "INVALID_PARAM");
        } else {
            responseHead.addProperty("statusCode", "OK");
            JsonObject command = answer(text.replaceAll("[\\p{P}\\s]+", ""));
            if (command != null) response.add("commandData", command);
        }
        send(ex, 200, response.toString(), "application/json; charset=utf-8");
    }

    private JsonObject answer(String text) {
        for (String[] control : CONTROLS) {
            if (text.contains(control[0])) return command("control", control[1], control[2], null, null);
        }
        Matcher m;
        if ((m = CALL.matcher(text)).find()) {
            return command("phone", "call", "好的，正在打电话给" + m.group(1), m.group(1), null);
        }
        if ((m = NAVI.matcher(text)).find()) {
            return command("map", "navigate", "好的！导航到" + m.group(1), m.group(1), null);
        }
        if ((m = OPEN.matcher(text)).find()) {
            return command("app", "open_app", "好的，正在打开" + m.group(1), m.group(1), null);
        }
        if ((m = READ.matcher(text)).find()) {
            JsonObject item = find(m.group(1), "text");
            return item == null ? command("reading", "read", "没有找到" + m.group(1), null, null)
                    : command("reading", "read", string(item, "text"), string(item, "title"), null);
        }
        if ((m = CLIP.matcher(text)).find()) {
            JsonObject item = find(m.group(1), "clip");
            JsonArray res = new JsonArray();
            if (item != null) {
                JsonObject clip = item.deepCopy();
                clip.addProperty("url", string(item, "clip"));
                res.add(clip);
            }
            return command("audio", "play_audio", item == null ? "没有找到" + m.group(1)
                    : "请听" + string(item, "title"), m.group(1), res);
        }
        if ((m = MUSIC.matcher(text)).find()) {
            String key = m.group(2).replaceAll("^(一首|首)|(的歌曲|的歌|歌曲|音乐|歌)$", "");
            JsonArray songs = new JsonArray();
            for (JsonElement e : catalogue) {
                JsonObject song = e.getAsJsonObject();
                if (!song.has("url")) continue;
                if (key.isEmpty() || key.contains(string(song, "title")) || key.contains(string(song, "artist"))
                        || key.contains(string(song, "album")) || string(song, "title").contains(key)) {
                    songs.add(song);
                }
            }
            String reply = songs.size() == 0 ? "没有找到" + key
                    : "为你播放" + string(songs.get(0).getAsJsonObject(), "title");
            return command("music", m.group(1).equals("搜索") ? "search" : "play", reply, key, songs);
        }
        return null;
    }

    /** The catalogue entry with the field kind whose title or artist the key names, or that the key is part of. */
    private JsonObject find(String key, String kind) {
        for (JsonElement e : catalogue) {
            JsonObject item = e.getAsJsonObject();
            if (item.has(kind) && (key.contains(string(item, "title")) || string(item, "title").contains(key)
                    || !string(item, "artist").isEmpty() && key.contains(string(item, "artist")))) {
                return item;
            }
        }
        return null;
    }

    private static JsonObject command(String function, String command, String text, String target, JsonArray res) {
        JsonObject data = new JsonObject();
        data.addProperty("functionCode", function);
        data.addProperty("commandCode", command);
        data.addProperty("text", text);
        data.addProperty("target", target);
        data.add("linkResources", res);
        return data;
    }

    private void poll(HttpExchange ex) throws IOException {
        String deviceId = "";
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("deviceId=")) deviceId = URLDecoder.decode(pair.substring(9), "UTF-8");
        }
        InetSocketAddress client = ex.getRemoteAddress();
        pollers.put(deviceId, client);
        BlockingDeque<String> queue = pushes.computeIfAbsent(deviceId, k -> new LinkedBlockingDeque<>());
        String message = null;
        try {
            // a newer poll of the device (or reset) supersedes this one, which then leaves its messages
            for (int i = 0; i < 20 && message == null && client.equals(pollers.get(deviceId)); i++) {
                message = queue.poll(1, TimeUnit.SECONDS);
                if (message != null && !client.equals(pollers.get(deviceId))) {
                    queue.addFirst(message);
                    message = null;
                }
            }
        } catch (InterruptedException ignored) {
        }
        if (message == null) send(ex, 204, "", "text/plain");
        else send(ex, 200, message, "application/json; charset=utf-8");
    }

    private static String string(JsonObject object, String name) {
        JsonElement e = object == null ? null : object.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String digest(String text) {
        try {
            return Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int code, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }
}
