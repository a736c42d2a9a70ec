package com.taobao.alijk.utils;

import android.widget.Toast;

import com.taobao.alijk.GlobalConfig;

public class MessageUtils {

    /**
     * Shows a short toast in the application's context.
     */
    public static void showToast(String message) {
        Toast.makeText(GlobalConfig.getApplication(), message, Toast.LENGTH_SHORT).show();
    }
}
