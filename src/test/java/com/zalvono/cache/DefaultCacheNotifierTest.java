/*
 * Tests that the notifier reloads a registered cache by name, using a registry built from one
 * factory. It also checks that the notifier fails in distinct ways for an unknown name, for a
 * cache that cannot reload, and for null.
 */
package com.zalvono.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalvono.cache.atomic.ManualAtomicCache;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class DefaultCacheNotifierTest {
  private final AtomicInteger loads = new AtomicInteger();

  /**
   * A proxy that implements only Cache and returns null from every method; it is registered under
   * plain.
   */
  private final Cache<?, ?> notReloadable = (Cache<?, ?>) Proxy.newProxyInstance(Cache.class.getClassLoader(),
      new Class<?>[] {Cache.class}, (proxy, method, args) -> null);

  private final DefaultCacheNotifier notifier = new DefaultCacheNotifier(new DefaultCacheRegistry(Set.of(() -> Map.of(
      "reloadable", new ManualAtomicCache.Builder<String, Integer>().withLoader(() -> Map.of("n", loads.incrementAndGet())).build(),
      "plain", notReloadable))));

  @Test
  void reloadsACacheByName() {
    notifier.reload("reloadable");
    notifier.reload("reloadable");
    // The count can be 2 after two reloads only if building the cache, which sets no preload,
    // called the loader no times.
    assertEquals(2, loads.get());
  }

  @Test
  void failsDifferentlyForAnUnknownNameAndACacheThatCannotReload() {
    RuntimeException unknown = assertThrows(RuntimeException.class, () -> notifier.reload("missing"));
    RuntimeException plain = assertThrows(RuntimeException.class, () -> notifier.reload("plain"));
    assertEquals("No cache registered by name [missing]", unknown.getMessage());
    // Only the unknown-name message is fixed; the message for plain just has to differ from it.
    assertNotEquals(unknown.getMessage(), plain.getMessage());
    assertThrows(NullPointerException.class, () -> notifier.reload(null));
  }
}
