/*
 * Tests the Guice module with one or two factories bound into a set. The injector builds the
 * registry once, at creation, and shares it, and the notifier works through that same registry. A
 * name given by two factories must fail injector creation.
 */
package com.zalvono.cache.guice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.CreationException;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.multibindings.Multibinder;
import com.zalvono.cache.CacheFactory;
import com.zalvono.cache.CacheNotifier;
import com.zalvono.cache.CacheRegistry;
import com.zalvono.cache.atomic.ManualAtomicCache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class CacheModuleTest {
  private final AtomicInteger builds = new AtomicInteger();

  private final AtomicInteger loads = new AtomicInteger();

  /** A factory of one preloaded cache named "counted", counting its builds and its loads. */
  private final CacheFactory factory = () -> {
    builds.incrementAndGet();
    return Map.of("counted", new ManualAtomicCache.Builder<String, Integer>()
        .withLoader(() -> Map.of("n", loads.incrementAndGet()))
        .preLoadCache(true)
        .build());
  };

  /**
   * Binds each factory as its own set element in a CacheModule subclass.
   */
  private CacheModule module(List<CacheFactory> factories) {
    return new CacheModule() {
      @Override
      protected void bindCacheFactory() {
        Multibinder<CacheFactory> binder = Multibinder.newSetBinder(binder(), CacheFactory.class);
        factories.forEach(f -> binder.addBinding().toInstance(f));
      }
    };
  }

  @Test
  void givesAnEagerRegistrySingletonAndANotifierThroughIt() {
    Injector injector = Guice.createInjector(module(List.of(factory)));
    // The factory has run before anything was asked of the injector, so the registry is built
    // eagerly.
    assertEquals(1, builds.get());

    CacheRegistry registry = injector.getInstance(CacheRegistry.class);
    assertSame(registry, injector.getInstance(CacheRegistry.class));
    injector.getInstance(CacheNotifier.class).reload("counted");
    // The preload gave n=1 and the reload gave 2, so the notifier reached the very cache the
    // registry holds.
    assertEquals(2, registry.get("counted").get("n"));
    // Still one build: the notifier did not make a registry of its own.
    assertEquals(1, builds.get());
  }

  @Test
  void failsAtCreateInjectorWhenTwoFactoriesNameOneCache() {
    // A separate instance that calls the first factory, so both set elements give a cache named
    // counted.
    CacheFactory twin = () -> factory.build();
    CreationException e = assertThrows(CreationException.class, () -> Guice.createInjector(module(List.of(factory, twin))));
    assertTrue(e.getMessage().contains("[counted]"), e.getMessage());
  }
}
