/*
 * Resolves a FileReader for the file type. A bean whose name is the type takes priority. Otherwise
 * the class named by fileTypeImpl in ConfigCenter is loaded and built with its no-argument
 * constructor, and if none is named an exception is thrown. The Spring context and ConfigCenter
 * must both be set before create runs.
 */
package com.dorvotor.config.file.center.impl;

import com.dorvotor.config.file.center.core.ConfigCenter;
import com.dorvotor.config.file.center.core.FileReader;
import com.dorvotor.config.file.center.core.PropsParamAware;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.StringUtils;

public class FileReaderFactory implements ApplicationContextAware, PropsParamAware {

	private static final Logger LOGGER = Logger.getLogger(FileReaderFactory.class);
	
	private ApplicationContext springContext = null;
	private ConfigCenter configCenter        = null;
	
	/**
	 * 创建相应的fileReader对象，fileType未在spring上下文中注册时，使用配置的自定义实现类
	 * 
	 * @param fileType
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public FileReader create(String fileType) {
		
		// Bean names double as file type names, so a type matching a defined bean never reaches
		// the custom class.
		if (springContext.containsBean(fileType)) {
			return springContext.getBean(fileType, FileReader.class);
		} 
		// The custom class applies to any type without a bean, whatever the type's value.
		String fileReaderImpl = configCenter.getFileTypeImpl();
		LOGGER.info("begin to create custom file reader ! fileType :" + fileType
				+ " , parser : " + fileReaderImpl);
		// Spring's isEmpty rejects only null and "", so a whitespace-only name reaches
		// Class.forName and fails there as ClassNotFoundException.
		if (!StringUtils.isEmpty(fileReaderImpl)) {
			Class<FileReader> fileReaderClazz = null;
			try {
				fileReaderClazz = (Class<FileReader>) Class.forName(fileReaderImpl);
				// A class that does not implement FileReader fails with ClassCastException when
				// the value is returned, and that exception is not wrapped.
				return fileReaderClazz.newInstance();
			} catch (ClassNotFoundException | InstantiationException | 
					IllegalAccessException e) {
				throw new ConfigFileErrorException(e.toString(), e);
			}
		}
		throw new ConfigFileErrorException("fileType : " + fileType + " does not support!");
	}

	@Override
	public void setApplicationContext(ApplicationContext springContext) throws BeansException {
		this.springContext = springContext;
	}

	@Override
	public void setConfigFileCenterProps(ConfigCenter configCenter) {
		this.configCenter = configCenter;
	}
}
