/*
 * Parses YAML with SafeConstructor, which builds only standard YAML types, and flattens the
 * top-level mapping into String values. Lists become one string joined by the separator constant,
 * null becomes "", and any other value uses its toString().
 */
package com.dorvotor.config.file.center.impl;

import com.dorvotor.config.file.center.constant.Constant;
import com.dorvotor.config.file.center.core.FileReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YAMLFileReader implements FileReader {
	
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, String> read(String contents) {

		Yaml yaml = new Yaml(new SafeConstructor());
		// The top-level document is cast to a Map, so the content must be a mapping.
		Map<String, Object> kvs = (Map<String, Object>) yaml.load(contents);
		Map<String, String> ret = new HashMap<String, String>();
		for (Map.Entry<String, Object>pair : kvs.entrySet()) {
			if (pair.getValue() instanceof List) {
				ArrayList<Object> val = (ArrayList<Object>) pair.getValue();
				// Example: items: [a, b] becomes "a", then Constant.YAML_VALUE_SEPARATOR_DEFAULT,
				// then "b"; this constant is used every time.
				ret.put(pair.getKey(), StringUtils.join(val.listIterator(), Constant.YAML_VALUE_SEPARATOR_DEFAULT));
				continue;
			}
			// Nested maps are stored as their toString() form, and an empty value as "".
			ret.put(pair.getKey(), null == pair.getValue() ? "" : pair.getValue().toString());
		}
		return ret;
	}

}
