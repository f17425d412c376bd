package com.dorvotor.config.file.center.core;

import java.util.Map;

/**
 * Thread-safe store for the current config values, shared with the change monitor.
 */
public interface ConfigureHolder {

	/**
	 * 获取配置
	 * @param key
	 * @return
	 */
	public String get(final String key);
	
	/**
	 * 放置配置
	 * @param key
	 * @param val
	 */
	public void put(final String key, final String val);
	
	/**
	 * 用于根据不同实现，进行不同的相应初始化化操作
	 */
	public void init();
	
	/**
	 * 转化成Map<String, String>
	 * @return
	 */
	public Map<String, String> dumpToMap();
	
	/**
	 * 清除cache里的数据
	 */
	public void clear();
}
