package org.ng.exocharts.desktop.jcef;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A growable run of doubles that becomes one binary frame for the chart: 8 bytes per value,
 * IEEE-754 little-endian, in the order added, with no header (the first value is the opcode).
 */
final class DoubleSink {
    private double[] values = new double[256];
    private int n;

    void add(double v) {
        if (n == values.length) values = Arrays.copyOf(values, n * 2);
        values[n++] = v;
    }

    byte[] toBytes() {
        ByteBuffer bb = ByteBuffer.allocate(n * 8).order(ByteOrder.LITTLE_ENDIAN);
        bb.asDoubleBuffer().put(values, 0, n);
        return bb.array();
    }
}
