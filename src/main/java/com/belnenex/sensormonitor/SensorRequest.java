package com.belnenex.sensormonitor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * A request to the box on its sensor port: the 4-byte code (258/259 accelerometer on/off, 260/261
 * gyroscope on/off), then a 4-byte 0, sent by UDP off the calling thread.
 */
class SensorRequest {

    final int code;
    private String host;
    private int port;

    SensorRequest(int code) {
        this.code = code;
    }

    void setHost(String host) {
        this.host = host;
    }

    void setPort(int port) {
        this.port = port;
    }

    byte[] toBytes() {
        return ByteBuffer.allocate(8).putInt(code).putInt(0).array();
    }

    void send() {
        final byte[] data = toBytes();
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        }, "SensorRequest").start();
    }
}
