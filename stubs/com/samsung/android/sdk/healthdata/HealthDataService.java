// Stand-in for the Samsung Health SDK's service initialiser: a marks it initialised.
package com.samsung.android.sdk.healthdata;

import android.content.Context;

public class HealthDataService {
    public static boolean a;

    public static void a(Context context) throws Exception {
        a = context != null;
    }
}
