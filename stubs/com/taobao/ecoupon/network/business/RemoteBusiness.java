// Stand-in for the request layer's request: sends the API name and data fields to the health server
// (address from assets/health_server.properties) and answers on the main thread.
package com.taobao.ecoupon.network.business;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.ecoupon.network.DianApiInData;
import com.taobao.ecoupon.network.IRemoteBusinessRequestListener;
import com.taobao.login4android.Login;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import mtopsdk.mtop.domain.MtopResponse;

public class RemoteBusiness {

    public static final String SETTINGS_FILE = "health_server.properties";
    public static final String KEY_URL = "health_server_url";

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "RemoteBusiness");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Context mContext;
    private final DianApiInData mInData;
    private IRemoteBusinessRequestListener mListener;
    private volatile boolean mCancelled;

    private RemoteBusiness(Context context, DianApiInData inData) {
        mContext = context;
        mInData = inData;
    }

    public static RemoteBusiness build(Context context, DianApiInData inData) {
        return new RemoteBusiness(context, inData);
    }

    public RemoteBusiness registerListener(IRemoteBusinessRequestListener listener) {
        mListener = listener;
        return this;
    }

    /** Sends the request; the answer's data becomes outClass (null when none is given). */
    public RemoteBusiness startRequest(final int requestType, final Class<?> outClass) {
        final String url = serverUrl();
        final JSONObject request = new JSONObject();
        request.put("api", mInData.getAPI_NAME());
        request.put("v", mInData.getVERSION());
        // NEED_ECODE is never read in this stub. Without a valid session, the request still goes
        // out, just with no uid.
        if (mInData.isNEED_SESSION() && Login.checkSessionValid()) {
            request.put("uid", Login.getUserId());
        }
        JSONObject data = new JSONObject();
        for (Field field : mInData.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    data.put(field.getName(), field.get(mInData));
                } catch (IllegalAccessException e) {
                    // public fields only
                }
            }
        }
        request.put("data", data);
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Object out = null;
                MtopResponse error = null;
                try {
                    JSONObject answer = JSON.parseObject(post(url, request.toJSONString()));
                    if ("SUCCESS".equals(answer.getString("ret"))) {
                        if (outClass != null && answer.getJSONObject("data") != null) {
                            out = answer.getJSONObject("data").toJavaObject(outClass);
                        }
                    } else {
                        error = new MtopResponse(mInData.getAPI_NAME(), answer.getString("ret"), answer.getString("msg"));
                    }
                } catch (Exception e) {
                    // Any failure, including an unparseable or empty answer body, is reported with
                    // the code NETWORK_ERROR.
                    error = new MtopResponse(mInData.getAPI_NAME(), "NETWORK_ERROR", "network error: " + e);
                }
                final Object result = out;
                final MtopResponse response = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled || mListener == null) {
                            return;
                        }
                        if (response == null) {
                            mListener.onSuccess(RemoteBusiness.this, mInData, requestType, result);
                        } else {
                            mListener.onError(RemoteBusiness.this, mInData, requestType, response);
                        }
                    }
                });
            }
        });
        return this;
    }

    /** No callback comes for the request after this. */
    public void cancelRequest() {
        // Only the callback is suppressed. An HTTP call that has already started still runs to its
        // end.
        mCancelled = true;
    }

    private String serverUrl() {
        String url = System.getProperty(KEY_URL);
        if (url == null) {
            Properties properties = new Properties();
            try {
                InputStream in = mContext.getAssets().open(SETTINGS_FILE);
                properties.load(in);
                in.close();
            } catch (Exception e) {
                // no settings file: the default below
            }
            url = properties.getProperty(KEY_URL, "http://127.0.0.1:18081/mtop");
        }
        return url;
    }

    private static String post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        connection.disconnect();
        return bytes.toString("UTF-8");
    }
}
