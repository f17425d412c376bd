/*
 * Chooses the ConfigureHolder bean by the holder type name in ConfigCenter, falling back to
 * Constant.DEFAULT_CONFIGURE_HOLDER_TYPE when that name is blank. Spring supplies the context, and
 * ConfigFileCenter supplies the ConfigCenter after the context starts; create needs both.
 */
package com.dorvotor.config.file.center.impl;

import com.dorvotor.config.file.center.constant.Constant;
import com.dorvotor.config.file.center.core.ConfigCenter;
import com.dorvotor.config.file.center.core.ConfigureHolder;
import com.dorvotor.config.file.center.core.PropsParamAware;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ConfigureHolderFactory implements ApplicationContextAware, PropsParamAware {

	private ConfigCenter configCenter      = null;
	private ApplicationContext springContext = null;
	
	/**
	 * 通过传入的配置参数生成相应的ConfigureHolder
	 * @return
	 */
	public ConfigureHolder create() {
		
		// Blank means null, empty or whitespace only; for example, "  " selects the default name.
		String type = StringUtils.isBlank(configCenter.getHolderType()) ? Constant.DEFAULT_CONFIGURE_HOLDER_TYPE :
			configCenter.getHolderType();
		// getBean throws if no bean has that name or it is not a ConfigureHolder; the bean's scope
		// decides whether the instance is shared.
		return springContext.getBean(type, ConfigureHolder.class);
	}
	
	@Override
	public void setConfigFileCenterProps(ConfigCenter configCenter) {
		this.configCenter = configCenter;
	}

	
	@Override
	public void setApplicationContext(ApplicationContext springContext) throws BeansException {
		this.springContext = springContext;	
	}

}
