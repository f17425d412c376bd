/*
 * Does no parsing: the whole content is stored under the single key Constant.TOTAL_CONTENT, so
 * get(TOTAL_CONTENT) returns the raw text.
 */
package com.dorvotor.config.file.center.impl;

import com.dorvotor.config.file.center.constant.Constant;
import com.dorvotor.config.file.center.core.FileReader;

import java.util.HashMap;
import java.util.Map;

public class CommonFileReader implements FileReader {

	@Override
	public Map<String, String> read(final String contents) {
		Map<String, String> ret = new HashMap<String, String>();
		ret.put(Constant.TOTAL_CONTENT, contents);
		return ret;
	}
}
