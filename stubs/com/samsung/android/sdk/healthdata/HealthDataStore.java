// Stand-in for the Samsung Health SDK's data store connection. a is the health platform's package;
// without that app installed the connect attempt reports error 2 (platform not installed) through c.
package com.samsung.android.sdk.healthdata;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

public class HealthDataStore {
    public interface ConnectionListener {
        void onConnected();

        void onConnectionFailed(HealthConnectionErrorResult error);

        void onDisconnected();
    }

    public static String a = "com.sec.android.app.shealth";
    public static long d = 1L;

    public final Context b;
    public final Handler c;
    public long e;
    public final ServiceConnection g;
    private final ConnectionListener listener;

    public HealthDataStore(Context context, ConnectionListener connectionListener) {
        this.b = context;
        this.listener = connectionListener;
        this.c = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                listener.onConnectionFailed(new HealthConnectionErrorResult(msg.what, msg.what == 2 || msg.what == 4));
            }
        };
        this.g = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                listener.onConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                listener.onDisconnected();
            }
        };
    }

    /** Checks the health platform's signing certificate; no certificate is known here. */
    public static boolean a(Signature[] signatures) {
        return false;
    }

    /** Disconnects a bound store. */
    public void a() {
        if (e != 0) {
            e = 0;
            b.unbindService(g);
        }
    }
}
