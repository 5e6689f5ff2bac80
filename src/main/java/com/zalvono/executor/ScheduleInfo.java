package com.zalvono.executor;

import java.util.concurrent.TimeUnit;

/**
 * When a {@link ScheduledRunner} runs a runnable.
 *
 * @param period           the delay between the end of one run and the start of the next
 * @param unit             the unit of the period
 * @param startImmediately true to run first at once, false to run first one period after scheduling
 */
public record ScheduleInfo(long period, TimeUnit unit, boolean startImmediately) {
}
