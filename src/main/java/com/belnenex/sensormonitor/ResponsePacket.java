package com.belnenex.sensormonitor;

import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * A packet from the box on the sensor port: a 4-byte code, then a 4-byte status (0 accepted),
 * both big-endian.
 */
public class ResponsePacket {

    public final int code;
    public final int status;
    public final InetAddress address;

    ResponsePacket(byte[] data, int length, InetAddress address) {
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, length);
        this.code = length >= 4 ? buffer.getInt() : -1;
        this.status = length >= 8 ? buffer.getInt() : -1;
        this.address = address;
    }
}
