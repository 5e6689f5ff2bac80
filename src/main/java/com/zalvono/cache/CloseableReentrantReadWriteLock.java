package com.zalvono.cache;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A reentrant read-write lock whose read and write locks are taken in try-with-resources: each
 * open method takes its lock and returns a {@link CloseableLock} that releases it.
 */
public class CloseableReentrantReadWriteLock {
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

  /**
   * Takes the read lock.
   *
   * @return the held read lock, released by close()
   */
  public CloseableLock openRead() {
    return open(lock.readLock());
  }

  /**
   * Takes the write lock.
   *
   * @return the held write lock, released by close()
   */
  public CloseableLock openWrite() {
    return open(lock.writeLock());
  }

  private static CloseableLock open(Lock held) {
    // The lock is taken before the CloseableLock exists, so a try-with-resources body runs only
    // while it is held. Each close() releases one hold, so close it exactly once.
    held.lock();
    return held::unlock;
  }

  /**
   * A held lock that close() releases, without a checked exception.
   */
  public interface CloseableLock extends AutoCloseable {
    @Override
    void close();
  }
}
