package com.zalvono.cache;

/**
 * Provides specific actions against caches.
 */
public interface CacheNotifier {

  /**
   * Calls the reload method on the cache with the given name.
   *
   * @param name the name of the cache to reload
   */
  void reload(String name);
}
