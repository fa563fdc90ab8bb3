/*
 * Executor that can also run a task later or repeatedly, tagged with flags.
 */
package com.norsato.tern.cache;

import java.util.concurrent.Executor;

public interface ScheduledExecutor extends Executor {
    /**
     * 按类型标志、延迟及周期调度任务
     */
    void schedule(Runnable task, int flags, int delay, int period);
}
