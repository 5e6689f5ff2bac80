/*
 * Merges the caches built by every injected CacheFactory into one name-keyed map, rejecting names
 * that clash across factories, and answers lookups from that map. Closing closes each registered
 * cache and logs any IOException instead of rethrowing it, so one failure does not stop the rest
 * from closing.
 */
package com.zalvono.cache;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementations of a {@link CacheRegistry}.
 */
public class DefaultCacheRegistry implements CacheRegistry {
  private static final Logger logger = LoggerFactory.getLogger(DefaultCacheRegistry.class);

  private final Map<String, Cache<?, ?>> cache = new HashMap<>();

  @Inject
  public DefaultCacheRegistry(Set<CacheFactory> factories) {
    for (CacheFactory factory : factories) {
      Map<String, Cache<?, ?>> caches = factory.build();
      // These are names already registered by earlier factories that this factory also returns.
      // For example, existing 'users' plus a new {'users','roles'} yields {'users'}, and
      // construction fails before anything from this factory is added.
      Set<String> duplicates = cache.keySet().stream().filter(caches::containsKey).collect(Collectors.toSet());
      if (!duplicates.isEmpty()) {
        throw new IllegalStateException("Duplicate cache detected. Duplicate Cache Names [" + String.join(", ", duplicates) + "]");
      }
      cache.putAll(caches);
    }
  }

  @Override
  public void close() throws IOException {
    logger.info("Shutting down the Default Cache Registry. Registered caches [" + String.join(", ", cache.keySet()) + "]");
    for (String key : cache.keySet()) {
      try {
        cache.get(key).close();
      } catch (IOException e) {
        logger.error("An error occurred attempting to shutdown cache [" + key + "]", e);
      }
    }
  }

  /**
   * The cast is unchecked, so the caller's K and V are not verified. An unknown name returns null.
   */
  @Override
  public <K, V> Cache<K, V> get(String name) {
    //noinspection unchecked
    return (Cache<K, V>) cache.get(name);
  }
}
