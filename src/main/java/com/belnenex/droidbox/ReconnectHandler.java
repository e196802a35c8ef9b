/*
 * Keeps the link to the device alive from the heart beat server. Each message sends one heart beat
 * over the app's socket. On a SocketException it replaces the socket, sending a fresh
 * authentication with the HTTP port. It counts failed reconnects in server.missedBeats. The
 * handler reschedules itself, so one initial message with what 0 keeps the loop going until
 * server.stopped is set.
 */
package com.belnenex.droidbox;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

class ReconnectHandler extends Handler {

    final HeartBeatServer server;

    ReconnectHandler(HeartBeatServer server) {
        super();
        this.server = server;
    }

    // Sends a heart beat every three seconds; on a socket error it reconnects and
    // gives up after three failed attempts in a row.
    @Override
    public void handleMessage(Message message) {
        // With no app or no socket, no beat is sent this round, but the next one is still
        // scheduled.
        if (server.app != null) {
            Socket socket = server.app.getSocket();
            if (socket != null) {
                try {
                    server.sendHeartBeat(socket);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Other exceptions are only logged; the socket stays and the next beat tries
                    // it again.
                    if (e instanceof SocketException && !server.stopped) {
                        if (server.app.getSocket() != null) {
                            try {
                                // All three closes share one try, so a failure on the input stream
                                // skips closing the rest.
                                server.app.getSocket().getInputStream().close();
                                server.app.getSocket().getOutputStream().close();
                                server.app.getSocket().close();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }

                        // Reconnecting
                        final Socket newSocket = new Socket();
                        try {
                            // The connect may take up to 3000 ms on the handler's thread; reads
                            // then time out after 500 ms.
                            newSocket.connect(new InetSocketAddress(InetAddress.getByName(server.app.getDeviceIp()), server.app.getDevicePort()), 3000);
                            newSocket.setSoTimeout(500);
                            server.app.setSocket(newSocket);
                            server.sendAuth(server.app.getHttpPort(), "Onelong");
                            Log.i("com.belnenex.droidbox", "reconnected");
                            // A success resets the count, so only failures in a row lead to giving
                            // up.
                            server.missedBeats = 0;
                        } catch (Exception es) {
                            es.printStackTrace();
                            server.missedBeats++;
                            // Failures 1 and 2 keep the loop going; the third makes the count 3,
                            // which passes the check.
                            if (server.missedBeats > 2) {
                                Toast.makeText(server.getApplicationContext(), server.getResources().getString(R.string.disconnect_server), Toast.LENGTH_SHORT)
                                        .show();
                                Intent i = new Intent(server, FindDeviceActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // NEW_TASK is required to start an activity from a context that is
                                // not an activity.
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtra("isReconnect", true);
                                server.startActivity(i);
                                server.stopped = true;
                                server.stopSelf();
                                // Drops any beat already queued; with stopped set, the check below
                                // schedules no more.
                                removeMessages(0);
                            }
                        }
                    }

                }
            }
        }

        if (!server.stopped) {
            sendEmptyMessageDelayed(0, 3000);
        }
    }
}
