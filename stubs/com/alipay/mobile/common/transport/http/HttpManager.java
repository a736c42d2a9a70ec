// Stand-in for the RPC layer's HTTP manager: sends HttpUrlRequests with HttpURLConnection on a worker pool.
package com.alipay.mobile.common.transport.http;

import android.content.Context;

import com.alipay.mobile.common.transport.Request;
import com.alipay.mobile.common.transport.Response;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class HttpManager {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "rpc-http");
            thread.setDaemon(true);
            return thread;
        }
    });

    public HttpManager(Context context) {
    }

    public Future<Response> execute(final Request request) {
        return EXECUTOR.submit(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                HttpUrlRequest httpRequest = (HttpUrlRequest) request;
                HttpURLConnection conn = (HttpURLConnection) new URL(httpRequest.getUrl()).openConnection();
                try {
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(20000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    for (Map.Entry<String, String> head : httpRequest.getHeaders().getHeads().entrySet()) {
                        conn.setRequestProperty(head.getKey(), head.getValue());
                    }
                    OutputStream out = conn.getOutputStream();
                    out.write(httpRequest.getReqData());
                    out.close();
                    int code = conn.getResponseCode();
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    if (in != null) {
                        byte[] buf = new byte[4096];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            body.write(buf, 0, n);
                        }
                        in.close();
                    }
                    HttpUrlHeader header = new HttpUrlHeader();
                    for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
                        if (field.getKey() != null && !field.getValue().isEmpty()) {
                            header.setHead(field.getKey(), field.getValue().get(0));
                        }
                    }
                    return new Response(code, header, body.toByteArray());
                } finally {
                    conn.disconnect();
                }
            }
        });
    }
}
