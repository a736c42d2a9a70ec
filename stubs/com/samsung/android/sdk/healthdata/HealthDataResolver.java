// Stand-in for the Samsung Health SDK's data resolver: filters, read requests and read results.
// Without the health app there are no rows, so a read answers an empty result.
package com.samsung.android.sdk.healthdata;

import com.samsung.android.sdk.internal.database.BulkCursorDescriptor;
import com.samsung.android.sdk.internal.healthdata.ReadRequestImpl;

import java.util.ArrayList;
import java.util.List;

public class HealthDataResolver {
    public enum SortOrder {
        ASC, DESC;

        public String toSqlLiteral() {
            return name();
        }
    }

    public static class Filter {
        final String expression;

        Filter(String expression) {
            this.expression = expression;
        }

        /** Both filters. */
        public static Filter a(Filter left, Filter right) {
            return new Filter("(" + left.expression + ") AND (" + right.expression + ")");
        }

        /** property &lt; value. */
        public static Filter a(String property, long value) {
            return new Filter(property + " < " + value);
        }

        /** property &gt;= value. */
        public static Filter b(String property, long value) {
            return new Filter(property + " >= " + value);
        }
    }

    public static class ReadResult {
        public BulkCursorDescriptor a;
        public boolean b;
    }

    public static class ReadRequest {
        public static class Builder {
            public String a;
            public String b;
            public Filter c;
            public String d;
            public SortOrder e;
            public List<String> f;
            public long g;
            public long h;
            public int i;
            public int j;
            public int k;
            public String[] l;
            public List<ReadRequestImpl.Projection> m = new ArrayList<>();
            public String n;
            public String o;
            public long p;
            public boolean q;
            public boolean r;
        }
    }

    public HealthDataResolver(HealthDataStore store) {
    }

    /**
     * The request is ignored and the holder carries an empty ReadResult with no cursor descriptor,
     * unlike Samsung Health's resolver, which reads the requested rows from the connected health
     * app.
     */
    public HealthResultHolder<ReadResult> a(ReadRequestImpl request) {
        return new HealthResultHolder<>(new ReadResult());
    }
}
