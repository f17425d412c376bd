/*
 * Runs a ConfigFileCenter whose descriptor picks the igniteHolder holder type. It checks that
 * values are read, and that a rewritten node replaces the held map as a whole.
 */
package com.dorvotor.config.file.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorvotor.config.file.center.core.ConfigFileCenter;

import java.util.Collections;

import org.apache.ignite.Ignition;
import org.junit.Test;

public class IgniteConfigureHolderTest extends ZookeeperTestBase {

	@Test
	public void igniteHolderKeepsNodeValuesAndChanges() throws Exception {
		descriptor("ignited", "properties", null, "igniteHolder");
		node("/g/ignited", "a=1\nb=2");
		try {
			final ConfigFileCenter center = new ConfigFileCenter("classpath:/conf/ignited.xml");
			assertEquals("1", center.get("a"));
			// Two keys, matching a and b in the node.
			assertEquals(2, center.dumpToMap().size());

			// The new text drops b, so the null below shows the holder replaced its contents
			// rather than merging them.
			node("/g/ignited", "a=3");
			await(() -> "3".equals(center.get("a")));
			assertNull(center.get("b"));
			assertEquals(Collections.singletonMap("a", "3"), center.dumpToMap());
		} finally {
			// the grid name is fixed, so only one such node may run in this JVM
			Ignition.stop("CONFIG_IGNITE_CENTER", true);
		}
	}
}
