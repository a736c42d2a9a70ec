// Stand-in for the web container's plugin registry.
package android.taobao.windvane.jsbridge;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class WVPluginManager {

    private static final Map<String, Class<? extends WVApiPlugin>> sPlugins = new HashMap<String, Class<? extends WVApiPlugin>>();

    public static synchronized void registerPlugin(String name, Class<? extends WVApiPlugin> pluginClass) {
        sPlugins.put(name, pluginClass);
    }

    /** The container's part: a new instance of the plugin registered under name, given the context; null if none. */
    public static synchronized WVApiPlugin createPlugin(String name, Context context) {
        Class<? extends WVApiPlugin> pluginClass = sPlugins.get(name);
        if (pluginClass == null) {
            return null;
        }
        try {
            WVApiPlugin plugin = pluginClass.newInstance();
            plugin.initialize(context);
            return plugin;
        } catch (Exception e) {
            return null;
        }
    }
}
