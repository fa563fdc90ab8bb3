/*
 * One-shot timer task that hands its wrapped task to the executor when it fires, but only if
 * canRun still allows the task's flags; otherwise that run is dropped.
 */
package com.norsato.tern.cache;

import java.util.TimerTask;

final class DelayedTask extends TimerTask {

    final TaskExecutor executor;

    private final TaskExecutor.RunnableTask task;

    DelayedTask(TaskExecutor executor, TaskExecutor.RunnableTask task) {
        super();
        this.executor = executor;
        this.task = task;
    }

    @Override
    public final void run() {
        if (this.task.isAllowed()) {
            executor.execute(this.task);
        }
    }

}
