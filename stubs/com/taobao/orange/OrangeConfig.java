// Stand-in for the remote config SDK: values come from plain settings files instead of the config server.
package com.taobao.orange;

import android.app.ActivityThread;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Settings are "namespace.key=value" lines. They are read on every call from the app's asset
 * orange_config.properties and then from the file named by the system property
 * "orange.config.file" (if set), whose values win. A key found in neither gives the caller's
 * default. Listeners of a namespace are told when a read finds its values changed.
 */
public class OrangeConfig {

    public static final String ASSET_NAME = "orange_config.properties";
    public static final String FILE_PROPERTY = "orange.config.file";

    private static final OrangeConfig sInstance = new OrangeConfig();

    private final Map<String, List<OrangeConfigListenerV1>> mListeners = new HashMap<String, List<OrangeConfigListenerV1>>();
    private Properties mLast = new Properties();

    public static OrangeConfig getInstance() {
        return sInstance;
    }

    public String getConfig(String namespace, String key, String defaultValue) {
        String value = load().getProperty(namespace + "." + key);
        return value != null ? value : defaultValue;
    }

    public synchronized void registerListener(String[] namespaces, OrangeConfigListenerV1 listener) {
        for (String namespace : namespaces) {
            List<OrangeConfigListenerV1> list = mListeners.get(namespace);
            if (list == null) {
                list = new ArrayList<OrangeConfigListenerV1>();
                mListeners.put(namespace, list);
            }
            list.add(listener);
        }
    }

    private Properties load() {
        Properties props = new Properties();
        Context context = ActivityThread.currentApplication();
        if (context != null) {
            try {
                read(props, context.getAssets().open(ASSET_NAME));
            } catch (Exception e) {
                // no shipped settings
            }
        }
        String path = System.getProperty(FILE_PROPERTY);
        if (path != null && new File(path).isFile()) {
            try {
                read(props, new FileInputStream(path));
            } catch (Exception e) {
                // unreadable file: the shipped settings stay
            }
        }
        notifyChanges(props);
        return props;
    }

    private static void read(Properties props, InputStream in) throws Exception {
        try {
            props.load(in);
        } finally {
            in.close();
        }
    }

    private void notifyChanges(Properties props) {
        List<OrangeConfigListenerV1> toCall = new ArrayList<OrangeConfigListenerV1>();
        final List<String> names = new ArrayList<String>();
        synchronized (this) {
            if (props.equals(mLast)) {
                return;
            }
            for (Map.Entry<String, List<OrangeConfigListenerV1>> entry : mListeners.entrySet()) {
                if (!section(props, entry.getKey()).equals(section(mLast, entry.getKey()))) {
                    for (OrangeConfigListenerV1 listener : entry.getValue()) {
                        toCall.add(listener);
                        names.add(entry.getKey());
                    }
                }
            }
            mLast = props;
        }
        for (int i = 0; i < toCall.size(); i++) {
            toCall.get(i).onConfigUpdate(names.get(i), false);
        }
    }

    private static Map<String, String> section(Properties props, String namespace) {
        Map<String, String> result = new HashMap<String, String>();
        for (String name : props.stringPropertyNames()) {
            if (name.startsWith(namespace + ".")) {
                result.put(name, props.getProperty(name));
            }
        }
        return result;
    }
}
