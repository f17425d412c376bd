/*
 * Marker through which ConfigFileCenter.initSpring passes the parsed ConfigCenter to each
 * implementing bean.
 */
package com.dorvotor.config.file.center.core;

/**
 * 无实际动作，主要用作为spring容器注入的标识
 * 
 */
public interface PropsParamAware {
	
	public void setConfigFileCenterProps(final ConfigCenter configCenter);
}
