package com.alipay.android.phone.mobilesdk.apm.anr;

import android.os.Looper;

/**
 * Carries the main thread's stack at the moment it was found blocked.
 */
public class ANRError extends Error {

    private ANRError(Thread thread) {
        super("Application Not Responding: " + thread.getName() + " (state = " + thread.getState() + ")");
        setStackTrace(thread.getStackTrace());
    }

    /**
     * An error holding the stack of the main thread only.
     */
    public static ANRError NewMainOnly() {
        return new ANRError(Looper.getMainLooper().getThread());
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        // the stack is the main thread's, set in the constructor
        return this;
    }
}
