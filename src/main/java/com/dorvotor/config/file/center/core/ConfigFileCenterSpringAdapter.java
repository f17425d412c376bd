/*
 * Feeds Spring ${} placeholders from a ConfigFileCenter snapshot instead of property files.
 * Because mergeProperties is overridden, only the center's entries are used, and
 * setConfigFileCenter must be called before Spring processes placeholders.
 */
package com.dorvotor.config.file.center.core;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * 用作spring上下文注入用，注入后可在springConfig中使用${}来获取zookeeper上配置的参数
 * 
 */
public class ConfigFileCenterSpringAdapter extends PropertyPlaceholderConfigurer {
	
	private ConfigFileCenter configFileCenter = null;
	
	public ConfigFileCenter getConfigFileCenter() {
		return configFileCenter;
	}

	public void setConfigFileCenter(ConfigFileCenter configFileCenter) {
		this.configFileCenter = configFileCenter;
	}

	@Override
	protected Properties mergeProperties() throws IOException {
		Properties props = new Properties();
		
		// The map is a snapshot copy, so later changes reach placeholders only if they are
		// resolved again.
		Map<String, String> kvs = configFileCenter.dumpToMap();
		for (Map.Entry<String, String>kvPairs : kvs.entrySet()) {
			props.put(kvPairs.getKey(), kvPairs.getValue());
		}
		return props;
	}	
}
