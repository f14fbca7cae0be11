package org.ng.exocharts.stubs;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import java.awt.Font;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the chart: the embedded browser page that drew the candles is not part of this
 * code. It takes the same frames the page took, binary (a run of 8-byte little-endian doubles,
 * the first one the opcode) and text, from any thread, and shows as text how many frames of
 * each opcode arrived, the first values of the latest frame of each opcode, the last text frame
 * and the last engine event.
 */
public final class ChartStandIn extends JTextArea {
    private static final int SHOWN_VALUES = 20;

    private final Map<Integer, long[]> counts = new TreeMap<>();
    private final Map<Integer, double[]> latest = new TreeMap<>();
    private String lastText = "", lastEvent = "";
    private boolean repaintQueued;

    public ChartStandIn() {
        setEditable(false);
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        setText(describe());
    }

    /** A binary frame from any thread. */
    public void sendBinary(byte[] frame) {
        if (frame == null || frame.length < 8) return;
        ByteBuffer bb = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        int n = Math.min(SHOWN_VALUES, frame.length / 8);
        double[] head = new double[n];
        for (int i = 0; i < n; i++) head[i] = bb.getDouble(i * 8);
        int op = (int) head[0];
        synchronized (this) {
            counts.computeIfAbsent(op, k -> new long[1])[0]++;
            latest.put(op, head);
        }
        queueRepaint();
    }

    /** A text frame such as "loadMainData", from any thread. */
    public void sendText(String text) {
        synchronized (this) { lastText = text; }
        queueRepaint();
    }

    /** The latest paper-engine event (the page drew fill markers from these). */
    public void showEvent(Object event) {
        synchronized (this) { lastEvent = String.valueOf(event); }
        queueRepaint();
    }

    /** Frames of one opcode received so far. */
    public synchronized long count(int opcode) {
        long[] c = counts.get(opcode);
        return c == null ? 0 : c[0];
    }

    /** The first values of the latest frame of one opcode, or null. */
    public synchronized double[] latest(int opcode) { return latest.get(opcode); }

    public synchronized String lastText() { return lastText; }

    public synchronized String describe() {
        StringBuilder sb = new StringBuilder("Chart stand-in (frames by opcode)\n\n");
        for (Map.Entry<Integer, long[]> e : counts.entrySet()) {
            sb.append(String.format("op %-4d x%-7d latest:", e.getKey(), e.getValue()[0]));
            for (double v : latest.get(e.getKey())) sb.append(' ').append(fmt(v));
            sb.append('\n');
        }
        sb.append("\nlast text frame: ").append(lastText);
        sb.append("\nlast engine event: ").append(lastEvent).append('\n');
        return sb.toString();
    }

    private static String fmt(double v) {
        return v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : Double.toString(v);
    }

    private void queueRepaint() {
        synchronized (this) {
            if (repaintQueued) return;
            repaintQueued = true;
        }
        SwingUtilities.invokeLater(() -> {
            synchronized (this) { repaintQueued = false; }
            setText(describe());
        });
    }
}
