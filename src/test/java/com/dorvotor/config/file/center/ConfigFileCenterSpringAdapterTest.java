/*
 * Checks that a Spring context loaded from spring/caller-context.xml takes its placeholder values
 * from the node /g/spring. A missing key must stop the context from loading.
 */
package com.dorvotor.config.file.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ConfigFileCenterSpringAdapterTest extends ZookeeperTestBase {

	@BeforeClass
	public static void writeDescriptor() throws Exception {
		// JUnit runs the base class's @BeforeClass first, so the server, and the connect string
		// the descriptor embeds, already exist here.
		descriptor("spring", "properties", null, null);
	}

	@Test
	public void placeholdersComeFromNode() throws Exception {
		node("/g/spring", "db.url=jdbc:h2:mem:x\ndb.user=sa");
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("spring/caller-context.xml")) {
			Map<?, ?> settings = context.getBean("settings", Map.class);
			assertEquals("jdbc:h2:mem:x", settings.get("url"));
			assertEquals("sa", settings.get("user"));
		}
	}

	@Test
	public void keyMissingFromNodeFailsContext() throws Exception {
		// Both tests share /g/spring and run in any order, so each one writes the node's full
		// contents first.
		node("/g/spring", "db.url=jdbc:h2:mem:x");
		try {
			// close is reached only if loading succeeds; then fail throws an AssertionError, which
			// the catch below does not take.
			new ClassPathXmlApplicationContext("spring/caller-context.xml").close();
			fail("context loaded without db.user");
		} catch (BeanDefinitionStoreException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("db.user"));
		}
	}
}
