/*
 * Tests the registry over a set of factories. It must find each cache by the name its factory gave
 * it and return null for any other name. It must refuse, at construction, two factories that give
 * one name. Its close must reach every cache even when closing one throws.
 */
package com.zalvono.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvono.cache.atomic.ManualAtomicCache;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DefaultCacheRegistryTest {
  private static Cache<?, ?> cache() {
    // An empty cache whose loader returns an empty map; the tests compare these caches only by
    // identity.
    return new ManualAtomicCache.Builder<>().withLoader(Map::of).build();
  }

  private static DefaultCacheRegistry registry(CacheFactory... factories) {
    // A LinkedHashSet keeps the factories in the order passed, so each run of a test hands them
    // over in the same order.
    return new DefaultCacheRegistry(new LinkedHashSet<>(List.of(factories)));
  }

  @Test
  void findsTheCachesOfEveryFactoryByName() {
    Cache<?, ?> a = cache();
    Cache<?, ?> b = cache();
    Cache<?, ?> c = cache();
    DefaultCacheRegistry registry = registry(() -> Map.of("a", a, "b", b), () -> Map.of("c", c));
    assertSame(a, registry.get("a"));
    assertSame(b, registry.get("b"));
    assertSame(c, registry.get("c"));
    assertNull(registry.get("d"));
  }

  @Test
  void refusesTwoFactoriesNamingOneCache() {
    IllegalStateException e = assertThrows(IllegalStateException.class,
        () -> registry(() -> Map.of("a", cache(), "shared", cache()), () -> Map.of("shared", cache())));
    assertTrue(e.getMessage().contains("[shared]"), e.getMessage());
  }

  @Test
  void closeClosesEveryCacheWhenCloseThrows() throws IOException {
    List<Object> closed = new ArrayList<>();
    CacheFactory factory = () -> Map.of("a", failingToClose(closed), "b", failingToClose(closed));
    registry(factory).close();
    // One recorded call per cache means the registry went on to the second cache after closing the
    // first one threw.
    assertEquals(2, closed.size());
  }

  /** A cache whose every call, close() included, is counted and throws IOException. */
  private static Cache<?, ?> failingToClose(List<Object> closed) {
    return (Cache<?, ?>) Proxy.newProxyInstance(Cache.class.getClassLoader(), new Class<?>[] {Cache.class},
        (proxy, method, args) -> {
          closed.add(method.getName());
          throw new IOException("close failed");
        });
  }
}
