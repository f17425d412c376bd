package com.dorvotor.config.file.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorvotor.config.file.center.utils.ZookeeperUtils;

import java.util.Map;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ConfigFileCenterSpringAdapterTest {

	private static TestingServer server;
	private static ZookeeperUtils zk;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new TestingServer();
		ConfigFileCenterTest.descriptor("spring", server.getConnectString(), "properties", null, null);
		zk = new ZookeeperUtils(server.getConnectString());
		zk.create("/g/spring", new byte[0]);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	@Test
	public void placeholdersComeFromNode() throws Exception {
		zk.setData("/g/spring", "db.url=jdbc:h2:mem:x\ndb.user=sa".getBytes("UTF-8"));
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("spring/caller-context.xml")) {
			Map<?, ?> settings = context.getBean("settings", Map.class);
			assertEquals("jdbc:h2:mem:x", settings.get("url"));
			assertEquals("sa", settings.get("user"));
		}
	}

	@Test
	public void keyMissingFromNodeFailsContext() throws Exception {
		zk.setData("/g/spring", "db.url=jdbc:h2:mem:x".getBytes("UTF-8"));
		try {
			new ClassPathXmlApplicationContext("spring/caller-context.xml").close();
			fail("context loaded without db.user");
		} catch (BeanDefinitionStoreException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("db.user"));
		}
	}
}
