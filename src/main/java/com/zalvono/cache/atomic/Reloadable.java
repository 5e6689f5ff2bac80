package com.zalvono.cache.atomic;

/**
 * An interface for a cache that refreshes itself from a loader.
 */
public interface Reloadable {

  /**
   * Reload the cache from its loader.
   */
  void reload();

}
