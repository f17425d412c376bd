package com.dorvotor.config.file.center.core;

import java.util.Map;

/**
 * Turns raw node text into key/value pairs; each format has its own implementation.
 */
public interface FileReader {

	/**
	 * 解析传入的内容，返回一个Map<String, String>对象，每个Entry都是一个配置
	 * @param contents
	 * @return
	 */
	public Map<String, String> read(final String contents);
}
