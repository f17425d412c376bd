package com.dorvotor.config.file.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dorvotor.config.file.center.core.ConfigFileCenter;
import com.dorvotor.config.file.center.core.FileReader;
import com.dorvotor.config.file.center.impl.ConfigFileErrorException;
import com.dorvotor.config.file.center.utils.ZookeeperUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigFileCenterTest {

	private static TestingServer server;
	private static ZookeeperUtils zk;

	/** A caller's own reader: the whole node text, upper-cased, under "text". */
	public static class UpperCaseReader implements FileReader {
		@Override
		public Map<String, String> read(String contents) {
			return Collections.singletonMap("text", contents.toUpperCase());
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = new TestingServer();
		zk = new ZookeeperUtils(server.getConnectString());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	/** Writes the descriptor conf/NAME.xml under the test classpath root and returns the file. */
	public static File descriptor(String name, String connect, String type, String impl, String holder)
			throws Exception {
		File file = new File(ConfigFileCenterTest.class.getResource("/").getPath(), "conf/" + name + ".xml");
		file.getParentFile().mkdirs();
		String xml = "<configCenter><project.group>g</project.group><project.name>" + name
				+ "</project.name><config.center.path>" + connect + "</config.center.path><config.file.type>"
				+ type + "</config.file.type>" + (impl == null ? "" : "<config.file.type.impl>" + impl
				+ "</config.file.type.impl>") + (holder == null ? "" : "<config.holder.type>" + holder
				+ "</config.holder.type>") + "</configCenter>";
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Waits up to ten seconds for the condition. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not reached");
			}
			Thread.sleep(50);
		}
	}

	private static void node(String path, String data) {
		zk.create(path, data.getBytes(StandardCharsets.UTF_8));
		zk.setData(path, data.getBytes(StandardCharsets.UTF_8));
	}

	private File descriptor(String name, String type, String impl) throws Exception {
		return descriptor(name, server.getConnectString(), type, impl, null);
	}

	@Test
	public void readsPropertiesNodeFromEachDescriptorPathForm() throws Exception {
		File file = descriptor("props", "properties", null);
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
		descriptor("modular", "properties", null);
		node("/g/modular/web", "port=8080");
		assertEquals("8080", new ConfigFileCenter("classpath:/conf/modular.xml", "web").get("port"));
	}

	@Test
	public void readsYamlCommonAndCustomTypes() throws Exception {
		descriptor("yml", "yaml", null);
		node("/g/yml", "name: app\nhosts:\n  - h1\n  - h2\n");
		ConfigFileCenter yaml = new ConfigFileCenter("classpath:/conf/yml.xml");
		assertEquals("app", yaml.get("name"));
		assertEquals("h1\u0001h2", yaml.get("hosts"));

		descriptor("whole", "common", null);
		node("/g/whole", "any text\nx=y");
		assertEquals("any text\nx=y", new ConfigFileCenter("classpath:/conf/whole.xml").get("content"));

		descriptor("custom", "upper", UpperCaseReader.class.getName());
		node("/g/custom", "abc");
		assertEquals("ABC", new ConfigFileCenter("classpath:/conf/custom.xml").get("text"));
	}

	@Test
	public void liveChangeReachesCallbackAndHolder() throws Exception {
		descriptor("live", "properties", null);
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
		descriptor("unknown", "toml", null);
		node("/g/unknown", "a=1");
		descriptor("absent", "properties", null);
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
