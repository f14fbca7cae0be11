package org.ng.exocharts.desktop.jcef;

import java.util.ArrayDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Takes frames from any thread without blocking and delivers them in order to the chart on a
 * short timer. It never drops or merges frames: composite partials are deltas.
 */
public final class Coalescer {
    private static final long FLUSH_MS = 50;

    private final Consumer<byte[]> sink;
    private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "coalescer");
        t.setDaemon(true);
        return t;
    });
    private boolean closed;

    public Coalescer(Consumer<byte[]> sink) {
        this.sink = sink;
        timer.scheduleWithFixedDelay(this::flush, FLUSH_MS, FLUSH_MS, TimeUnit.MILLISECONDS);
    }

    /** False only after {@link #close}; the caller then sends the frame itself. */
    public boolean offer(byte[] frame) {
        synchronized (queue) {
            if (closed) return false;
            queue.add(frame);
            return true;
        }
    }

    private void flush() {
        while (true) {
            byte[] frame;
            synchronized (queue) { frame = queue.poll(); }
            if (frame == null) return;
            // A failing send must not cancel the timer.
            try { sink.accept(frame); } catch (RuntimeException e) { System.err.println("[coalescer] send failed: " + e); }
        }
    }

    /** Takes no more frames, delivers the queued ones and stops the timer. */
    public void close() {
        synchronized (queue) {
            if (closed) return;
            closed = true;
        }
        timer.execute(this::flush);
        timer.shutdown();
    }
}
