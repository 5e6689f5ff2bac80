/*
 * Tests a cache that loads only when built with preload or when reload is called. It checks what
 * the cache answers after each load, and that each load replaces the whole contents and calls the
 * listener once. It also checks that a failing load leaves the contents and the listener calls as
 * they were, while its exception reaches the caller.
 */
package com.zalvono.cache.atomic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class ManualAtomicCacheTest {
  /** What the loader returns; null makes it throw. */
  private final AtomicReference<Map<String, Integer>> data = new AtomicReference<>(Map.of("a", 1, "b", 2));

  /** The keys each listener call saw in the cache. */
  private final List<Set<String>> loads = new ArrayList<>();

  private ManualAtomicCache<String, Integer> build(boolean preLoad) {
    return new ManualAtomicCache.Builder<String, Integer>()
        .withLoader(() -> {
          if (data.get() == null) {
            throw new IllegalStateException("load failed");
          }
          return data.get();
        })
        .withListener(cache -> loads.add(cache.getAllKeys()))
        .preLoadCache(preLoad)
        .build();
  }

  @Test
  void answersWhatItsLoaderGaveAndTellsListenersAfterEachLoad() {
    ManualAtomicCache<String, Integer> cache = build(true);
    assertEquals(1, cache.get("a"));
    // A missing key gives null rather than an exception.
    assertNull(cache.get("c"));
    assertTrue(cache.contains("b"));
    assertFalse(cache.contains("c"));
    assertEquals(Set.of(1, 2), new HashSet<>(cache.getAll()));
    assertEquals(Set.of("a", "b"), cache.getAllKeys());
    assertEquals(List.of(Set.of("a", "b")), loads);

    data.set(Map.of("c", 3));
    cache.reload();
    assertEquals(Set.of("c"), cache.getAllKeys());
    // Reload replaces rather than merges: a key absent from the new map is gone.
    assertNull(cache.get("a"));
    assertEquals(List.of(Set.of("a", "b"), Set.of("c")), loads);
  }

  @Test
  void withoutPreLoadStaysEmptyUntilReload() {
    ManualAtomicCache<String, Integer> cache = build(false);
    assertTrue(cache.getAllKeys().isEmpty());
    // Without preload neither the loader nor the listener has run, and the cache answers as empty.
    assertTrue(loads.isEmpty());
    cache.reload();
    assertEquals(Set.of("a", "b"), cache.getAllKeys());
  }

  @Test
  void failingLoadKeepsTheOldContentsAndTellsNoListener() {
    ManualAtomicCache<String, Integer> cache = build(true);
    data.set(null);
    // The loader's exception reaches the caller of reload with its type unchanged.
    assertThrows(IllegalStateException.class, cache::reload);
    assertEquals(Set.of("a", "b"), cache.getAllKeys());
    // Still one listener call, the one from the preload.
    assertEquals(1, loads.size());
  }
}
