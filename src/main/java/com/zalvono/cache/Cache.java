package com.zalvono.cache;

import java.io.Closeable;
import java.util.List;
import java.util.Set;

/**
 * The interface for all caches.
 *
 * @param <K> the type of key for this cache
 * @param <V> the type of value for this cache
 */
public interface Cache<K, V> extends Closeable {

  /**
   * Check to see if the cache is current contains a value for the given key.
   *
   * @param key the key
   * @return true if the cache contains the key
   */
  boolean contains(K key);

  /**
   * Return the value stored with the given key. If no value is stored with the key, null will be returned.
   *
   * @param key the key
   * @return the value or null if none exists for the key
   */
  V get(K key);

  /**
   * Return all values in the cache. For an empty cache, an empty list will be returned.
   *
   * @return a list of values in the cache
   */
  List<V> getAll();

  /**
   * Return all of the keys for the cache.
   *
   * @return the keys for the cache or an empty set.
   */
  Set<K> getAllKeys();

}
