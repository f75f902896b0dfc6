/*
 * Wraps each task in a QueuedTask that serves as both its Future and its entry in the pool's
 * priority queue, ordered by the task, then by submission count.
 */
package com.quanoren.common.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs tasks on a fixed number of threads. Waiting tasks are taken in their natural order, lowest
 * first, and in submission order among equals.
 *
 * @param <T> The task type
 * @param <R> The result of a task
 */
public class TaskQueue<T extends Comparable & Callable, R>
{
    private final ThreadPoolExecutor executor;
    private final AtomicLong sequence = new AtomicLong();

    public TaskQueue(int threads)
    {
        // Equal core and maximum sizes with an unbounded queue keep exactly threads workers; while
        // fewer are running, a new task starts on a fresh worker at once without being ordered.
        executor = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
                                          new PriorityBlockingQueue<Runnable>());
    }

    public Future<R> submit(T task)
    {
        final QueuedTask queued = new QueuedTask(task);
        // execute, not submit, so the QueuedTask itself enters the priority queue; submit would
        // wrap it in a FutureTask that is not Comparable.
        executor.execute(queued);
        return queued;
    }

    private class QueuedTask extends FutureTask<R> implements Comparable<QueuedTask>
    {
        private final T task;
        private final long order = sequence.getAndIncrement();

        @SuppressWarnings("unchecked")
        QueuedTask(T task)
        {
            super((Callable<R>)task);
            this.task = task;
        }

        @Override
        @SuppressWarnings("unchecked")
        public int compareTo(QueuedTask other)
        {
            final int c = task.compareTo(other.task);
            // Example: two equal tasks numbered 4 and 7 by the counter run 4 first.
            return c != 0 ? c : Long.compare(order, other.order);
        }
    }
}
