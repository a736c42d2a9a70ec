// Stand-in for the Samsung Health SDK's cursor descriptor: column names, row count and the window.
package com.samsung.android.sdk.internal.database;

import android.database.CursorWindow;

public class BulkCursorDescriptor {
    public Object a;
    public String[] b;
    public boolean c;
    public int d;
    public CursorWindow e;
}
