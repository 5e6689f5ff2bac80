/*
 * Looks up a cache by name in the injected registry and reloads it, throwing a RuntimeException
 * when the name is unknown or when the cache does not implement Reloadable.
 */
package com.zalvono.cache;

import com.google.inject.Inject;
import com.zalvono.cache.atomic.Reloadable;

import java.util.Objects;

/**
 * Implementation of a CacheNotifier
 */
public class DefaultCacheNotifier implements CacheNotifier {

  private final CacheRegistry cacheRegistry;

  @Inject
  public DefaultCacheNotifier(CacheRegistry cacheRegistry) {
    this.cacheRegistry = cacheRegistry;
  }

  @Override
  public void reload(String name) {
    // A null name fails here with a NullPointerException before the registry is asked.
    Objects.requireNonNull(name);
    Cache<?, ?> cache = cacheRegistry.get(name);
    if (cache == null) {
      throw new RuntimeException("No cache registered by name [" + name + "]");
    } else if (cache instanceof Reloadable) {
      ((Reloadable) cache).reload();
    } else {
      throw new RuntimeException("Cache was found but is not reloadable");
    }
  }
}
