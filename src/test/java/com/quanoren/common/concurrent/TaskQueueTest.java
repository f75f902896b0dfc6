/*
 * Checks that a TaskQueue with one worker runs waiting tasks by their compareTo rank and, among
 * tasks of equal rank, in the order they were submitted. The first task blocks on a latch, so
 * every other task queues up behind it before any of them is picked.
 */
package com.quanoren.common.concurrent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

public class TaskQueueTest
{
    /** A task ranked like the service's downloads: urgent ones before background ones. */
    private static class Task implements Comparable, Callable
    {
        final String name;
        final boolean background;
        final List<String> log;
        /**
         * Null for tasks that run at once, while the first task waits on it so that the rest pile
         * up.
         */
        final CountDownLatch gate;

        Task(String name, boolean background, List<String> log, CountDownLatch gate)
        {
            this.name = name;
            this.background = background;
            this.log = log;
            this.gate = gate;
        }

        @Override
        public Object call() throws Exception
        {
            if (gate != null)
                gate.await();
            log.add(name);
            return name;
        }

        @Override
        public int compareTo(Object o)
        {
            // Boolean.compare puts false before true, so a task with background false ranks first.
            return Boolean.compare(background, ((Task)o).background);
        }
    }

    @Test
    public void waitingTasksRunUrgentFirstThenInSubmissionOrder() throws Exception
    {
        // With one worker only one task runs at a time, so the order in log is the order of
        // execution.
        TaskQueue<Task, String> queue = new TaskQueue<Task, String>(1);
        // The worker thread adds to log while the test thread later reads it.
        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        CountDownLatch gate = new CountDownLatch(1);

        queue.submit(new Task("running", true, log, gate));
        queue.submit(new Task("fav1", true, log, null));
        queue.submit(new Task("fav2", true, log, null));
        Future<String> open = queue.submit(new Task("open", false, log, null));
        Future<String> last = queue.submit(new Task("fav3", true, log, null));
        gate.countDown();

        assertEquals("open", open.get());
        last.get();
        // open jumps ahead of the waiting fav tasks, while fav3, equal in rank to fav1 and fav2,
        // still runs after them because it was submitted later.
        assertEquals(Arrays.asList("running", "open", "fav1", "fav2", "fav3"), log);
    }
}
