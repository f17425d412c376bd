/*
 * Parses the content in java.util.Properties format and copies each key and value into a plain
 * String map.
 */
package com.dorvotor.config.file.center.impl;

import com.dorvotor.config.file.center.core.FileReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertyFileReader implements FileReader {

	@Override
	public Map<String, String> read(final String contents) {
		
		Properties props = new Properties();
		StringReader reader = new StringReader(contents);
		try {
			// Properties.load handles comments, escapes and line continuations; an IOException is
			// wrapped.
			props.load(reader);
		} catch(IOException e) {
			throw new ConfigFileErrorException(e.toString(), e);
		}
		Map<String, String> ret = new HashMap<String, String>();
		// For a repeated key the later line wins, so "a=1\na=2" yields a=2.
		for (Map.Entry<Object, Object>pair : props.entrySet()) {
			ret.put((String)pair.getKey(), (String)pair.getValue());
		}
		return ret;
	}
	
	

}
