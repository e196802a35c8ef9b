package com.belnenex.sensormonitor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Receives the box's packets on a UDP port, which it shares with other sockets bound to it.
 */
public class PacketReceiver {

    private DatagramSocket socket;

    public PacketReceiver(int port) {
        try {
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public DatagramSocket getSocket() {
        return socket;
    }

    /** The next packet, or null once the socket is closed or fails. */
    public ResponsePacket receive() {
        byte[] buffer = new byte[256];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            socket.receive(packet);
        } catch (Exception e) {
            return null;
        }
        return new ResponsePacket(packet.getData(), packet.getLength(), packet.getAddress());
    }

    public void closeSocket() {
        if (socket != null) {
            socket.close();
        }
    }
}
