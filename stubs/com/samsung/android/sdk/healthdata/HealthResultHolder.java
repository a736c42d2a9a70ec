// Stand-in for the Samsung Health SDK's pending result: the listener gets the result once it is set.
package com.samsung.android.sdk.healthdata;

public class HealthResultHolder<T> {
    public interface ResultListener<T> {
        void onResult(T result);
    }

    private final T result;

    HealthResultHolder(T result) {
        this.result = result;
    }

    public void a(ResultListener<T> listener) {
        listener.onResult(result);
    }
}
