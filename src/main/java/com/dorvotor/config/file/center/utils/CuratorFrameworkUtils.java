package com.dorvotor.config.file.center.utils;

import com.dorvotor.config.file.center.constant.Constant;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryNTimes;
import org.apache.log4j.Logger;

/**
 * 获取一个客户端框架
 */
public class CuratorFrameworkUtils {
	private static final Logger LOGGER = Logger
			.getLogger(CuratorFrameworkUtils.class);
	private static final ConcurrentHashMap<String, CuratorFramework> CLIENT_CACHE = new ConcurrentHashMap<>();
	/**
	 * How many getClient calls for each connect string have not yet called releaseClient.
	 */
	private static final ConcurrentHashMap<String, Integer> CLIENT_USERS = new ConcurrentHashMap<>();
	private static final Lock LOCK = new ReentrantLock();

	/**
	 * Returns one started client per connect string, shared by every caller; the lock only guards
	 * creation. If build or start throws, the error is logged, nothing is cached and null is
	 * returned. Each call counts one use, given back with releaseClient.
	 */
	public static CuratorFramework getClient(String zkConnectStr) {
		CuratorFramework client = CLIENT_CACHE.computeIfPresent(zkConnectStr, CuratorFrameworkUtils::addUser);
		if (null == client) {
			LOCK.lock();
			try {
				// Checked again under the lock so two threads racing on the same string never
				// build two clients.
				client = CLIENT_CACHE.computeIfPresent(zkConnectStr, CuratorFrameworkUtils::addUser);
				if (null == client) {
					CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory
							.builder().connectString(zkConnectStr)
							.sessionTimeoutMs(Constant.SESSION_TIME_OUT)
							.retryPolicy(new RetryNTimes(Constant.ZK_RETRY_TIMES, Constant.RETRY_INTERVAL));
					// RetryNTimes(1000, 10000) retries up to 1000 times, 10 seconds apart, so a
					// lost connection is retried for close to three hours.
					client = builder.build();
					client.start();
					CLIENT_USERS.put(zkConnectStr, 1);
					CLIENT_CACHE.put(zkConnectStr, client);
				}
			} catch (Exception e) {
				LOGGER.error(e.toString(), e);
				IOUtils.closeQuietly(client);
				client = null;
			} finally {
				LOCK.unlock();
			}

		}
		return client;
	}

	private static CuratorFramework addUser(String zkConnectStr, CuratorFramework client) {
		CLIENT_USERS.merge(zkConnectStr, 1, Integer::sum);
		return client;
	}

	/**
	 * Gives back one use of the client; the last one closes the client and drops it from the cache.
	 */
	public static void releaseClient(String zkConnectStr) {
		CLIENT_CACHE.computeIfPresent(zkConnectStr, (key, client) -> {
			if (CLIENT_USERS.merge(key, -1, Integer::sum) > 0) {
				return client;
			}
			CLIENT_USERS.remove(key);
			client.close();
			return null;
		});
	}

}
