package com.belnenex.sensormonitor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Sends the queued accelerometer events to the box's sensor port until interrupted. Each packet,
 * made by toBytes when the event comes, is the sensor type (4 bytes), the three values (4-byte
 * floats) and the event time in nanoseconds (8 bytes), big-endian.
 */
class SensorLoopTask implements Runnable {

    final sensorMonitorActivity activity;

    SensorLoopTask(sensorMonitorActivity activity) {
        this.activity = activity;
    }

    static byte[] toBytes(int type, float[] values, long timestamp) {
        return ByteBuffer.allocate(24).putInt(type).putFloat(values[0]).putFloat(values[1])
                .putFloat(values[2]).putLong(timestamp).array();
    }

    @Override
    public void run() {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            InetAddress host = InetAddress.getByName(activity.hostIp);
            while (!Thread.currentThread().isInterrupted()) {
                byte[] data = activity.eventQueue.take();
                socket.send(new DatagramPacket(data, data.length, host, 12305));
            }
        } catch (InterruptedException e) {
            // paused
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }
}
