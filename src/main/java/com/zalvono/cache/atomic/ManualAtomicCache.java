package com.zalvono.cache.atomic;

import com.zalvono.cache.Cache;
import com.zalvono.cache.CacheListener;
import com.zalvono.cache.CloseableReentrantReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A cache that is populated by a loader and only reloaded on demand.
 *
 * @param <K> the type of key
 * @param <V> the type of value
 */
public class ManualAtomicCache<K, V> implements Cache<K, V>, Reloadable {
  /**
   * A plain HashMap that is guarded by the lock. Every read goes through the read lock and every
   * swap of contents through the write lock.
   */
  private final Map<K, V> cache = new HashMap<>();

  private final List<CacheListener<K, V>> listeners;

  private final AtomicLoader<K, V> loader;

  private final CloseableReentrantReadWriteLock lock = new CloseableReentrantReadWriteLock();

  public ManualAtomicCache(AtomicLoader<K, V> loader, List<CacheListener<K, V>> listeners, boolean preLoad) {
    this.loader = loader;
    this.listeners = listeners;
    if (preLoad) {
      // Loads inside the constructor, so the loader and listeners are called before construction
      // finishes and get a cache that is only partly built.
      loadClearPutAllAndNotify();
    }
  }

  @Override
  public void close() {
    // no-op
  }

  @Override
  public boolean contains(K key) {
    try (CloseableReentrantReadWriteLock.CloseableLock ignore = lock.openRead()) {
      return cache.containsKey(key);
    }
  }

  @Override
  public V get(K key) {
    try (CloseableReentrantReadWriteLock.CloseableLock ignore = lock.openRead()) {
      return cache.get(key);
    }
  }

  @Override
  public List<V> getAll() {
    try (CloseableReentrantReadWriteLock.CloseableLock ignore = lock.openRead()) {
      // Returns copies so callers never see the map change under them, and a later reload never
      // touches a list or set already handed out.
      return new ArrayList<>(cache.values());
    }
  }

  @Override
  public Set<K> getAllKeys() {
    try (CloseableReentrantReadWriteLock.CloseableLock ignore = lock.openRead()) {
      return new HashSet<>(cache.keySet());
    }
  }

  @Override
  public void reload() {
    loadClearPutAllAndNotify();
  }

  /**
   * Calls the loader before taking the write lock, so readers are blocked only for the clear and
   * putAll, never for the load itself. If the loader throws, the old contents stay and no listener
   * is notified.
   */
  final void loadClearPutAllAndNotify() {
    Map<K, V> data = loader.load();
    try (CloseableReentrantReadWriteLock.CloseableLock ignore = lock.openWrite()) {
      cache.clear();
      cache.putAll(data);
    }
    if (listeners != null) {
      // Listeners run after the write lock is released, on the calling thread. On an AtomicCache
      // that is the reload thread, so a slow listener delays the next scheduled load.
      listeners.forEach(listener -> listener.onCacheLoad(this));
    }
  }

  abstract static class AbstractBuilder<K, V, T extends AbstractBuilder<K, V, T>> {
    List<CacheListener<K, V>> listeners;

    AtomicLoader<K, V> loader;

    boolean preLoadCache;

    public ManualAtomicCache<K, V> build() {
      return new ManualAtomicCache<>(loader, listeners, preLoadCache);
    }

    /**
     * Optionally caches can be pre-loaded on construction with data from the loader. Initiate this cache by
     * loading the data immediately into the cache on construction. By default, this value is false and the cache will not be loaded.
     * <p>
     * You simply need to call {@code preLoadCache(true);}
     * </p>
     *
     * @param preLoadCache false unless otherwise specified.
     * @return this builder
     */
    @SuppressWarnings("unchecked")
    public T preLoadCache(boolean preLoadCache) {
      this.preLoadCache = preLoadCache;
      // The cast is unchecked but holds because every subclass binds T to its own type. That lets
      // calls chain with the subclass's builder type.
      return (T) this;
    }

    public T withListener(CacheListener<K, V> listener) {
      // The list is created on first use, so listeners stays null when none is added. That is why
      // loadClearPutAllAndNotify checks for null.
      if (listeners == null) {
        listeners = new ArrayList<>();
      }
      listeners.add(listener);
      //noinspection unchecked
      return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T withLoader(AtomicLoader<K, V> loader) {
      this.loader = loader;
      return (T) this;
    }
  }

  public static class Builder<K, V> extends AbstractBuilder<K, V, Builder<K, V>> {
  }
}
