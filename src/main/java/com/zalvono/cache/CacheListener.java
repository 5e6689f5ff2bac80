package com.zalvono.cache;

/**
 * A listener event type for caches.
 */
public interface CacheListener<K, V> {

  /**
   * Called after each load, once the new contents are visible to readers.
   */
  void onCacheLoad(Cache<K, V> cache);
}
