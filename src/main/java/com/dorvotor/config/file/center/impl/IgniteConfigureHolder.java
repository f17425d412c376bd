/*
 * Stores configuration in an Apache Ignite cache rather than a local map. init starts an Ignite
 * node with a fixed grid name and a local-mode cache named after the group and project, so
 * setConfigFileCenterProps must run before init; ConfigFileCenter ensures this by injecting props
 * in initSpring before initComponent. The other methods read and write the cache directly and need
 * no locks of their own.
 */
package com.dorvotor.config.file.center.impl;

import com.dorvotor.config.file.center.core.ConfigCenter;
import com.dorvotor.config.file.center.core.ConfigureHolder;
import com.dorvotor.config.file.center.core.PropsParamAware;

import java.util.HashMap;
import java.util.Map;

import javax.cache.Cache;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;

public class IgniteConfigureHolder implements ConfigureHolder, PropsParamAware {
	
	private static final String IGNITE_NAME = "CONFIG_IGNITE_CENTER";

	private ConfigCenter configCenter        = null;
	private IgniteCache<String, String> cache = null;

	@Override
	public void init() {
		IgniteConfiguration igniteConfig = new IgniteConfiguration();
		igniteConfig.setGridName(IGNITE_NAME);
		CacheConfiguration<String, String> cacheConfig = new CacheConfiguration<String, String>();
		// Example: group "g" and project "p" give the cache name "/g/p"; the module name plays no
		// part.
		String cacheName = "/" + configCenter.getProjectGroup() + "/" + configCenter.getProjectName();
		cacheConfig.setName(cacheName);
		// LOCAL mode keeps the entries only on this node.
		cacheConfig.setCacheMode(CacheMode.LOCAL);
		igniteConfig.setCacheConfiguration(new CacheConfiguration[]{ cacheConfig });
		
		Ignite ignite = Ignition.start(igniteConfig);
		// The cache is found by the same name it was configured with above.
		cache = ignite.cache(cacheName);
	}
	
	@Override
	public String get(String key) {
		return cache.get(key);
	}

	@Override
	public void put(String key, String val) {
		cache.put(key, val);
	}

	@Override
	public void setConfigFileCenterProps(ConfigCenter configCenter) {
		this.configCenter = configCenter;
	}

	@Override
	public Map<String, String> dumpToMap() {
		Map<String, String> ret = new HashMap<String, String>();
		// Copies every cache entry into a new HashMap, so the result does not change with the
		// cache.
		for (Cache.Entry<String, String> entry : cache) {
			ret.put(entry.getKey(), entry.getValue());
		}
		return ret;
	}

	@Override
	public void clear() {
		cache.clear();
	}
}
