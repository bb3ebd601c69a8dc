/*
 * Answers every request from the one JSON catalogue parsed at construction and a fixed set of
 * regular-expression rules, so the same request always gets the same albums and songs; /nlu tests
 * its key only for being non-empty, and paging, ordering and matching are done here in memory.
 */
package com.jieli.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the oldtree cloud (music catalogue and semantic service), served under /oldtree by
 * CloudStandIn on this machine. It serves the catalogue JSON file the run gives it (system property
 * "oldtree.catalogue", else the test resource oldtree_catalogue.json): the main page (categories
 * and best albums), a category's albums and an album's songs in pages with pageSum, ordered by id
 * as asked; /nlu reads a text with a plain rule set (music, control words, alarms, navigation,
 * phone calls).
 */
public class OldtreeCatalogue implements HttpHandler {
    private final JsonArray categories;
    private final JsonArray albums;
    private final Gson gson = new Gson();

    public OldtreeCatalogue(String catalogueJson) {
        JsonObject root = new JsonParser().parse(catalogueJson).getAsJsonObject();
        categories = root.getAsJsonArray("categories");
        albums = root.getAsJsonArray("albums");
    }

    /** The catalogue the run names in "oldtree.catalogue", else the sample on the test class path. */
    public static OldtreeCatalogue fromRun() throws IOException {
        String file = System.getProperty("oldtree.catalogue");
        if (file != null) {
            return new OldtreeCatalogue(Files.readString(Path.of(file)));
        }
        try (InputStream in = OldtreeCatalogue.class.getResourceAsStream("/oldtree_catalogue.json")) {
            return new OldtreeCatalogue(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/oldtree";
        Object answer;
        try {
            if (path.endsWith("/mainpage")) {
                Map<String, Object> page = new LinkedHashMap<>();
                page.put("mainPageClassResult", categories);
                List<JsonObject> best = new ArrayList<>();
                for (JsonElement a : albums) {
                    if (a.getAsJsonObject().has("best") && a.getAsJsonObject().get("best").getAsBoolean()) {
                        best.add(album(a.getAsJsonObject(), base));
                    }
                }
                page.put("bestAlbumResult", best);
                answer = page;
            } else if (path.endsWith("/albums")) {
                List<JsonObject> list = new ArrayList<>();
                for (JsonElement a : albums) {
                    if (a.getAsJsonObject().get("classId").getAsString().equals(q.get("classId"))) {
                        list.add(album(a.getAsJsonObject(), base));
                    }
                }
                answer = page(list, q, "albumInfo");
            } else if (path.endsWith("/songs")) {
                JsonObject a = findAlbum(q.get("albumId"));
                answer = page(a == null ? new ArrayList<>() : songs(a, base), q, "songInfo");
            } else if (path.endsWith("/nlu")) {
                if (q.getOrDefault("key", "").isEmpty()) {
                    send(exchange, 401, "{}");
                    return;
                }
                answer = understand(q.getOrDefault("text", "").trim().replaceAll("[。！？!?，,.]+$", ""), base);
            } else {
                send(exchange, 404, "{}");
                return;
            }
        } catch (IllegalArgumentException e) {
            send(exchange, 400, "{}");
            return;
        }
        send(exchange, 200, gson.toJson(answer));
    }

    private Map<String, Object> page(List<JsonObject> items, Map<String, String> q, String name) {
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        int size = Integer.parseInt(q.getOrDefault("pageSize", "20"));
        if (page < 1 || size < 1) throw new IllegalArgumentException();
        Comparator<JsonObject> byId = Comparator.comparingLong(o -> o.get("id").getAsLong());
        items.sort("desc".equalsIgnoreCase(q.get("order")) ? byId.reversed() : byId);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("pageSum", (items.size() + size - 1) / size);
        int from = Math.min(items.size(), (page - 1) * size);
        result.put(name, items.subList(from, Math.min(items.size(), from + size)));
        return result;
    }

    private JsonObject album(JsonObject a, String base) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"id", "title", "author", "info"}) {
            o.add(key, a.get(key));
        }
        o.addProperty("coverUrl", base + "/cover/" + a.get("id").getAsString() + ".png");
        return o;
    }

    private List<JsonObject> songs(JsonObject a, String base) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement s : a.getAsJsonArray("songs")) {
            JsonObject o = s.getAsJsonObject().deepCopy();
            o.addProperty("url", base + "/audio/" + o.get("id").getAsString() + ".mp3");
            list.add(o);
        }
        list.sort(Comparator.comparingLong(o -> o.get("id").getAsLong()));
        return list;
    }

    private JsonObject findAlbum(String id) {
        for (JsonElement a : albums) {
            if (a.getAsJsonObject().get("id").getAsString().equals(id)) return a.getAsJsonObject();
        }
        return null;
    }

    // ---- the semantic rules ----

    private static final String[][] CONTROLS = {
            {"next", "下一首|下一曲|切歌"}, {"prev", "上一首|上一曲"}, {"pause", "暂停|停止播放|别放了"},
            {"resume", "继续播放|接着放"}, {"volume_up", "大声|音量加|调高音量"}, {"volume_down", "小声|音量减|调低音量"}};
    private static final String NUM = "([0-9零一二两三四五六七八九十]+)";
    private static final Pattern RELATIVE = Pattern.compile(NUM + "(秒|分钟|个?小时)(?:后|以后|之后)");
    private static final Pattern ABSOLUTE = Pattern.compile(
            "(今天|明天|后天)?(早上|上午|中午|下午|晚上)?" + NUM + "[点:：](半|" + NUM + "分?)?");
    private static final Pattern DELETE = Pattern.compile("(?:删除|取消)(.*?)的?(?:提醒|事务|闹钟)");
    private static final Pattern NAVI = Pattern.compile("导航(?:到|去)(.+)");
    private static final Pattern CALL = Pattern.compile("(?:打电话给|呼叫|拨打)(.+)|给(.+)打电话");
    private static final Pattern PLAY = Pattern.compile("(?:播放|我想听|来一首|放一首|听)(.*)");

    private Map<String, Object> understand(String text, String base) {
        Map<String, Object> r = new LinkedHashMap<>();
        Map<String, String> slots = new HashMap<>();
        r.put("slots", slots);
        Matcher m;
        int remind = text.indexOf("提醒我");
        if (remind >= 0) {
            slots.put("event", text.substring(remind + 3).trim());
            Long time = parseTime(text.substring(0, remind));
            if (time != null) slots.put("time", String.valueOf(time));
            return answer(r, "alarm", "add");
        }
        for (String[] c : CONTROLS) {
            if (Pattern.compile(c[1]).matcher(text).find()) return answer(r, "control", c[0]);
        }
        if (text.matches(".*(查看|有什么|有哪些|列出).*(提醒|事务|闹钟).*")) return answer(r, "alarm", "list");
        if ((m = DELETE.matcher(text)).find()) {
            slots.put("event", m.group(1).replaceAll("所有|全部", "").trim());
            return answer(r, "alarm", "delete");
        }
        if (text.contains("退出导航") || text.contains("关闭导航")) return answer(r, "navigation", "stop");
        if ((m = NAVI.matcher(text)).find()) {
            slots.put("location", m.group(1).trim());
            return answer(r, "navigation", "start");
        }
        if ((m = CALL.matcher(text)).find()) {
            slots.put("name", (m.group(1) != null ? m.group(1) : m.group(2)).trim());
            return answer(r, "phone", "call");
        }
        if ((m = PLAY.matcher(text)).find()) {
            findMusic(m.group(1).replaceAll("(的歌曲|的歌|歌曲|的故事)$", "").trim(), base, r);
            return answer(r, "music", "play");
        }
        return answer(r, "unknown", "");
    }

    private static Map<String, Object> answer(Map<String, Object> r, String domain, String intent) {
        r.put("domain", domain);
        r.put("intent", intent);
        return r;
    }

    /** The album whose song, title, author or category matches; no keyword plays the first best album. */
    private void findMusic(String keyword, String base, Map<String, Object> r) {
        boolean any = keyword.isEmpty() || keyword.matches("(一首|首)?(音乐|歌|儿歌)");
        for (JsonElement e : albums) {
            JsonObject a = e.getAsJsonObject();
            List<JsonObject> songs = songs(a, base);
            int first = -1;
            for (int i = 0; i < songs.size() && !any; i++) {
                if (songs.get(i).get("title").getAsString().contains(keyword)) {
                    first = i;
                    break;
                }
            }
            boolean hit = any ? a.has("best") && a.get("best").getAsBoolean()
                    : first >= 0 || a.get("title").getAsString().contains(keyword)
                    || a.get("author").getAsString().contains(keyword) || keyword.equals(categoryTitle(a));
            if (hit) {
                List<JsonObject> ordered = new ArrayList<>(songs.subList(Math.max(first, 0), songs.size()));
                ordered.addAll(songs.subList(0, Math.max(first, 0)));
                r.put("albumInfo", album(a, base));
                r.put("songInfo", ordered);
                return;
            }
        }
    }

    private String categoryTitle(JsonObject a) {
        for (JsonElement c : categories) {
            if (c.getAsJsonObject().get("id").getAsString().equals(a.get("classId").getAsString())) {
                return c.getAsJsonObject().get("title").getAsString();
            }
        }
        return null;
    }

    /** "30秒后", "5分钟后", "一小时后", "明天早上八点", "下午3点半", "9点20分"; null when no time is said. */
    private static Long parseTime(String text) {
        Calendar c = Calendar.getInstance();
        Matcher m = RELATIVE.matcher(text);
        if (m.find()) {
            int n = number(m.group(1));
            c.add(m.group(2).equals("秒") ? Calendar.SECOND : m.group(2).equals("分钟") ? Calendar.MINUTE : Calendar.HOUR_OF_DAY, n);
            return c.getTimeInMillis();
        }
        m = ABSOLUTE.matcher(text);
        if (!m.find()) return null;
        int hour = number(m.group(3));
        String part = m.group(2) == null ? "" : m.group(2);
        if ((part.equals("下午") || part.equals("晚上")) && hour < 12 || part.equals("中午") && hour < 11) hour += 12;
        int minute = m.group(4) == null ? 0 : m.group(4).equals("半") ? 30 : number(m.group(5));
        long now = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        String day = m.group(1) == null ? "" : m.group(1);
        c.add(Calendar.DAY_OF_MONTH, day.equals("明天") ? 1 : day.equals("后天") ? 2 : 0);
        if (day.isEmpty() && c.getTimeInMillis() <= now) c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    /** Arabic digits or Chinese numerals below 100 ("十五", "二十三", "两"). */
    private static int number(String s) {
        if (s.matches("[0-9]+")) return Integer.parseInt(s);
        String digits = "零一二三四五六七八九";
        int ten = s.indexOf('十');
        if (ten < 0) return digits.indexOf(s.replace('两', '二').charAt(0));
        int tens = ten == 0 ? 1 : digits.indexOf(s.charAt(0));
        int ones = ten == s.length() - 1 ? 0 : digits.indexOf(s.charAt(ten + 1));
        return tens * 10 + ones;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
