/*
 * Stand-in for the reader API server (RequestConfiguration.FEED_URL) and the event tracker that
 * DSTrackAPI posts to; neither can be had here. It serves its own sample articles and keeps what it
 * receives, readable by the process that runs it. It listens on 127.0.0.1 ports 80 (API) and 90
 * (tracker); the JVM's -Djdk.net.hosts.file (stubs/hosts) points the code's host names there.
 */
package com.garnemex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class ReaderServer {

    public static final String API = "http://api.reader.example/";

    /** id -> {type, body}, in the order they are served */
    private static final Map<String, String[]> articles = new LinkedHashMap<String, String[]>();
    private static final Map<String, Set<String>> delivered = new HashMap<String, Set<String>>();
    /** what arrived: "uid|logs", "uid|like_value", tracker "e" fields, and every request path */
    public static final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    public static final List<String> likes = Collections.synchronizedList(new ArrayList<String>());
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** app/config's values: hours for the version checks, seconds for the sync intervals */
    public static final Map<String, Object> config = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    private static int latestVersion = 12;
    private static int forceUpdate;
    private static HttpServer api, tracker;

    static {
        config.put("min_check_version_duration", 24);
        config.put("max_cache_img_count", 1500);
        config.put("max_cache_content_count", 1000);
        config.put("new_version_repeat_duration", 168);
        config.put("foreground_update_duration", 600);
        config.put("background_update_duration", 43200);
        long now = System.currentTimeMillis() / 1000;
        addArticle("RD1001", "READER", "城市公园春季开放", "<p>市内三座公园本周末起延长开放时间。</p>"
                + "<p><img src=\"" + API + "img/park.png\"></p>", now - 600);
        addArticle("RD1002", "READER", "新线地铁试运行", "<p>新线地铁今日开始试运行，全程二十分钟。</p>", now - 1800);
        addArticle("SYS2001", "SYSTEM", "你的朋友最近在关注这些", "科技、城市 & 出行", now - 2400);
        addArticle("RD1003", "READER", "图书馆夜间开放", "<p>市图书馆试行夜间开放至二十二点。</p>", now - 3600);
        addArticle("RD1004", "READER", "秋季运动会报名开始", "<p>报名截至下月十日。</p>", now - 7200);
    }

    /** Adds an article every uid gets on its next sync. */
    public static synchronized void addArticle(String id, String type, String title, String detail, long timestamp) {
        JSONObject body = new JSONObject();
        try {
            body.put("title", title).put("detail", detail).put("link", "http://news.example/" + id)
                    .put("protocol", "html").put("timestamp", timestamp).put("feed_title", "示例新闻")
                    .put("author", "编辑部");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        addBody(id, type, body.toString());
    }

    /** Adds an article with the body exactly as given. */
    public static synchronized void addBody(String id, String type, String body) {
        articles.put(id, new String[] {type, body});
    }

    public static synchronized String titleOf(String id) {
        try {
            return new JSONObject(articles.get(id)[1]).getString("title");
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized List<String> articleIds() {
        return new ArrayList<String>(articles.keySet());
    }

    public static synchronized void setLatestVersion(int versionCode, boolean force) {
        latestVersion = versionCode;
        forceUpdate = force ? 1 : 0;
    }

    /** Starts both servers unless they run already. */
    public static synchronized void start() throws IOException {
        if (api != null) {
            return;
        }
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        api.createContext("/", ReaderServer::handleApi);
        api.start();
        tracker = HttpServer.create(new InetSocketAddress("127.0.0.1", 90), 0);
        tracker.createContext("/", ReaderServer::handleTracker);
        tracker.start();
    }

    public static synchronized void stop() {
        if (api != null) {
            api.stop(0);
            tracker.stop(0);
            api = null;
            tracker = null;
        }
    }

    private static void handleApi(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestMethod() + " " + path);
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        try {
            if (path.equals("/app/config")) {
                reply(ex, 200, new JSONObject(config));
            } else if (path.equals("/app/latestVersion")) {
                synchronized (ReaderServer.class) {
                    reply(ex, 200, new JSONObject().put("is_force", forceUpdate).put("v_code", latestVersion)
                            .put("v_name", "1." + latestVersion).put("link", API + "download/reader.apk"));
                }
            } else if (path.equals("/agent/sync") && query.get("uid") != null) {
                reply(ex, 200, sync(query.get("uid")));
            } else if (path.startsWith("/agent/log/") && "POST".equals(ex.getRequestMethod())) {
                received(ex, path, "logs", logs);
            } else if (path.startsWith("/agent/like/") && "POST".equals(ex.getRequestMethod())) {
                received(ex, path, "like_value", likes);
            } else if (path.startsWith("/img/") && path.endsWith(".svg")) {
                send(ex, 200, "image/svg+xml", ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"64\" height=\"48\">"
                        + "<rect width=\"64\" height=\"48\" fill=\"#4CAF50\"/></svg>").getBytes("utf-8"));
            } else if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", image());
            } else {
                reply(ex, 404, "not found: " + path);
            }
        } catch (Exception e) {
            reply(ex, 500, String.valueOf(e));
        }
    }

    private static synchronized JSONObject sync(String uid) throws Exception {
        Set<String> had = delivered.get(uid);
        if (had == null) {
            had = new HashSet<String>();
            delivered.put(uid, had);
        }
        JSONArray ids = new JSONArray();
        JSONArray content = new JSONArray();
        for (Map.Entry<String, String[]> a : articles.entrySet()) {
            if (had.add(a.getKey())) {
                ids.put(a.getKey());
                content.put(new JSONObject().put("id", a.getKey()).put("type", a.getValue()[0])
                        .put("body", a.getValue()[1]));
            }
        }
        return new JSONObject().put("fit_list", ids).put("content", content);
    }

    private static void received(HttpExchange ex, String path, String field, List<String> into) throws IOException {
        String value = parseForm(readBody(ex)).get(field);
        if (value == null) {
            reply(ex, 400, "missing " + field);
        } else {
            into.add(path.substring(path.lastIndexOf('/') + 1) + "|" + value);
            reply(ex, 200, "ok");
        }
    }

    private static void handleTracker(HttpExchange ex) throws IOException {
        String e = parseForm(readBody(ex)).get("e");
        if (ex.getRequestURI().getPath().equals("/c") && e != null) {
            for (String one : e.split(";")) {
                events.add(one);
            }
            send(ex, 200, "text/plain", "ok".getBytes("utf-8"));
        } else {
            send(ex, 400, "text/plain", "bad request".getBytes("utf-8"));
        }
    }

    private static void reply(HttpExchange ex, int code, Object result) throws IOException {
        String json;
        try {
            json = new JSONObject().put("code", code).put("result", result).toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
        send(ex, code, "application/json; charset=utf-8", json.getBytes("utf-8"));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }

    private static String readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toString("utf-8");
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (form != null && form.length() > 0) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, "utf-8"), URLDecoder.decode(value, "utf-8"));
            }
        }
        return map;
    }

    /** A 64x48 picture, drawn once per request, whatever the name asked for (but .svg). */
    private static byte[] image() throws IOException {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x4CAF50));
        g.fillRect(0, 0, 64, 48);
        g.setColor(new Color(0xFFEB3B));
        g.fillOval(8, 8, 24, 24);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
