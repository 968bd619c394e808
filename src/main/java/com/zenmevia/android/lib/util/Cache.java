package com.zenmevia.android.lib.util;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe key/value store backed by a ConcurrentHashMap, so null keys or values are rejected
 * with an exception.
 */
public class Cache<TKey, TValue> {

	private ConcurrentHashMap<TKey, TValue> cache;

	public Cache() {
		cache = new ConcurrentHashMap<>();
	}

	/**
	 * Deletes key and value from the cache.
	 * 
	 * @param key
	 */
	public void delete(final TKey key) {
		cache.remove(key);
	}

	/**
	 * Checks if key exists in the cache
	 * 
	 * @param key
	 * @return
	 */
	public boolean exists(final TKey key) {
		return cache.containsKey(key);
	}

	/**
	 * Clears all the cache entries.
	 */
	public void flush() {
		cache.clear();
	}

	/**
	 * Returns the cached value for corresponding key.
	 * 
	 * @param key
	 * @return
	 */
	public TValue get(final TKey key) {
		return cache.get(key);
	}

	/**
	 * @return all cached keys
	 */
	public Set<TKey> getKeys() {
		// called through AbstractMap so the plain Set signature is used
		return ((AbstractMap<TKey, TValue>) cache).keySet();
	}

	/**
	 * @return all cached values
	 */
	public Collection<TValue> getValues() {
		return cache.values();
	}

	/**
	 * Caches value for key.
	 * 
	 * @param key
	 * @param value
	 */
	public void set(final TKey key, final TValue value) {
		cache.put(key, value);
	}
}
