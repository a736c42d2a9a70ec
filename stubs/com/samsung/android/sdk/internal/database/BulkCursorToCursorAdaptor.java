// Stand-in for the Samsung Health SDK's cursor over a descriptor's window.
package com.samsung.android.sdk.internal.database;

import android.database.AbstractWindowedCursor;

public class BulkCursorToCursorAdaptor extends AbstractWindowedCursor {
    public Object a;
    public String[] b;
    public boolean c;
    public int d;

    @Override
    public String[] getColumnNames() {
        return b;
    }

    @Override
    public int getCount() {
        return d;
    }
}
