package com.alipay.android.phone.mobilesdk.apm.storage;

import android.content.Context;
import android.os.Bundle;

import java.io.File;

/**
 * Measures the app's folders: its data folder and its folder on external storage.
 */
public class StorageProcessor {

    /**
     * The data folder as a tree, one line per file or folder: two spaces per level, the name
     * ("/" after a folder) and its size in bytes.
     */
    public String getFolderTree(Context context) {
        StringBuilder sb = new StringBuilder();
        appendTree(sb, getDataDir(context), 0);
        return sb.toString();
    }

    /**
     * Sizes in bytes of the data folder and its usual parts, the external folder and the free
     * internal space.
     */
    public Bundle getCurrentStorageUsage(Context context) {
        File dataDir = getDataDir(context);
        Bundle bundle = new Bundle();
        bundle.putString("dataSize", String.valueOf(sizeOf(dataDir)));
        bundle.putString("filesSize", String.valueOf(sizeOf(context.getFilesDir())));
        bundle.putString("cacheSize", String.valueOf(sizeOf(context.getCacheDir())));
        bundle.putString("databasesSize", String.valueOf(sizeOf(new File(dataDir, "databases"))));
        bundle.putString("sharedPrefsSize", String.valueOf(sizeOf(new File(dataDir, "shared_prefs"))));
        bundle.putString("externalSize", String.valueOf(sizeOf(getExternalDir(context))));
        bundle.putString("freeSpace", String.valueOf(dataDir.getFreeSpace()));
        return bundle;
    }

    /**
     * "data/name:size;" for each entry of the data folder, then "external/name:size;" for each
     * entry of the external folder.
     */
    public String getOverview(Context context) {
        StringBuilder sb = new StringBuilder();
        appendEntries(sb, "data", getDataDir(context));
        appendEntries(sb, "external", getExternalDir(context));
        return sb.toString();
    }

    private static File getDataDir(Context context) {
        String dataDir = context.getApplicationInfo().dataDir;
        return dataDir != null ? new File(dataDir) : context.getFilesDir().getParentFile();
    }

    private static File getExternalDir(Context context) {
        File files = context.getExternalFilesDir(null);
        return files != null ? files.getParentFile() : null;
    }

    private static void appendEntries(StringBuilder sb, String prefix, File dir) {
        File[] children = dir != null ? dir.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                sb.append(prefix).append('/').append(child.getName()).append(':').append(sizeOf(child)).append(';');
            }
        }
    }

    private static void appendTree(StringBuilder sb, File file, int depth) {
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        sb.append(file.getName());
        if (file.isDirectory()) {
            sb.append('/');
        }
        sb.append(' ').append(sizeOf(file)).append('\n');
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                appendTree(sb, child, depth + 1);
            }
        }
    }

    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }
}
