// Stand-in for the Samsung Health SDK's permission manager: without the health app nothing is granted.
package com.samsung.android.sdk.healthdata;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HealthPermissionManager {
    public enum PermissionType {
        READ, WRITE
    }

    public static class PermissionKey {
        final String dataType;
        final PermissionType type;

        public PermissionKey(String dataType, PermissionType type) {
            this.dataType = dataType;
            this.type = type;
        }
    }

    public static class PermissionResult {
        public Bundle a;

        PermissionResult(Bundle grants) {
            this.a = grants;
        }
    }

    public HealthPermissionManager(HealthDataStore store) {
    }

    /** Grant state of each key. */
    public Map<PermissionKey, Boolean> a(Set<PermissionKey> keys) {
        Map<PermissionKey, Boolean> result = new HashMap<>();
        for (PermissionKey key : keys) {
            result.put(key, Boolean.FALSE);
        }
        return result;
    }

    /** Asks the user for the keys; the answer is that nothing was granted. */
    public HealthResultHolder<PermissionResult> a(Set<PermissionKey> keys, Activity activity) {
        Bundle grants = new Bundle();
        for (PermissionKey key : keys) {
            grants.putBoolean(key.dataType + "|" + key.type, false);
        }
        return new HealthResultHolder<>(new PermissionResult(grants));
    }

    /** Grant state read from a permission result. */
    public static Map<PermissionKey, Boolean> a(Bundle grants) {
        Map<PermissionKey, Boolean> result = new HashMap<>();
        for (String name : grants.keySet()) {
            String[] parts = name.split("\\|");
            result.put(new PermissionKey(parts[0], PermissionType.valueOf(parts[1])), grants.getBoolean(name));
        }
        return result;
    }
}
