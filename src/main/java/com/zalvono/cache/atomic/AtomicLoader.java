package com.zalvono.cache.atomic;

import java.util.Map;

/**
 * Loads data into an AtomicCache.
 */
public interface AtomicLoader<K, V> {
  /**
   * Load the data for the cache.
   *
   * @return a map of keys in values
   */
  Map<K, V> load();
}
