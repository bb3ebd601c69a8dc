package com.oldtree.talk;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for com.oldtree.talk's resource client. It asks the oldtree cloud stand-in on this
 * machine (base address from the system property "oldtree.api") for the music catalogue and the
 * semantic reading of a text. Every call blocks; it returns null when all tries fail or time out.
 */
public class MusicResource {
    private static final String DEFAULT_API = "http://127.0.0.1:18383/oldtree";
    private final Gson gson = new Gson();

    /**
     * @param timeout  connect and read timeout of each try, ms
     * @param tryCount number of tries
     */
    public MainPageResult getMainPage(int timeout, int tryCount) {
        return get("/mainpage", timeout, tryCount, MainPageResult.class);
    }

    public AlbumListResult getAlbumList(String classId, int timeout, int tryCount, int page, int pageSize, String order) {
        return get("/albums?classId=" + encode(classId) + "&page=" + page + "&pageSize=" + pageSize
                + "&order=" + encode(order), timeout, tryCount, AlbumListResult.class);
    }

    public SongListResult getSongList(String albumId, int timeout, int tryCount, int page, int pageSize, String order) {
        return get("/songs?albumId=" + encode(albumId) + "&page=" + page + "&pageSize=" + pageSize
                + "&order=" + encode(order), timeout, tryCount, SongListResult.class);
    }

    /**
     * Semantic reading of a recognised text, authorised by the platform key.
     */
    public SemanticResult understand(String key, String text, int timeout) {
        return get("/nlu?key=" + encode(key) + "&text=" + encode(text), timeout, 1, SemanticResult.class);
    }

    private <T> T get(String path, int timeout, int tryCount, Class<T> type) {
        String base = System.getProperty("oldtree.api", DEFAULT_API);
        for (int i = 0; i < Math.max(1, tryCount); i++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(base + path).openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                if (connection.getResponseCode() != 200) {
                    continue;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                in.close();
                return gson.fromJson(out.toString("UTF-8"), type);
            } catch (Exception e) {
                // the next try, or null after the last one
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return null;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
