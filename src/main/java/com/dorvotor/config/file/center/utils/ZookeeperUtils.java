/*
 * Wraps a Curator client shared per connect string. It offers node reads and writes, node and
 * child watches, multi-operation transactions and a leader claim through an ephemeral node. The
 * constructor borrows the client from CuratorFrameworkUtils and registers a shutdown hook.
 * NodeCaches started by mornitorPath are kept by path so their listeners can be checked or cleared
 * and the caches closed. close runs once: it closes those caches and releases this instance's use
 * of the client, and at shutdown the handler first deletes its registered paths. The plain node
 * operations log errors and return null, false or nothing, while createTempNode and the
 * transaction helpers throw.
 */
package com.dorvotor.config.file.center.utils;

import com.dorvotor.config.file.center.constant.Constant;
import com.dorvotor.config.file.center.impl.ConfigFileErrorException;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.transaction.CuratorTransaction;
import org.apache.curator.framework.api.transaction.CuratorTransactionFinal;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.utils.ZKPaths;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;

public class ZookeeperUtils {

	/**
	 * Shared with every other instance on the same connect string, and null if
	 * CuratorFrameworkUtils could not start one.
	 */
	private CuratorFramework client = null;

	private ZkResourceCloseHandler zkResourceCloseHandler = null;

	private String zkConnectStr = null;

	/**
	 * Makes close act once, whether the shutdown hook or a direct call gets there first.
	 */
	private final AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * The caches that mornitorPath started, by path.
	 */
	private final Map<String, NodeCache> nodeCaches = new ConcurrentHashMap<>();

	public ZookeeperUtils(String zkConnectStr) {
		this.zkConnectStr = zkConnectStr;
		client = CuratorFrameworkUtils.getClient(zkConnectStr);
		zkResourceCloseHandler = new ZkResourceCloseHandler();
		// Each instance registers its own shutdown hook, which deletes the registered paths and
		// then closes this instance (see close()).
		addToShutDownHook(zkResourceCloseHandler);
	}

	public ZkResourceCloseHandler getZkResourceCloseHandler() {
		return zkResourceCloseHandler;
	}

	public static interface NodeListener {
		void call(byte[] datas);
	}

	public static interface ChildrenListener {
		void nodeRemoveCall(String nodePath);

		void nodeAddCall(byte[] data);

		void nodeUpdateCall(byte[] data);

	}

	private static final Logger LOGGER = Logger
			.getLogger(ZookeeperUtils.class);

	/**
	 * Paths added here are deleted at JVM shutdown, before this instance is closed. Deletion needs
	 * the open client, so this order must stay.
	 */
	public class ZkResourceCloseHandler implements Closeable {
		/**
		 * A set, so a path added twice is deleted once, and delete skips any path that no longer
		 * exists.
		 */
		Set<String> toDelPathSet = new HashSet<>();

		public void addToDelPathSet(String path) {
			toDelPathSet.add(path);
		}

		@Override
		public void close() throws IOException {
			for (String path : toDelPathSet) {
				delete(path);
			}
			ZookeeperUtils.this.close();
		}
	}

	private void addToShutDownHook(final Closeable closeable) {
		// The JVM starts all shutdown hooks in no set order and may run them at the same time, so
		// the handler, node caches and children caches can close concurrently.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

			@Override
			public void run() {
				IOUtils.closeQuietly(closeable);
			}
		}));
	}

	/**
	 * Makes two calls, an existence check and then a read, and gives null when the node is absent
	 * or either call fails.
	 */
	public byte[] get(String path) {
		if (isExist(path)) {
			try {
				return client.getData().forPath(path);
			} catch (Exception e) {
				LOGGER.error(e.toString(), e);
			}
		}
		return null;
	}

	public void create(String path, byte[] datas) {
		// An existing node keeps its data; setData is the method that overwrites.
		if (!isExist(path)) {
			try {
				client.create().creatingParentsIfNeeded().forPath(path, datas);
			} catch (Exception e) {
				LOGGER.error(e.toString(), e);
			}
		} else {
			LOGGER.info("Path : " + path + " is already create!");
		}
	}

	/**
	 * Unlike create, errors propagate, so a node that already exists throws, and tryToBeLeader
	 * depends on that.
	 */
	public void createTempNode(String path, byte[] datas) throws Exception {
		client.create().creatingParentsIfNeeded()
				.withMode(CreateMode.EPHEMERAL).forPath(path, datas);
	}

	public boolean isExist(String path) {
		try {
			Stat stat = client.checkExists().forPath(path);
			return null != stat;
		} catch (Exception e) {
			// A failed check counts as absent, so callers see a connection error the same way as a
			// missing node.
			LOGGER.error(e.toString(), e);
		}
		return false;
	}

	public void delete(String path) {
		if (isExist(path)) {
			try {
				client.delete().forPath(path);
			} catch (Exception e) {
				LOGGER.error(e.toString(), e);
			}
		}
	}

	/**
	 * The cache stays open until shutdown. On every change the listener gets the current node
	 * bytes. A path monitored again gets the new listener on its existing cache.
	 */
	public void mornitorPath(String path, final NodeListener listener) {
		final NodeCache started = nodeCaches.get(path);
		final NodeCache node = null != started ? started : new NodeCache(client, path);
		node.getListenable().addListener(new NodeCacheListener() {

			@Override
			public void nodeChanged() throws Exception {
				// getCurrentData is null once the node has been deleted; the listener then gets null.
				ChildData data = node.getCurrentData();
				listener.call(null == data ? null : data.getData());
			}
		});
		// A reused cache is already started, hooked and stored, so only the new listener is added.
		if (null != started) {
			return;
		}
		try {
			// The listener was added before start, so the cache's first load already reaches it.
			// If start fails, the cache is still hooked and stored.
			node.start();
		} catch (Exception e) {
			LOGGER.error(e.toString(), e);
		}
		addToShutDownHook(node);
		nodeCaches.put(path, node);
	}

	/**
	 * Tells whether the cache that mornitorPath started on this path has listeners.
	 */
	public boolean isExistsListener(String path) {
		NodeCache node = nodeCaches.get(path);
		// The count covers the listeners added by every mornitorPath call on this path.
		if (null != node && node.getListenable().size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes the listeners of the cache that mornitorPath started on this path.
	 */
	public void clearPathListener(String path) {
		NodeCache node = nodeCaches.get(path);
		if (null != node) {
			// The cache keeps running and stays stored, so a later mornitorPath on this path
			// reuses it with only the new listener.
			node.getListenable().clear();
		}
	}

	/**
	 * Closes the caches that mornitorPath started and gives back this instance's use of the shared
	 * client, once; the client itself closes when no other instance uses it.
	 */
	public void close() {
		if (closed.compareAndSet(false, true)) {
			for (NodeCache node : nodeCaches.values()) {
				IOUtils.closeQuietly(node);
			}
			CuratorFrameworkUtils.releaseClient(zkConnectStr);
		}
	}

	/**
	 * Maps each child's full path to its data decoded as UTF-8. It gives an empty map when there
	 * are no children, and null when the parent is missing or any read fails.
	 */
	public Map<String, String> getChildrenData(String parentPath) {
		if (isExist(parentPath)) {
			Map<String, String> data = new HashMap<>();
			try {
				List<String> paths = client.getChildren().forPath(parentPath);
				if (paths != null && paths.size() > 0) {
					for (String path : paths) {
						StringBuilder sBuilder = new StringBuilder();
						sBuilder.append(parentPath);
						// Example: parent /app with child a gives /app/a, and parent / with child
						// a gives /a rather than //a.
						sBuilder.append(parentPath.endsWith("/") ? "" : "/");
						sBuilder.append(path);
						data.put(
								sBuilder.toString(),
								new String(client.getData().forPath(
										sBuilder.toString()), "UTF-8"));
					}
				}
				return data;
			} catch (Exception e) {
				LOGGER.error(e.toString(), e);
			}
		}
		return null;
	}

	@SuppressWarnings("resource")
	public void mornitorChildren(String path,
			final ChildrenListener childrenListener) {
		// false makes the cache keep no child data, so the added and updated cases below read the
		// bytes from ZooKeeper again.
		PathChildrenCache cache = new PathChildrenCache(client, path, false);
		try {
			cache.getListenable().addListener(new PathChildrenCacheListener() {
				@Override
				public void childEvent(CuratorFramework client,
						PathChildrenCacheEvent event) throws Exception {
					byte[] data = null;
					switch (event.getType()) {
					case CHILD_REMOVED:
						// Only the last path segment reaches the listener, for example n1 for
						// /app/nodes/n1.
						String nodePath = ZKPaths.getNodeFromPath(event
								.getData().getPath());
						childrenListener.nodeRemoveCall(nodePath);
						break;
					case CHILD_ADDED:
						data = client.getData().forPath(event.getData().getPath());
						childrenListener.nodeAddCall(data);
						break;
					case CHILD_UPDATED:
						data = client.getData().forPath(event.getData().getPath());
						childrenListener.nodeUpdateCall(data);
						break;
					default:
						break;
					}
				}
			});
			// The cache is not stored in nodeCaches, so only the shutdown hook closes it.
			cache.start();
			addToShutDownHook(cache);
		} catch (Exception e) {
			LOGGER.error(e.toString(), e);
		}
	}

	public CuratorTransaction startTransaction(CuratorFramework client) {
		// Uses the client passed in, not this instance's client.
		return client.inTransaction();
	}

	public CuratorTransactionFinal addCreateToTransaction(
			CuratorTransaction transaction, String path, String data)
			throws Exception {
		// and() returns a form that accepts further operations and can also be committed.
		return transaction.create().forPath(path, data.getBytes("UTF-8")).and();
	}

	public CuratorTransactionFinal addSetDataToTransaction(
			CuratorTransaction transaction, String path, String data)
			throws Exception {
		return transaction.setData().forPath(path, data.getBytes("UTF-8")).and();
	}

	public CuratorTransactionFinal addDeleteToTransaction(
			CuratorTransaction transaction, String path) throws Exception {
		return transaction.delete().forPath(path).and();
	}

	public void commitTransaction(CuratorTransactionFinal transaction)
			throws Exception {
		transaction.commit();
	}

	/**
	 * Takes either a fresh transaction or an earlier CuratorTransactionFinal, which extends
	 * CuratorTransaction. A type that matches none of the three constants adds nothing and gives
	 * null.
	 */
	private CuratorTransactionFinal addTransaction(
			CuratorTransaction curatorTransaction, Triple<String, String, String> command)
			throws Exception {
		String type = command.getType();
		CuratorTransactionFinal ret = null;
		switch (type) {
		case Constant.CREATE_DATA:
			ret = curatorTransaction.create()
					.forPath(command.getKey(), command.getVal().getBytes("UTF-8"))
					.and();
			break;
		case Constant.SET_DATA:
			ret = curatorTransaction.setData()
					.forPath(command.getKey(), command.getVal().getBytes("UTF-8"))
					.and();
			break;
		case Constant.DELETE_DATA:
			ret = curatorTransaction.delete()
					.forPath(command.getKey())
					.and();
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * 在zookeeper的一个事务中运行指定的命令
	 * 
	 * @param commands
	 *            Triple的内容:
	 *            <li>type:事务的命令类型(createData,setData,deleteData)</li>
	 *            <li>key:事务的命令操作的路劲</li>
	 *            <li>val:事务的命令的内容(deleteData时为null)</li>
	 * @throws ConfigFileErrorException 命令无法加入事务或提交失败时，整个列表都不生效
	 */
	public void runInTransation(List<Triple<String, String,String>> commands) {
		CuratorTransaction curatorTransaction = client.inTransaction();
		CuratorTransactionFinal transaction = null;
		try {
			// An empty list throws IndexOutOfBoundsException here, which is logged and rethrown like
			// any failure below.
			transaction = addTransaction(curatorTransaction, commands.get(0));
			int size = commands.size();
			// Starts at 1 because the first command seeded the chain above.
			for (int i = 1; i < size; i++) {
				transaction = addTransaction(transaction, commands.get(i));
			}
			// Committed only once every command was added, so a failure while building commits
			// nothing of the list.
			transaction.commit();
		} catch (Exception e) {
			LOGGER.error(e.toString(), e);
			throw new ConfigFileErrorException(e.toString(), e);
		}
	}

	/**
	 * Claims leadership by creating an ephemeral node. Only the caller whose create succeeds gets
	 * true; an existing node, a connection error or any other failure gives false. The node goes
	 * away when the session ends.
	 */
	public boolean tryToBeLeader(String leaderPath) {
		try {
			createTempNode(leaderPath, "NONE".getBytes());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void setData(String path, byte[] data) {
		// Only a node that already exists is updated; a missing node is neither created nor
		// reported.
		if (isExist(path)) {
			try {
				client.setData().forPath(path,data);
			} catch (Exception e) {
				LOGGER.error(e.toString(), e);
			} 
		} 
	}
}
