package com.zalvono.executor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs runnables again and again on one named thread, each with a fixed delay between the end of
 * one run and the start of the next. Built with {@link Builder}, it runs from construction.
 */
public class ScheduledRunner {
  private static final Logger logger = LoggerFactory.getLogger(ScheduledRunner.class);

  private final ScheduledExecutorService executor;

  private final Map<Runnable, ScheduleInfo> schedules;

  private final Map<Runnable, ScheduledFuture<?>> futures = new ConcurrentHashMap<>();

  private ScheduledRunner(String threadName, Map<Runnable, ScheduleInfo> schedules) {
    // All runnables share this one thread, so their runs never overlap and a long run delays every
    // other one.
    this.executor = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, threadName));
    this.schedules = schedules;
    // Every runnable is scheduled here, at construction. With startImmediately the first delay is
    // 0, otherwise it is one period.
    schedules.forEach((runnable, info) ->
        futures.put(runnable, schedule(runnable, info.startImmediately() ? 0 : info.period())));
  }

  private ScheduledFuture<?> schedule(Runnable runnable, long initialDelay) {
    ScheduleInfo info = schedules.get(runnable);
    return executor.scheduleWithFixedDelay(runnable, initialDelay, info.period(), info.unit());
  }

  /**
   * Cancels the pending runs of a scheduled runnable, letting one already running finish, and
   * schedules it anew, so that its next run is a full period from now.
   *
   * @param runnable a runnable this runner was built with
   */
  public void restartScheduled(Runnable runnable) {
    // computeIfPresent makes cancel and reschedule one step per key, so two restarts at once
    // cannot leave two schedules running. A runnable this runner was not built with is ignored.
    futures.computeIfPresent(runnable, (r, future) -> {
      // false lets a run in progress finish rather than interrupting it.
      future.cancel(false);
      return schedule(r, schedules.get(r).period());
    });
  }

  /**
   * Stops scheduling runs and waits for the thread to end.
   *
   * @param timeout the longest time to wait
   * @param unit    the unit of the timeout
   */
  public void shutdownAndWait(long timeout, TimeUnit unit) {
    executor.shutdown();
    try {
      // After shutdown no new periodic runs start, and a run in progress may still finish within
      // the timeout.
      if (!executor.awaitTermination(timeout, unit)) {
        logger.warn("The scheduled runner did not stop within " + timeout + " " + unit);
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag, so the caller still sees the interrupt.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Builds a {@link ScheduledRunner} that runs the runnables it is given.
   */
  public static class Builder {
    private final Map<Runnable, ScheduleInfo> schedules = new LinkedHashMap<>();

    private String threadName = "ScheduledRunner";

    public Builder withThreadName(String threadName) {
      this.threadName = threadName;
      return this;
    }

    public Builder scheduleRunnable(Runnable runnable, ScheduleInfo scheduleInfo) {
      // Giving the same runnable twice keeps only the later ScheduleInfo.
      schedules.put(runnable, scheduleInfo);
      return this;
    }

    public ScheduledRunner build() {
      // The copy keeps later builder calls out of a built runner, and it throws on a null runnable
      // or ScheduleInfo.
      return new ScheduledRunner(threadName, Map.copyOf(schedules));
    }
  }
}
