package com.zalvono.cache.atomic;

import com.zalvono.cache.CacheListener;
import com.zalvono.executor.ProtectedRunnable;
import com.zalvono.executor.ScheduleInfo;
import com.zalvono.executor.ScheduledRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A cache that automatically reloads itself on a schedule.
 *
 * @param <K> the type of key
 * @param <V> the type of value
 */
public class AtomicCache<K, V> extends ManualAtomicCache<K, V> {
  private final long reloadIntervalMs;

  private final Runnable runnable;

  private final ScheduledRunner runner;

  public AtomicCache(AtomicLoader<K, V> loader, List<CacheListener<K, V>> listeners, boolean preLoad, String threadName, long reloadIntervalMs) {
    super(loader, listeners, preLoad);
    this.reloadIntervalMs = reloadIntervalMs;
    // ProtectedRunnable wraps the scheduled load, so it guards what a failing load does to the
    // schedule.
    this.runnable = new ProtectedRunnable(super::loadClearPutAllAndNotify);
    this.runner = new ScheduledRunner.Builder()
        .withThreadName(threadName == null ? "AtomicCache" : threadName)
        .scheduleRunnable(this.runnable, new ScheduleInfo(reloadIntervalMs, TimeUnit.MILLISECONDS, false))
        .build();
  }

  @Override
  public void close() {
    // Waits at most two seconds for the reload thread to stop.
    this.runner.shutdownAndWait(2, TimeUnit.SECONDS);
  }

  public long getReloadIntervalMs() {
    return reloadIntervalMs;
  }

  @Override
  public void reload() {
    // Loads on the calling thread first, then restarts the schedule, so the next automatic reload
    // is a full interval after this manual one.
    super.reload();
    this.runner.restartScheduled(this.runnable);

  }

  public static class Builder<K, V> extends ManualAtomicCache.AbstractBuilder<K, V, Builder<K, V>> {
    private long reloadIntervalMs = -1;

    private String threadName;

    @Override
    public AtomicCache<K, V> build() {
      // Rejects zero and negative values, including the default of -1 and intervals that round
      // down to 0 ms. For example, 500 microseconds becomes 0 in toMillis.
      if (reloadIntervalMs <= 0L) {
        throw new IllegalArgumentException("You must specify a reloadIntervalMs value that is great than 0");
      }
      return new AtomicCache<>(loader, listeners, preLoadCache, threadName, reloadIntervalMs);
    }

    /**
     * Sets the interval at which the cache is reloaded. This must be greater than 0, otherwise an IllegalArgumentException will be thrown from the
     * {@link #build()} method.
     *
     * @param period   the length of the interval
     * @param timeUnit the unit of the period
     * @return this builder
     */
    public Builder<K, V> withReloadInterval(long period, TimeUnit timeUnit) {
      this.reloadIntervalMs = timeUnit.toMillis(period);
      return this;
    }

    /**
     * Sets the name of the thread that reloads this cache. If null, the name AtomicCache is used.
     *
     * @param threadName the name of the thread
     * @return this builder
     */
    public Builder<K, V> withThreadName(String threadName) {
      this.threadName = threadName;
      return this;
    }
  }
}
