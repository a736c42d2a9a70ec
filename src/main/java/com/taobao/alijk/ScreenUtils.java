package com.taobao.alijk;

import android.app.Activity;
import android.graphics.Rect;
import android.util.TypedValue;

public class ScreenUtils {

    /**
     * Height left for content: the window's visible frame (screen without the status bar) minus
     * the action bar.
     */
    public static int getViewHeigth(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int height = frame.height();
        if (height <= 0) {
            height = activity.getResources().getDisplayMetrics().heightPixels;
        }
        TypedValue typedValue = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.actionBarSize, typedValue, true)) {
            height -= TypedValue.complexToDimensionPixelSize(typedValue.data, activity.getResources().getDisplayMetrics());
        }
        return height;
    }
}
