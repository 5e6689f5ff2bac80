package com.zalvono.executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Runnable that runs another and logs any exception it throws instead of letting it out, because
 * a ScheduledExecutorService silently stops a periodic task whose run throws.
 */
public class ProtectedRunnable implements Runnable {
  private static final Logger logger = LoggerFactory.getLogger(ProtectedRunnable.class);

  private final Runnable runnable;

  public ProtectedRunnable(Runnable runnable) {
    this.runnable = runnable;
  }

  @Override
  public void run() {
    // Only Exception is caught. An Error still escapes, and on a periodic task it ends all later
    // runs.
    try {
      runnable.run();
    } catch (Exception e) {
      logger.error("A protected runnable threw an exception", e);
    }
  }
}
