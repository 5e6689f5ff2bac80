/*
 * Tests a cache that reloads itself on a named thread at a fixed interval. Its loader records when
 * it runs on that thread, can be made to fail, and returns a rising version; its listener records
 * each version it sees. The tests check that reloads go on past failures, that a manual reload
 * restarts the interval, that close ends the thread, and that intervals under a millisecond are
 * refused.
 */
package com.zalvono.cache.atomic;

import static java.util.concurrent.TimeUnit.MICROSECONDS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AtomicCacheTest {
  private static final String THREAD = "test-reloader";

  /** The nanoTime of each load on the thread named THREAD. */
  private final BlockingQueue<Long> scheduledLoads = new LinkedBlockingQueue<>();

  /** The value each listener call saw. */
  private final BlockingQueue<Integer> loaded = new LinkedBlockingQueue<>();

  /**
   * Only loads that succeed increment this, since a failing load throws first, so it holds the
   * version now in the cache.
   */
  private final AtomicInteger version = new AtomicInteger();

  private final AtomicBoolean failing = new AtomicBoolean();

  /**
   * Written by the loader on the reload thread and read on the test thread, hence volatile.
   */
  private volatile Thread reloadThread;

  private AtomicCache<String, Integer> cache;

  private AtomicCache<String, Integer> build(long intervalMs) {
    cache = new AtomicCache.Builder<String, Integer>()
        .withLoader(() -> {
          if (Thread.currentThread().getName().equals(THREAD)) {
            reloadThread = Thread.currentThread();
            scheduledLoads.add(System.nanoTime());
          }
          if (failing.get()) {
            throw new IllegalStateException("load failed");
          }
          return Map.of("v", version.incrementAndGet());
        })
        .withListener(c -> loaded.add(c.get("v")))
        .preLoadCache(true)
        .withThreadName(THREAD)
        .withReloadInterval(intervalMs, MILLISECONDS)
        .build();
    return cache;
  }

  @AfterEach
  void close() {
    // This is null when the test never built a cache, as in the interval test. The close test
    // reaches here a second time, so closing twice must not throw.
    if (cache != null) {
      cache.close();
    }
  }

  @Test
  void reloadsOnItsNamedThreadAndKeepsGoingAfterFailingLoads() throws InterruptedException {
    build(20);
    // The preload gives 1 and the next load gives 2.
    assertEquals(1, loaded.poll(2, SECONDS));
    assertEquals(2, loaded.poll(2, SECONDS));

    failing.set(true);
    scheduledLoads.clear();
    assertNotNull(scheduledLoads.poll(2, SECONDS));
    assertNotNull(scheduledLoads.poll(2, SECONDS));
    // A failing load has ended, and the contents are those of the last load that worked.
    int last = version.get();
    assertEquals(last, cache.get("v"));

    loaded.clear();
    failing.set(false);
    assertEquals(last + 1, loaded.poll(2, SECONDS));
  }

  @Test
  void manualReloadRestartsTheInterval() throws InterruptedException {
    build(200);
    assertNotNull(scheduledLoads.poll(2, SECONDS));
    Thread.sleep(100);
    long manual = System.nanoTime();
    // This load must not run on the reload thread: if it did, it would be the next entry polled
    // and fail the check below.
    cache.reload();
    long next = scheduledLoads.poll(2, SECONDS);
    // With a 200 ms interval and the manual reload about 100 ms after a scheduled one, an interval
    // left running would bring the next load about 100 ms later. The assertion asks for at least
    // 200 ms.
    assertTrue(next - manual >= MILLISECONDS.toNanos(200), "next load came " + (next - manual) + " ns after the manual one");
  }

  @Test
  void closeEndsTheReloadThread() throws InterruptedException {
    build(20);
    assertNotNull(scheduledLoads.poll(2, SECONDS));
    cache.close();
    reloadThread.join(2000);
    assertFalse(reloadThread.isAlive());
  }

  @Test
  void buildRejectsAnIntervalUnderOneMillisecond() {
    assertThrows(IllegalArgumentException.class, () -> new AtomicCache.Builder<String, Integer>().build());
    assertThrows(IllegalArgumentException.class,
        () -> new AtomicCache.Builder<String, Integer>().withReloadInterval(500, MICROSECONDS).build());
  }
}
