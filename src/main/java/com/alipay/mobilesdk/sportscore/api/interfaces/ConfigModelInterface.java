package com.alipay.mobilesdk.sportscore.api.interfaces;

import com.alipay.mobilesdk.sportscore.api.config.ConfigModel.ConfigUnit;

/**
 * 配置信息的请求，查询等接口
 */
public interface ConfigModelInterface
{
	/**
	 * @param keys 配置的key
	 * @return 配置的key对应的值
	 */
	String getValueByConfigService(String keys);

	/**
	 * @param configInfoKey 配置的key
	 * @return 配置的key对应的配置单元
	 */
	ConfigUnit findConfigUnit(String configInfoKey);
}
