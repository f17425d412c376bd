/*
 * Exercises ZookeeperUtils against the class's server: node writes and reads, a session-bound
 * leader node, child listing and watching, two transaction styles, path listeners and closing.
 * Each test uses its own root path, because the shared server and static zk keep state across
 * tests run in any order.
 */
package com.dorvotor.config.file.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorvotor.config.file.center.constant.Constant;
import com.dorvotor.config.file.center.impl.ConfigFileErrorException;
import com.dorvotor.config.file.center.utils.CuratorFrameworkUtils;
import com.dorvotor.config.file.center.utils.Triple;
import com.dorvotor.config.file.center.utils.ZookeeperUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.transaction.CuratorTransactionFinal;
import org.apache.curator.test.KillSession;
import org.junit.Test;

public class ZookeeperUtilsTest extends ZookeeperTestBase {

	private static byte[] bytes(String s) throws Exception {
		return s.getBytes("UTF-8");
	}

	private static String text(String path) throws Exception {
		return new String(zk.get(path), "UTF-8");
	}

	@Test
	public void nodes() throws Exception {
		// This create also makes the missing parent /n/a, which still exists after the leaf is
		// deleted below.
		zk.create("/n/a/b", bytes("1"));
		// Creating an existing path keeps the old data, so "1" remains.
		zk.create("/n/a/b", bytes("2"));
		assertEquals("1", text("/n/a/b"));
		zk.setData("/n/a/b", bytes("3"));
		assertEquals("3", text("/n/a/b"));
		// setData on a missing path neither throws nor creates the node.
		zk.setData("/n/missing", bytes("x"));
		assertFalse(zk.isExist("/n/missing"));
		assertNull(zk.get("/n/missing"));
		zk.delete("/n/a/b");
		assertFalse(zk.isExist("/n/a/b"));
		assertTrue(zk.isExist("/n/a"));
	}

	@Test
	public void leaderNodeLastsAsLongAsItsSession() throws Exception {
		assertTrue(zk.tryToBeLeader("/leader"));
		// While /leader exists, a second attempt, even from the same instance, gets false.
		assertFalse(zk.tryToBeLeader("/leader"));
		CuratorFramework client = CuratorFrameworkUtils.getClient(server.getConnectString());
		// Killing the session of the client getClient returns for this connect string removes
		// /leader, so the node lives exactly as long as that session.
		KillSession.kill(client.getZookeeperClient().getZooKeeper(), server.getConnectString());
		await(() -> !zk.isExist("/leader"));
		assertTrue(zk.tryToBeLeader("/leader"));
	}

	@Test
	public void childrenDataAndMonitor() throws Exception {
		// A missing parent gives null, while a parent with no children gives an empty map.
		assertNull(zk.getChildrenData("/kids"));
		zk.create("/kids", bytes(""));
		assertEquals(Collections.emptyMap(), zk.getChildrenData("/kids"));
		final BlockingQueue<String> events = new LinkedBlockingQueue<>();
		zk.mornitorChildren("/kids", new ZookeeperUtils.ChildrenListener() {
			public void nodeRemoveCall(String nodePath) {
				events.add("remove " + nodePath);
			}

			public void nodeAddCall(byte[] data) {
				events.add("add " + new String(data));
			}

			public void nodeUpdateCall(byte[] data) {
				events.add("update " + new String(data));
			}
		});
		zk.create("/kids/k1", bytes("v1"));
		// poll returns null after ten seconds, so a lost event fails the assertion instead of
		// hanging.
		assertEquals("add v1", events.poll(10, TimeUnit.SECONDS));
		// Keys are full child paths, while the remove event below carries only the child's name.
		assertEquals(Collections.singletonMap("/kids/k1", "v1"), zk.getChildrenData("/kids"));
		zk.setData("/kids/k1", bytes("v2"));
		assertEquals("update v2", events.poll(10, TimeUnit.SECONDS));
		zk.delete("/kids/k1");
		assertEquals("remove k1", events.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void transactionHelpersCommitTogether() throws Exception {
		zk.create("/tx/old", bytes("o"));
		zk.create("/tx/gone", bytes("g"));
		CuratorTransactionFinal tx = zk.addCreateToTransaction(
				zk.startTransaction(CuratorFrameworkUtils.getClient(server.getConnectString())), "/tx/new", "né");
		tx = zk.addSetDataToTransaction(tx, "/tx/old", "ü");
		tx = zk.addDeleteToTransaction(tx, "/tx/gone");
		// Queued operations do nothing until commit.
		assertTrue(zk.isExist("/tx/gone"));
		zk.commitTransaction(tx);
		assertEquals("né", text("/tx/new"));
		assertEquals("ü", text("/tx/old"));
		assertFalse(zk.isExist("/tx/gone"));
	}

	@Test
	public void runInTransationAppliesListWhole() throws Exception {
		zk.create("/rt/old", bytes("o"));
		// Entries apply in list order, so the set and then the delete of /rt/old both succeed.
		zk.runInTransation(Arrays.asList(new Triple<>(Constant.CREATE_DATA, "/rt/new", "n"),
				new Triple<>(Constant.SET_DATA, "/rt/old", "s"),
				new Triple<String, String, String>(Constant.DELETE_DATA, "/rt/old", null)));
		assertEquals("n", text("/rt/new"));
		assertFalse(zk.isExist("/rt/old"));

		// an unknown type, or a null val, fails the whole list: nothing of it is committed, and the
		// caller is told
		for (String type : new String[] { "unknown", Constant.SET_DATA }) {
			try {
				zk.runInTransation(Arrays.asList(new Triple<>(Constant.CREATE_DATA, "/rt/partial", "p"),
						new Triple<String, String, String>(type, "/rt/new", null)));
				fail("no error for " + type);
			} catch (ConfigFileErrorException expected) {
			}
			assertFalse(zk.isExist("/rt/partial"));
		}
	}

	@Test
	public void pathListenersCanBeFoundAndCleared() throws Exception {
		zk.create("/watched", bytes("v1"));
		final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
		// No listener is registered until mornitorPath runs.
		assertFalse(zk.isExistsListener("/watched"));
		zk.mornitorPath("/watched", new ZookeeperUtils.NodeListener() {
			public void call(byte[] datas) {
				// A deleted node reaches the listener as null data.
				seen.add(null == datas ? "deleted" : new String(datas));
			}
		});
		assertTrue(zk.isExistsListener("/watched"));
		zk.setData("/watched", bytes("v2"));
		await(() -> seen.contains("v2"));
		zk.delete("/watched");
		await(() -> seen.contains("deleted"));
		zk.clearPathListener("/watched");
		assertFalse(zk.isExistsListener("/watched"));
		zk.create("/watched", bytes("v3"));
		// An absent event can only be shown by waiting; one second is given for v3 to arrive.
		Thread.sleep(1000);
		assertFalse(seen.contains("v3"));
	}

	@Test
	public void closeHandlerDeletesPathsThenSharedClientClosesWithItsLastUser() throws Exception {
		// A connect string of its own, so the two instances below share a client that zk does not
		// use; zk still works at the end.
		String own = "localhost:" + server.getPort();
		ZookeeperUtils closing = new ZookeeperUtils(own);
		ZookeeperUtils other = new ZookeeperUtils(own);
		closing.create("/tmp/a", bytes("x"));
		closing.getZkResourceCloseHandler().addToDelPathSet("/tmp/a");
		closing.getZkResourceCloseHandler().close();
		// other still uses the shared client, so it stays open, as the next check shows.
		closing.close();
		assertFalse(zk.isExist("/tmp/a"));
		assertTrue(other.isExist("/tmp"));
		other.close();
		// isExist answers false once the client is closed
		assertFalse(other.isExist("/tmp"));
		assertTrue(zk.isExist("/tmp"));
	}
}
