package com.renlalin.fclcore.task;

public abstract class TaskListener {
    /** The task is next: its dependents run now, then the task itself. */
    public void onReady(Task<?> task) {
    }

    public void onRunning(Task<?> task) {
    }

    public void onFinished(Task<?> task) {
    }

    public void onFailed(Task<?> task, Throwable throwable) {
    }

    /** The whole job ended; {@code success} is false after a failure or a cancel. */
    public void onStop(boolean success, TaskExecutor executor) {
    }
}
