// Stand-in for the RPC factory: an interface proxy whose calls are posted as JSON through the
// Config's Transport to the Config's URL and read back as the method's declared return type.
package com.alipay.mobile.common.rpcs;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.common.transport.Response;
import com.alipay.mobile.common.transport.http.HttpUrlRequest;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class RpcFactory {
    /** Result status of a call the gateway handled. */
    public static final int RESULT_OK = 1000;

    private final Config config;
    private Context context;

    public RpcFactory(Config config) {
        this.config = config;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    public <T> T getRpcProxy(final Class<T> clazz) {
        return (T) Proxy.newProxyInstance(clazz.getClassLoader(), new Class[]{clazz}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                return call(clazz.getSimpleName() + "." + method.getName(), method, args);
            }
        });
    }

    private Object call(String operationType, Method method, Object[] args) throws Exception {
        byte[] body = JSON.toJSONString(args == null ? new Object[0] : args).getBytes(StandardCharsets.UTF_8);
        if (config.isCompress()) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(zipped);
            gzip.write(body);
            gzip.close();
            body = zipped.toByteArray();
        }
        HttpUrlRequest request = new HttpUrlRequest(config.getUrl(), body);
        request.addHeader("Content-Type", "application/json;charset=utf-8");
        request.addHeader("Operation-Type", operationType);
        request.addHeader("AppKey", config.getAppKey());
        if (config.isCompress()) {
            request.addHeader("Content-Encoding", "gzip");
        }
        config.addExtHeaders(request);
        Response response = config.getTransport().execute(request).get();
        for (Map.Entry<String, String> head : response.getHeader().getHeads().entrySet()) {
            config.giveResponseHeader(head.getKey(), response.getHeader());
        }
        if (response.getCode() != 200) {
            throw new IllegalStateException("rpc " + operationType + " http " + response.getCode());
        }
        JSONObject result = JSON.parseObject(new String(response.getResData(), StandardCharsets.UTF_8));
        if (result.getIntValue("resultStatus") != RESULT_OK) {
            throw new IllegalStateException("rpc " + operationType + " status " + result.getIntValue("resultStatus")
                    + ": " + result.getString("memo"));
        }
        String data = result.getString("result");
        return data == null ? null : JSON.parseObject(data, method.getGenericReturnType());
    }
}
