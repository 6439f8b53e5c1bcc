package com.renlalin.fclcore.task;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One step of a job. Its dependents run, one after another, before it; a {@link TaskExecutor}
 * runs the whole tree and tells a {@link TaskListener} about each step.
 */
public abstract class Task<T> {
    private final AtomicReference<String> message = new AtomicReference<>();

    public abstract void execute() throws Exception;

    /** Tasks that must finish before this one runs. */
    public Collection<? extends Task<?>> getDependents() {
        return Collections.emptyList();
    }

    /** What the task is working on now (a file name, for instance). */
    public AtomicReference<String> messageProperty() {
        return message;
    }

    public final TaskExecutor executor(TaskListener listener) {
        return new TaskExecutor(this, listener);
    }
}
