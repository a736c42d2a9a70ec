/*
 * Serves IAPMInnerService to the clients that bind to it, reporting the CPU time, thread count and
 * heap use of the process the service runs in. Each call returns a one-element list whose values
 * are all strings.
 */
package com.alipay.android.phone.mobilesdk.apm.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.os.IBinder;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * Bound service answering the extra usages: what the process it runs in uses.
 */
public class APMInnerService extends Service {

    private final IAPMInnerService.Stub mBinder = new IAPMInnerService.Stub() {
        @Override
        public List<Bundle> obtainExtraUsages(long deltaElapsed) {
            Runtime runtime = Runtime.getRuntime();
            Bundle usage = new Bundle();
            usage.putString("pid", String.valueOf(Process.myPid()));
            // deltaElapsed is only echoed back; nothing here computes with it.
            usage.putString("deltaElapsed", String.valueOf(deltaElapsed));
            usage.putString("cpuTimeMs", String.valueOf(Process.getElapsedCpuTime()));
            // Thread.activeCount estimates the threads in the current thread's group, which here
            // is the binder thread handling the call.
            usage.putString("threadCount", String.valueOf(Thread.activeCount()));
            usage.putString("javaHeapKB", String.valueOf((runtime.totalMemory() - runtime.freeMemory()) / 1024));
            usage.putString("nativeHeapKB", String.valueOf(Debug.getNativeHeapAllocatedSize() / 1024));
            List<Bundle> usages = new ArrayList<Bundle>();
            usages.add(usage);
            return usages;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
