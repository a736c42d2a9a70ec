/*
 * Base for monitors that install a hook once and keep lists of HookedStats per id. hookOperation
 * sets the flag before calling the subclass's hookOperationOnce, so a hook that throws is logged
 * and never retried. getOperationStats returns null when the map is unset or the id is empty.
 * Otherwise it creates one list per id on first request, looking up again under the instance lock
 * so that concurrent callers for a new id share one list.
 */
package com.alipay.android.phone.mobilesdk.apm.util;

import android.text.TextUtils;

import com.alipay.mobile.common.logging.api.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class HookedMonitor {
    
    protected boolean                    isHookOperation;
    protected Map<String, List<HookedStats>>      operationStats;
    
    public List<HookedStats> getOperationStats(String id) {
        List<HookedStats> list = null;
        if (operationStats != null && !TextUtils.isEmpty(id)) {
            list = operationStats.get(id);
            if (list == null) {
                synchronized (this) {
                    list = operationStats.get(id);
                    if (list == null) {
                        list = new ArrayList<HookedStats>();
                        operationStats.put(id, list);
                    }
                }
            }
        }
        return list;
    }
    
    protected abstract void hookOperationOnce() throws Throwable;
    
    public void hookOperation() {
        if (!isHookOperation) {
            isHookOperation = true;
            try {
                hookOperationOnce();
            } catch (Throwable t) {
                LoggerFactory.getTraceLogger().error("HookedMonitor", "hookOperation", t);
            }
        }
    }

}
