/*
 * Holds configuration in a HashMap guarded by a read-write lock: get takes the read lock, while
 * put, clear and dumpToMap take the write lock, so reads can overlap but never run alongside a
 * change.
 */
package com.dorvotor.config.file.center.impl;

import com.dorvotor.config.file.center.core.ConfigureHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CommonConfigureHolder implements ConfigureHolder {
	
	/**
	 * The lock is static, so every instance shares it and a write on one holder blocks reads on
	 * all the others.
	 */
	private static final ReentrantReadWriteLock LOCK                  = new ReentrantReadWriteLock();
	private static final ReentrantReadWriteLock.ReadLock READ_LOCK    = LOCK.readLock();
	private static final ReentrantReadWriteLock.WriteLock WRITE_LOCK  = LOCK.writeLock();

	/**
	 * 配置Cache，为防止动态调整带来的多线程问题，所以使用ReadWriteLock保护
	 */
	private Map<String, String> cache = new HashMap<String, String>();
	
	@Override
	public String get(final String key) {
		READ_LOCK.lock();
		try {
			return cache.get(key);
		} finally {
			READ_LOCK.unlock();
		}
	}

	@Override
	public void put(final String key, final String val) {
		WRITE_LOCK.lock();
		try {
			cache.put(key, val);
		} finally {
			WRITE_LOCK.unlock();
		}
	}

	@Override
	public void init() {
	}

	@Override
	public Map<String, String> dumpToMap() {
		// dumpToMap takes the exclusive lock and returns a copy, so callers can iterate without
		// holding any lock.
		WRITE_LOCK.lock();
		try {
			Map<String, String> ret = new HashMap<String, String>();
			ret.putAll(cache);
			return ret;
		} finally {
			WRITE_LOCK.unlock();
		}
	}

	@Override
	public void clear() {
		WRITE_LOCK.lock();
		try {
			cache.clear();
		} finally {
			WRITE_LOCK.unlock();
		}
	}
}
