/*
 * Runs a task tree on one daemon worker thread, depth first. Each task's dependents are fetched
 * and run one after another, then the task itself, and the listener hears about each step. The
 * first exception stops the walk, is stored for getException() and ends in onStop(false). cancel()
 * sets a flag that is checked before each task and interrupts the worker so that blocking work can
 * stop.
 */
package com.renlalin.fclcore.task;

import java.util.Collection;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs a task tree on a thread of its own, dependents first. */
public class TaskExecutor {
    private final Task<?> root;
    private final TaskListener listener;
    /**
     * Starts at 1 for the root and grows as dependents are fetched; a root with three dependents
     * makes it 4.
     */
    private final AtomicInteger taskCount = new AtomicInteger(1);
    private volatile boolean cancelled;
    private volatile Exception exception;
    private volatile Thread worker;

    TaskExecutor(Task<?> root, TaskListener listener) {
        this.root = root;
        this.listener = listener;
    }

    public void start() {
        worker = new Thread(this::run, "TaskExecutor");
        worker.setDaemon(true);
        worker.start();
    }

    public void cancel() {
        cancelled = true;
        Thread t = worker;
        // Read once into a local so that the null check and the interrupt see the same thread.
        if (t != null) t.interrupt();
    }

    /** Tasks known so far, dependents included. */
    public int getTaskCount() {
        return taskCount.get();
    }

    public Exception getException() {
        return exception;
    }

    private void run() {
        boolean success = false;
        try {
            runTask(root);
            // A cancel that arrives after the last task has finished still reports failure.
            success = !cancelled;
        } catch (Exception e) {
            exception = e;
        } finally {
            // Called on the worker thread in every case; a CancellationException is stored in
            // exception as well.
            listener.onStop(success, this);
        }
    }

    private void runTask(Task<?> task) throws Exception {
        if (cancelled) throw new CancellationException();
        listener.onReady(task);
        // Fetched only after onReady, so work that getDependents() does happens here, and an
        // exception it throws skips onFailed.
        Collection<? extends Task<?>> dependents = task.getDependents();
        taskCount.addAndGet(dependents.size());
        for (Task<?> dependent : dependents) runTask(dependent);
        if (cancelled) throw new CancellationException();
        listener.onRunning(task);
        try {
            task.execute();
        } catch (Exception e) {
            listener.onFailed(task, e);
            throw e;
        }
        listener.onFinished(task);
    }
}
