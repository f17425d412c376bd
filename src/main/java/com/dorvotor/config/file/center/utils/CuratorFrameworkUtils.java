package com.dorvotor.config.file.center.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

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
	private static final Lock LOCK = new ReentrantLock();

	/**
	 * Returns one started client per connect string, shared by every caller; the lock only guards
	 * creation. If build or start throws, the error is logged, nothing is cached and null is
	 * returned.
	 */
	public static CuratorFramework getClient(String zkConnectStr) {
		CuratorFramework client = CLIENT_CACHE.get(zkConnectStr);
		if (null == client) {
			LOCK.lock();
			try {
				// Checked again under the lock so two threads racing on the same string never
				// build two clients.
				client = CLIENT_CACHE.get(zkConnectStr);
				if (null == client) {
					CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory
							.builder().connectString(zkConnectStr)
							.sessionTimeoutMs(30000)
							.retryPolicy(new RetryNTimes(1000, 10000));
					// RetryNTimes(1000, 10000) retries up to 1000 times, 10 seconds apart, so a
					// lost connection is retried for close to three hours.
					client = builder.build();
					client.start();
					CLIENT_CACHE.put(zkConnectStr, client);
				}
			} catch (Exception e) {
				LOGGER.error(e.toString(), e);
			} finally {
				LOCK.unlock();
			}

		}
		return client;
	}

}
