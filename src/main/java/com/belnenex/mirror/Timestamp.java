package com.belnenex.mirror;

import java.nio.ByteBuffer;

/**
 * A frame's presentation time on the wire: 32-bit whole seconds, then the 32-bit binary fraction
 * of a second, both big-endian.
 */
class Timestamp {

    final long seconds;
    final long fraction;

    private Timestamp(long seconds, long fraction) {
        this.seconds = seconds;
        this.fraction = fraction;
    }

    static Timestamp fromMillis(long millis) {
        return new Timestamp(millis / 1000, ((millis % 1000) << 32) / 1000);
    }

    /** Writes the eight bytes at the offset without moving the buffer's position. */
    void writeTo(ByteBuffer buffer, int offset) {
        buffer.putInt(offset, (int) seconds);
        buffer.putInt(offset + 4, (int) fraction);
    }
}
