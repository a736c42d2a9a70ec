// Stand-in for the health server behind the mtop request layer: a small loopback HTTP server.
package com.taobao.ecoupon.network.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Keeps per user and day what is uploaded and answers the four step APIs.
 * <p>
 * Start: {@code int port = HealthServer.start(18081);} (port 0 picks a free port). The app reads the
 * address from assets/health_server.properties ({@code health_server_url=http://127.0.0.1:18081/mtop});
 * the system property {@code health_server_url} overrides it, e.g. for a server on a free port:
 * {@code System.setProperty("health_server_url", "http://127.0.0.1:" + port + "/mtop")}.
 * Seed a user's day: {@code HealthServer.seed("10001", "2024-05-06", 8000, 10000);}; read it back with
 * {@code getDay(user, day)}. Stop (drops all data): {@code HealthServer.stop();}
 * The signed-in user is the stand-in Login's (assets/login.properties: 10001; tests: Login.setSession).
 * <p>
 * Protocol: POST JSON {"api", "v", "uid" (when the request needs a session), "data": {fields}};
 * answer {"ret": "SUCCESS" or "FAIL", "msg", "data": {...}}.
 */
public class HealthServer {

    /** One stored day of one user. */
    public static class Day {
        public int actualSteps;
        public int expectSteps;
        public String dataGenerationTime;
        public String deviceId;
    }

    private static HttpServer sServer;
    private static int sRequests;
    /** user id -> day (yyyy-MM-dd) -> what is stored. */
    private static final Map<String, TreeMap<String, Day>> sDays = new HashMap<>();

    /** Starts the server on 127.0.0.1:port (once; a second call returns the running port). */
    public static synchronized int start(int port) throws IOException {
        if (sServer == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.createContext("/mtop", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            server.start();
            sServer = server;
        }
        return sServer.getAddress().getPort();
    }

    /** Stops the server and drops all stored data. */
    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
        sRequests = 0;
        synchronized (sDays) {
            sDays.clear();
        }
    }

    /** Stores a day of a user, as an upload would. */
    public static void seed(String userId, String day, int actualSteps, int expectSteps) {
        synchronized (sDays) {
            Day d = day(userId, day);
            d.actualSteps = actualSteps;
            d.expectSteps = expectSteps;
            d.dataGenerationTime = day + " 12:00:00";
        }
    }

    /** How many requests were answered since the start. */
    public static synchronized int getRequestCount() {
        return sRequests;
    }

    /** What is stored for a user's day, or null. */
    public static Day getDay(String userId, String day) {
        synchronized (sDays) {
            TreeMap<String, Day> days = sDays.get(userId);
            return days == null ? null : days.get(day);
        }
    }

    private static Day day(String userId, String day) {
        TreeMap<String, Day> days = sDays.get(userId);
        if (days == null) {
            days = new TreeMap<>();
            sDays.put(userId, days);
        }
        Day d = days.get(day);
        if (d == null) {
            d = new Day();
            d.dataGenerationTime = day + " 00:00:00";
            days.put(day, d);
        }
        return d;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = JSON.parseObject(read(exchange.getRequestBody()));
            String api = request.getString("api");
            answer.put("api", api);
            String uid = request.getString("uid");
            JSONObject data = request.getJSONObject("data");
            if (uid == null || uid.length() == 0) {
                throw new IllegalStateException("session expired, please sign in");
            }
            synchronized (sDays) {
                answer.put("data", answer(api, uid, data == null ? new JSONObject() : data));
            }
            answer.put("ret", "SUCCESS");
            answer.put("msg", "ok");
        } catch (Exception e) {
            answer.put("ret", "FAIL");
            answer.put("msg", e.getMessage() == null ? e.toString() : e.getMessage());
        }
        synchronized (HealthServer.class) {
            sRequests++;
        }
        byte[] bytes = answer.toJSONString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static JSONObject answer(String api, String uid, JSONObject data) {
        JSONObject result = new JSONObject();
        if ("mtop.briretec.day.step".equals(api)) {
            // stepData: {"yyyy-MM-dd": {"dataGenerationTime", "actualSteps", "expectSteps"?}}
            JSONObject stepData = JSON.parseObject(data.getString("stepData"));
            if (stepData == null || stepData.isEmpty()) {
                throw new IllegalArgumentException("stepData is empty");
            }
            Day last = null;
            for (String key : stepData.keySet()) {
                JSONObject value = stepData.getJSONObject(key);
                Day d = day(uid, key);
                // A day's count only grows: the larger of the stored and the uploaded count is kept.
                d.actualSteps = Math.max(d.actualSteps, value.getIntValue("actualSteps"));
                if (value.containsKey("expectSteps")) {
                    d.expectSteps = value.getIntValue("expectSteps");
                }
                if (value.getString("dataGenerationTime") != null) {
                    d.dataGenerationTime = value.getString("dataGenerationTime");
                }
                last = d;
            }
            result.put("actualSteps", String.valueOf(last.actualSteps));
        } else if ("mtop.alijk.fmhealth.user.step.uploadstepcountforhtml".equals(api)) {
            String deviceId = data.getString("deviceId");
            if (deviceId == null || deviceId.length() == 0) {
                throw new IllegalArgumentException("deviceId is empty");
            }
            Date now = new Date();
            Day d = day(uid, new SimpleDateFormat("yyyy-MM-dd").format(now));
            d.actualSteps = Math.max(d.actualSteps, data.getIntValue("stepCount"));
            d.deviceId = deviceId;
            d.dataGenerationTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
            result.put("actualSteps", String.valueOf(d.actualSteps));
        } else if ("mtop.briretec.weekstep.statistics".equals(api)) {
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
            // The server keeps its days in GMT+8.
            dayFormat.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
            String from = dayFormat.format(new Date(data.getLongValue("queryStartDate")));
            String to = dayFormat.format(new Date(data.getLongValue("queryEndDate")));
            JSONArray items = new JSONArray();
            TreeMap<String, Day> days = sDays.get(uid);
            if (days != null && from.compareTo(to) <= 0) {
                for (Map.Entry<String, Day> entry : days.subMap(from, true, to, true).entrySet()) {
                    Day d = entry.getValue();
                    JSONObject item = new JSONObject();
                    item.put("actualSteps", d.actualSteps);
                    item.put("expectSteps", d.expectSteps);
                    // 0.7 m a step, in km with two decimals; 0.04 kcal a step.
                    item.put("distance", Math.round(d.actualSteps * 0.07) / 100.0);
                    item.put("calorie", Math.round(d.actualSteps * 0.04));
                    item.put("dataGenerationTime", d.dataGenerationTime);
                    items.add(item);
                }
            }
            result.put("result", items);
        } else if ("mtop.briretec.weekstep.getlatestexceptstep".equals(api)) {
            TreeMap<String, Day> days = sDays.get(uid);
            String latest = null;
            if (days != null) {
                for (Day d : days.descendingMap().values()) {
                    if (d.expectSteps > 0) {
                        latest = String.valueOf(d.expectSteps);
                        break;
                    }
                }
            }
            if (latest == null) {
                throw new IllegalStateException("no target steps for this user");
            }
            result.put("result", latest);
        } else {
            throw new IllegalArgumentException("unknown api: " + api);
        }
        return result;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
