// Stand-in for the Samsung Health SDK's read request: data type, filter, projections and paging.
package com.samsung.android.sdk.internal.healthdata;

import com.samsung.android.sdk.healthdata.HealthDataResolver;

import java.util.List;

public class ReadRequestImpl {
    public static class Projection {
        public String a;
        public String b;

        public Projection(String property) {
            this.a = property;
            this.b = property;
        }
    }

    final String dataType;
    final HealthDataResolver.Filter filter;
    final List<Projection> projections;

    public ReadRequestImpl(String dataType, String packageName, HealthDataResolver.Filter filter,
                           List<Projection> projections, List<String> deviceUuids, byte aliasOnly,
                           String sortOrder, long localTime, long timeBefore, int offset, int count, long timeAfter) {
        // Only the data type, filter and projections are kept. Sort order, time range and paging
        // are dropped, although the SDK's read requests honour them.
        this.dataType = dataType;
        this.filter = filter;
        this.projections = projections;
    }
}
