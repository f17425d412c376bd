package com.dorvotor.config.file.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dorvotor.config.file.center.core.ConfigFileCenter;
import com.dorvotor.config.file.center.core.FileReader;
import com.dorvotor.config.file.center.impl.ConfigFileErrorException;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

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
	public void readsClasspathDescriptorFromAJar() throws Exception {
		File descriptor = descriptor("jarred", "properties", null, null);
		node("/g/jarred", "a=1");
		// the library's classes and the descriptor in one jar, loaded beside the dependencies' jars only
		Path classes = Paths.get(ConfigFileCenter.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File jar = new File(classes.getParent().toFile(), "jarred.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
				Stream<Path> files = Files.walk(classes)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, out);
			}
			out.putNextEntry(new JarEntry("conf/jarred.xml"));
			Files.copy(descriptor.toPath(), out);
		}
		List<URL> urls = new ArrayList<>(Collections.singletonList(jar.toURI().toURL()));
		for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
				.split(File.pathSeparator)) {
			if (entry.endsWith(".jar")) {
				urls.add(new File(entry).toURI().toURL());
			}
		}
		ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
		ClassLoader caller = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(loader);
		try {
			Class<?> type = loader.loadClass(ConfigFileCenter.class.getName());
			Object center = type.getConstructor(String.class).newInstance("classpath:/conf/jarred.xml");
			assertEquals("1", type.getMethod("get", String.class).invoke(center, "a"));
		} finally {
			Thread.currentThread().setContextClassLoader(caller);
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
		node("/g/yml", "name: app\nempty:\nhosts:\n  - h1\n  - h2\n");
		ConfigFileCenter yaml = new ConfigFileCenter("classpath:/conf/yml.xml");
		assertEquals("app", yaml.get("name"));
		assertEquals("", yaml.get("empty"));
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
		final List<Map<String, String>> called = Collections.synchronizedList(new ArrayList<>());
		final ConfigFileCenter center = new ConfigFileCenter("classpath:/conf/live.xml",
				new ConfigFileCenter.ConfigChangeCallBack() {
					@Override
					public void call(Map<String, String> kvs) {
						called.add(kvs);
					}
				});
		assertEquals("2", center.get("b"));
		node("/g/live", "a=changed");
		await(() -> "changed".equals(center.get("a")));
		// the watch's first load brings no change, so only the change is called back
		assertEquals(Collections.singletonList(Collections.singletonMap("a", "changed")), called);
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
