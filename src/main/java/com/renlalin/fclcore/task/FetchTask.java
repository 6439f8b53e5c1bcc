/*
 * Adds the bytes read by all fetch tasks to one shared counter. Once a second it fires a
 * SpeedEvent with that count on the static bus and resets the counter. The timer starts when the
 * class is first initialized and runs on a daemon thread, so it does not keep the process alive.
 * It keeps firing, with 0 when nothing was read.
 */
package com.renlalin.fclcore.task;

import com.renlalin.fclcore.event.EventBus;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** A task that fetches from the network; the bytes read by all of them give a speed each second. */
public abstract class FetchTask<T> extends Task<T> {
    public static final EventBus speedEvent = new EventBus();
    private static final AtomicInteger bytesThisSecond = new AtomicInteger();
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "FetchTask speed");
        t.setDaemon(true);
        return t;
    });

    static {
        // getAndSet(0) reads and resets in one step, so bytes added while the event is being fired
        // count toward the next second.
        TIMER.scheduleAtFixedRate(() -> speedEvent.channel(SpeedEvent.class)
                .fireEvent(new SpeedEvent(bytesThisSecond.getAndSet(0))), 1, 1, TimeUnit.SECONDS);
    }

    protected static void updateDownloadSpeed(int bytes) {
        bytesThisSecond.addAndGet(bytes);
    }

    public static class SpeedEvent {
        private final int speed;

        public SpeedEvent(int speed) {
            this.speed = speed;
        }

        /** Bytes per second. */
        public int getSpeed() {
            return speed;
        }
    }
}
