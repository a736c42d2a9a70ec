package com.taobao.alijk.utils;

import com.taobao.orange.OrangeConfig;

/**
 * Reads a remote config value through OrangeConfig; null when the key is not configured.
 */
public class JKOrangeConfigCenterUtil {

	private static JKOrangeConfigCenterUtil instance = new JKOrangeConfigCenterUtil();

	public static JKOrangeConfigCenterUtil getInstance() {
		return instance;
	}

	public String getConfig(String namespace, String key) {
		return OrangeConfig.getInstance().getConfig(namespace, key, null);
	}
}
