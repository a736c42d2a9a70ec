package com.alipay.mobile.monitor.api;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

/**
 * 
 * APMAgent对象中支持的接口
 *
 */
public interface APMAgentInMonitor {
	
	/**
	 * 获取用于性能采集的extra信息
	 * @param timestamp
	 */
	public List<Bundle> obtainExtraUsages(long timestamp);
	
	/**
	 * 取得内存泄漏信息
	 * @param contentMap
	 */
	@Deprecated
	public void noteMemoryLeak(Map<String, String> contentMap);
	
	/**
	 * 获取存储情况
	 */
	public String obtainStorageStructure();
	
	/**
	 * 断开连接
	 */
	public void disconnect();
	
	/**
	 * 开始采样服务
	 * @param launcherSchemeUrl 
	 */
	public void startSmoothnessWatch(String launcherSchemeUrl);
	
	/**
	 * 停止采样服务
	 */
	public void stopSmoothnessWatch();
	
	/**
	 * 采样服务是否还在
	 */
	public boolean isSmoothnessSampleWork();
	
}
