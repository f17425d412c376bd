package com.dorvotor.config.file.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dorvotor.config.file.center.core.ConfigFileCenter;
import com.dorvotor.config.file.center.core.FileReader;
import com.dorvotor.config.file.center.impl.ConfigFileErrorException;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ConfigFileCenterTest extends ZookeeperTestBase {

	/** A caller's own reader: the whole node text, upper-cased, under "text". */
	public static class UpperCaseReader implements FileReader {
		@Override
		public Map<String, String> read(String contents) {
			return Collections.singletonMap("text", contents.toUpperCase());
		}
	}

	@Test
	public void readsPropertiesNodeFromEachDescriptorPathForm() throws Exception {
		File file = descriptor("props", "properties", null, null);
		node("/g/props", "a=1\nb=two");
		Map<String, String> expected = new HashMap<>();
		expected.put("a", "1");
		expected.put("b", "two");
		for (String path : new String[] { "classpath:/conf/props.xml", file.getPath(), "/conf/props.xml" }) {
			ConfigFileCenter center = new ConfigFileCenter(path);
			assertEquals("1", center.get("a"));
			assertEquals(expected, center.dumpToMap());
		}
	}

	@Test
	public void readsModuleNode() throws Exception {
		descriptor("modular", "properties", null, null);
		node("/g/modular/web", "port=8080");
		assertEquals("8080", new ConfigFileCenter("classpath:/conf/modular.xml", "web").get("port"));
	}

	@Test
	public void readsYamlCommonAndCustomTypes() throws Exception {
		descriptor("yml", "yaml", null, null);
		node("/g/yml", "name: app\nhosts:\n  - h1\n  - h2\n");
		ConfigFileCenter yaml = new ConfigFileCenter("classpath:/conf/yml.xml");
		assertEquals("app", yaml.get("name"));
		assertEquals("h1\u0001h2", yaml.get("hosts"));

		descriptor("whole", "common", null, null);
		node("/g/whole", "any text\nx=y");
		assertEquals("any text\nx=y", new ConfigFileCenter("classpath:/conf/whole.xml").get("content"));

		descriptor("custom", "upper", UpperCaseReader.class.getName(), null);
		node("/g/custom", "abc");
		assertEquals("ABC", new ConfigFileCenter("classpath:/conf/custom.xml").get("text"));
	}

	@Test
	public void liveChangeReachesCallbackAndHolder() throws Exception {
		descriptor("live", "properties", null, null);
		node("/g/live", "a=1\nb=2");
		final Map<String, String> called = new HashMap<>();
		final ConfigFileCenter center = new ConfigFileCenter("classpath:/conf/live.xml",
				new ConfigFileCenter.ConfigChangeCallBack() {
					@Override
					public void call(Map<String, String> kvs) {
						synchronized (called) {
							called.clear();
							called.putAll(kvs);
						}
					}
				});
		assertEquals("2", center.get("b"));
		node("/g/live", "a=changed");
		await(() -> "changed".equals(center.get("a")));
		synchronized (called) {
			assertEquals(Collections.singletonMap("a", "changed"), called);
		}
		assertNull(center.get("b"));
	}

	@Test
	public void errorsEndInConfigFileErrorException() throws Exception {
		descriptor("unknown", "toml", null, null);
		node("/g/unknown", "a=1");
		descriptor("absent", "properties", null, null);
		for (String path : new String[] { "/no/such/descriptor.xml", "classpath:/conf/unknown.xml",
				"classpath:/conf/absent.xml" }) {
			try {
				new ConfigFileCenter(path);
				fail("no error for " + path);
			} catch (ConfigFileErrorException expected) {
			}
		}
	}
}
