// Stand-in for the step-counter RPC server: keeps the uploaded step ranges per user and device in
// memory on loopback and answers query/upload from them.
package com.alipay.mobilelbs.rpc.stepcounter.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobilelbs.rpc.stepcounter.StepCounterQueryRequest;
import com.alipay.mobilelbs.rpc.stepcounter.StepCounterQueryResponse;
import com.alipay.mobilelbs.rpc.stepcounter.StepCounterUploadRequest;
import com.alipay.mobilelbs.rpc.stepcounter.StepCounterUploadResponse;
import com.alipay.mpaas.stepcounter.core.model.DeviceStepInfo;
import com.alipay.mpaas.stepcounter.core.model.StepCounterDeviceInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

public class StepCounterServer {
    public static final int PORT = 18082;

    private static HttpServer server;

    /** userId -> "deviceId|type" -> uploaded ranges. */
    private static final Map<String, Map<String, List<DeviceStepInfo>>> STORE = new LinkedHashMap<>();

    /** Starts on 127.0.0.1:18082 with an empty store; does nothing if already running. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        STORE.clear();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", StepCounterServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            String operation = String.valueOf(exchange.getRequestHeaders().getFirst("Operation-Type"));
            JSONArray args = JSON.parseArray(body.toString("UTF-8"));
            Object result;
            if (operation.endsWith(".query")) {
                result = query(args.getObject(0, StepCounterQueryRequest.class));
            } else if (operation.endsWith(".upload")) {
                result = upload(args.getObject(0, StepCounterUploadRequest.class));
            } else {
                throw new IllegalArgumentException("unknown operation " + operation);
            }
            answer.put("resultStatus", 1000);
            answer.put("result", JSON.toJSONString(result));
        } catch (Exception e) {
            answer.put("resultStatus", 3000);
            answer.put("memo", String.valueOf(e.getMessage()));
        }
        byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    static synchronized StepCounterUploadResponse upload(StepCounterUploadRequest request) {
        StepCounterUploadResponse response = new StepCounterUploadResponse();
        if (request.userId == null || request.userId.isEmpty()) {
            response.memo = "no user";
            return response;
        }
        Map<String, List<DeviceStepInfo>> devices = STORE.get(request.userId);
        if (devices == null) {
            devices = new LinkedHashMap<>();
            STORE.put(request.userId, devices);
        }
        if (request.steps != null) {
            for (DeviceStepInfo step : request.steps) {
                String key = step.deviceId + "|" + step.type;
                List<DeviceStepInfo> ranges = devices.get(key);
                if (ranges == null) {
                    ranges = new ArrayList<>();
                    devices.put(key, ranges);
                }
                ranges.add(step);
            }
        }
        response.success = true;
        response.totalStep = (int) today(devices, zone(request.timezone))[0];
        response.serverTime = System.currentTimeMillis();
        return response;
    }

    static synchronized StepCounterQueryResponse query(StepCounterQueryRequest request) {
        StepCounterQueryResponse response = new StepCounterQueryResponse();
        response.success = true;
        response.devices = new ArrayList<>();
        if (request.userId == null || request.userId.isEmpty()) {
            response.memo = "no user";
            return response;
        }
        response.status = 1;
        Map<String, List<DeviceStepInfo>> devices = STORE.get(request.userId);
        if (devices == null) {
            return response;
        }
        long[] today = today(devices, zone(request.timezone));
        response.dailyCount = (int) today[0];
        response.dailyCountUpdateTime = today[1];
        for (List<DeviceStepInfo> ranges : devices.values()) {
            StepCounterDeviceInfo info = new StepCounterDeviceInfo();
            info.deviceId = ranges.get(0).deviceId;
            info.type = ranges.get(0).type;
            for (DeviceStepInfo range : ranges) {
                info.lastRecordTime = Math.max(info.lastRecordTime, range.endTime);
            }
            response.devices.add(info);
        }
        return response;
    }

    private static TimeZone zone(String id) {
        return id == null ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    }

    /** {sum of the counts of ranges ending today, latest end time among them (0 if none)}. */
    private static long[] today(Map<String, List<DeviceStepInfo>> devices, TimeZone zone) {
        Calendar start = Calendar.getInstance(zone);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        long from = start.getTimeInMillis();
        start.add(Calendar.DATE, 1);
        long to = start.getTimeInMillis();
        long total = 0;
        long updated = 0;
        for (List<DeviceStepInfo> ranges : devices.values()) {
            for (DeviceStepInfo range : ranges) {
                if (range.endTime >= from && range.endTime < to) {
                    total += range.count;
                    updated = Math.max(updated, range.endTime);
                }
            }
        }
        return new long[]{total, updated};
    }
}
