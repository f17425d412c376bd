/*
 * Generic holder of three values of any types, fixed at construction: the fields are final and
 * there are no setters.
 */
package com.dorvotor.config.file.center.utils;

/**
 * 事务中的一条命令：type为命令类型，key为路径，val为内容
 */
public class Triple<T, K, V> {

	private final T type;
	private final K key;
	private final V val;

	public Triple(T type, K key, V val) {
		this.type = type;
		this.key = key;
		this.val = val;
	}

	public T getType() {
		return type;
	}

	public K getKey() {
		return key;
	}

	public V getVal() {
		return val;
	}
}
