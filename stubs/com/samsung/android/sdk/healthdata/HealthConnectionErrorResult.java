// Stand-in for the Samsung Health SDK's connection error: b is the error code, c whether the
// install/enable procedure can be shown.
package com.samsung.android.sdk.healthdata;

public class HealthConnectionErrorResult {
    public final int b;
    public boolean c;

    public HealthConnectionErrorResult(int errorCode, boolean hasResolution) {
        this.b = errorCode;
        this.c = hasResolution;
    }

    /** Whether a resolution exists for the error. */
    public boolean a() {
        return c;
    }
}
