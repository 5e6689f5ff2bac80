package com.zalvono.cache;

import java.util.Map;

/**
 * Builds caches and returns them. In some cases a single factory may need to create a set of related caches, for this reason, an implementation of this will return a set of caches named by a string.
 */
public interface CacheFactory {

  /**
   * Construct a set of caches and return back all built caches in a map with the cache name as the key.
   *
   * @return the names and implementations of this factories caches
   */
  Map<String, Cache<?, ?>> build();

}
