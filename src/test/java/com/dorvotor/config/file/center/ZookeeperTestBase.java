package com.dorvotor.config.file.center;

import static org.junit.Assert.fail;

import com.dorvotor.config.file.center.utils.ZookeeperUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * One real ZooKeeper server (curator-test's TestingServer) for each test class, and the tests' helpers.
 */
public abstract class ZookeeperTestBase {

	/**
	 * Both are shared by every test in a class, so nodes written by one test are still there for
	 * the next.
	 */
	protected static TestingServer server;
	protected static ZookeeperUtils zk;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new TestingServer();
		zk = new ZookeeperUtils(server.getConnectString());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	/** Writes the descriptor conf/NAME.xml, for this class's server, under the test classpath root. */
	protected static File descriptor(String name, String type, String impl, String holder) throws Exception {
		// Writes under the test classpath root, so "classpath:/conf/NAME.xml" and "/conf/NAME.xml"
		// both find the file.
		File file = new File(ZookeeperTestBase.class.getResource("/").getPath(), "conf/" + name + ".xml");
		file.getParentFile().mkdirs();
		// The group is always g, so the centre reads node /g/NAME; the impl and holder elements
		// are written only when they are not null.
		String xml = "<configCenter><project.group>g</project.group><project.name>" + name
				+ "</project.name><config.center.path>" + server.getConnectString()
				+ "</config.center.path><config.file.type>" + type + "</config.file.type>"
				+ (impl == null ? "" : "<config.file.type.impl>" + impl + "</config.file.type.impl>")
				+ (holder == null ? "" : "<config.holder.type>" + holder + "</config.holder.type>")
				+ "</configCenter>";
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Creates the node, or sets its data when it exists. */
	protected static void node(String path, String data) {
		// create leaves an existing node's data unchanged, so setData follows; on a new node, both
		// write the same bytes.
		zk.create(path, data.getBytes(StandardCharsets.UTF_8));
		zk.setData(path, data.getBytes(StandardCharsets.UTF_8));
	}

	/** Waits up to ten seconds for the condition. */
	protected static void await(Callable<Boolean> condition) throws Exception {
		// With 50 ms sleeps, this is about 200 checks; fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not reached");
			}
			Thread.sleep(50);
		}
	}
}
