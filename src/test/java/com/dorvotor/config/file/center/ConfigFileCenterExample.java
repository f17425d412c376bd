/*
 * Runnable walk-through against a local ZooKeeper: it puts two properties in a node, builds a
 * ConfigFileCenter with a change callback and prints its values. It then rewrites the node, waits
 * for the callback and polls until the center reports the new value.
 */
package com.dorvotor.config.file.center;

import com.dorvotor.config.file.center.core.ConfigFileCenter;
import com.dorvotor.config.file.center.utils.ZookeeperUtils;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The README's example: needs the standalone ZooKeeper of zoo.cfg on 127.0.0.1:2181.
 */
public class ConfigFileCenterExample {

	public static void main(String[] args) throws Exception {
		ZookeeperUtils zk = new ZookeeperUtils("127.0.0.1:2181");
		// Create, then set: create leaves an existing node's data alone, so the setData is what
		// makes the text current on a rerun.
		zk.create("/example/app", new byte[0]);
		zk.setData("/example/app", "greeting=hello\nlimit=10".getBytes("UTF-8"));

		// A count of one, so the await below returns on the first callback call.
		final CountDownLatch changed = new CountDownLatch(1);
		ConfigFileCenter center = new ConfigFileCenter("classpath:/conf/example.xml",
				new ConfigFileCenter.ConfigChangeCallBack() {
					@Override
					public void call(Map<String, String> kvs) {
						System.out.println("callback got: " + kvs);
						changed.countDown();
					}
				});
		System.out.println("values: " + center.dumpToMap());

		zk.setData("/example/app", "greeting=bye\nlimit=20".getBytes("UTF-8"));
		// await returns false when ten seconds pass without a countDown, which turns a lost change
		// into an exception.
		if (!changed.await(10, TimeUnit.SECONDS)) {
			throw new IllegalStateException("no change reached the callback");
		}
		// the callback runs just before the holder takes the new values
		while (!"bye".equals(center.get("greeting"))) {
			Thread.sleep(50);
		}
		System.out.println("new values: greeting=" + center.get("greeting") + ", limit=" + center.get("limit"));
	}
}
