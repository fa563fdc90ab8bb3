/*
 * Runs wrapped tasks on a small thread pool, either at once, after a delay or periodically through
 * a daemon Timer, gating each by its flags through canRun. A task with no delay or period that is
 * not allowed when scheduled is parked, and runPending runs it later. Timer tasks check canRun
 * again each time they fire. A thread-local records which executor is running the current task.
 */
package com.norsato.tern.cache;

import logging.core.LifeLog;
import logging.core.LogFactory;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 任务执行器
 */
public class TaskExecutor implements ScheduledExecutor {

    public static final LifeLog logger = LogFactory.getLog(TaskExecutor.class);

    protected final ThreadLocal runningExecutor = new ThreadLocal();

    protected final ArrayList pendingTasks = new ArrayList();

    protected final ThreadPoolExecutor threadPool;

    protected final Timer timer;

    public TaskExecutor() {
        // One core thread and up to three in all, with idle extras dropped after 60 s; once three
        // are busy and 16 are queued, further tasks are rejected.
        threadPool = new ThreadPoolExecutor(1, 3, 60, TimeUnit.SECONDS, new ArrayBlockingQueue(16));
        timer = new Timer("Background-Task", true);
    }

    @Override
    public synchronized final void schedule(Runnable task, int flags, int delay,
                                            int period) {
        RunnableTask rt = new RunnableTask(task, flags);
        if (period > 0) {
            timer.schedule(new PeriodicTask(this, rt), delay, period);
        } else if (delay > 0) {
            timer.schedule(new DelayedTask(this, rt), delay);
        } else if (rt.isAllowed()) {
            execute(rt);
        } else {
            pendingTasks.add(rt);
        }
    }

    public final boolean isRunningHere() {
        return this == runningExecutor.get();
    }

    @Override
    public void execute(Runnable command) {
        // A rejected submit is only logged, and the task is not retried.
        try {
            threadPool.execute(command);
        } catch (Throwable t) {
            logger.error(CacheUtils.toString(t.getMessage()));
        }
    }

    protected final void runPending(int flags) {
        // 倒序执行最新Pending请求
        for (int i = pendingTasks.size() - 1; i >= 0; i--) {
            RunnableTask task = (RunnableTask) pendingTasks.get(i);
            // Runs a task only if it carries every bit of flags and canRun now allows it; the
            // others stay pending.
            if (task.matches(flags) && task.isAllowed()) {
                pendingTasks.remove(i);
                this.execute(task);
            }
        }
    }

    /**
     * 检测是否允许执行指定类型请求
     */
    public boolean canRun(int flags) {
        // With this default every task is allowed, so tasks are parked only when a subclass
        // narrows it.
        return true;
    }

    protected final class RunnableTask implements Runnable {

        final Runnable task;

        final int flags;

        volatile boolean running;

        RunnableTask(Runnable task, int flags) {
            this.task = task;
            this.flags = flags;
        }

        @Override
        public final void run() {
            // Keeps one instance from running twice at once, such as a periodic tick overlapping a
            // slow earlier run; the overlapping call simply returns.
            synchronized (this) {
                if (this.running) {
                    return;
                }
                this.running = true;
            }
            // Lets isRunningHere see, inside the task, that this executor runs it; it is reset
            // afterwards because pool threads are reused.
            runningExecutor.set(TaskExecutor.this);

            try {
                this.task.run();
            } catch (Throwable t) {
                CacheUtils.logger.error(t.toString(), t);
            }
            runningExecutor.set(null);

            this.running = false;

        }

        public final boolean matches(int flags) {
            // True when every bit of flags is set in this task's flags: task flags 6 match 2 but
            // not 3, and flags 0 matches any task.
            return flags == (this.flags & flags);
        }

        public final boolean isAllowed() {
            return TaskExecutor.this.canRun(this.flags);
        }

    }

}
