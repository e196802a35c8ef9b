/*
 * Opens a command socket to the chosen box off the main thread, stores it in ContextApp and sends
 * auth carrying the phone web server's port, then hands over the share on the UI thread. It waits
 * briefly for WebServiceConnection to set activity.httpServer, and otherwise uses the port
 * ContextApp stored when the server started. Any failure shows a retry toast and skips the share.
 */
package com.belnenex.droidbox;

import android.widget.Toast;

import com.belnenex.droidbox.tvremote.RemoteSender;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Share flow: connects to the chosen box, sends auth with the bound web server's port, then hands
 * the shared file or link on to the box.
 */
class ShareConnectTask implements Runnable {

    final FindDeviceActivity activity;
    private final DeviceInfo device;

    ShareConnectTask(FindDeviceActivity activity, DeviceInfo device) {
        this.activity = activity;
        this.device = device;
    }

    @Override
    public void run() {
        try {
            Socket socket = new Socket();
            // Connecting gives up after one second; later reads on this socket time out after 500
            // ms.
            socket.connect(new InetSocketAddress(InetAddress.getByName(device.ip), device.port), 1000);
            socket.setSoTimeout(500);
            activity.app.setConnection(socket, device.ip, device.name, device.port);
            activity.app.setSpeakerPort(device.speakerPort);
            // Fallback port, written by WebServer when it started; it is replaced below only if
            // the binder arrives in time.
            int port = activity.app.getHttpPort();
            long start = System.currentTimeMillis();
            // Checks every 50 ms for up to 2000 ms, about 40 checks, for the service binding to
            // complete.
            while (activity.httpServer == null && System.currentTimeMillis() - start < 2000) {
                Thread.sleep(50);
            }
            if (activity.httpServer != null) {
                port = activity.httpServer.getPort();
            }
            new RemoteSender(activity.app).connect(port, "onelong");
        } catch (Exception e) {
            e.printStackTrace();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.connect_err_try_again, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        // Reached only when connect and auth threw nothing.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.handleShareIntent();
            }
        });
    }
}
