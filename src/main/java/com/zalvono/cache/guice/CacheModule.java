/*
 * Subclasses bind their cache factories, and the notifier defaults to DefaultCacheNotifier unless
 * overridden. The registry is an eager singleton, so factory builds and duplicate-name checks run
 * when the injector is created.
 */
package com.zalvono.cache.guice;

import com.google.inject.AbstractModule;
import com.zalvono.cache.CacheNotifier;
import com.zalvono.cache.CacheRegistry;
import com.zalvono.cache.DefaultCacheNotifier;
import com.zalvono.cache.DefaultCacheRegistry;

/**
 * The base guice module where you bind your cache factories.
 */
public abstract class CacheModule extends AbstractModule {

  @Override
  public void configure() {
    bindCacheFactory();
    bindCacheNotifier();

    bind(CacheRegistry.class).to(DefaultCacheRegistry.class).asEagerSingleton();
  }

  protected abstract void bindCacheFactory();

  protected void bindCacheNotifier() {
    bind(CacheNotifier.class).to(DefaultCacheNotifier.class);
  }
}
