package com.zalvono.cache;

import java.io.Closeable;

/**
 * Retrieves Caches by name.
 */
public interface CacheRegistry extends Closeable {

  /**
   * Return the cache with the given name.
   *
   * @param name the name of the cache
   * @return the cache with the given name or null if it doesn't exist
   */
  <K, V> Cache<K, V> get(String name);

}
