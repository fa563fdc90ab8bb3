/*
 * Repeating timer task: on every tick it asks canRun again and passes the wrapped task to the
 * executor only when allowed, so a disallowed tick is skipped, not queued.
 */
package com.norsato.tern.cache;

import java.util.TimerTask;

final class PeriodicTask extends TimerTask {

    final TaskExecutor executor;

    private final TaskExecutor.RunnableTask task;

    PeriodicTask(TaskExecutor executor, TaskExecutor.RunnableTask rt) {
        this.executor = executor;
        this.task = rt;
    }

    @Override
    public final void run() {
        if (this.task.isAllowed()) {
            executor.execute(this.task);
        }
    }

}
