package com.belnenex.droidbox;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;
import java.net.Socket;

@SuppressLint("HandlerLeak")
public class HeartBeatServer extends Service {

    boolean stopped = true;

    int missedBeats = 0;

    ContextApp app;

    private Handler handler = new ReconnectHandler(this);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        app = (ContextApp) getApplication();
        stopped = false;
        new Thread(new HeartBeatRunnable(this)).start();
    }

    /** Fetches the box's features, then starts the beat on the handler. */
    final void startHeartBeat() {
        fetchFeatures();
        handler.sendEmptyMessage(0);
    }

    final void sendHeartBeat(Socket socket) throws IOException {
        socket.getOutputStream().write("HeartBeat\r\nlive\r\n\r\n".getBytes());
        socket.getOutputStream().flush();
        missedBeats = 0;
    }

    final void sendAuth(int port, String auth) {
        Socket socket = app.getSocket();
        if (socket != null) {
            String url = "auth\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath() + " "
                    + port + " " + auth + "\r\n\r\n";
            try {
                socket.getOutputStream().write(url.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    final void fetchFeatures() {
        if (app.getSocket() != null) {
            int retries = 0;
            do {
                try {
                    app.getSocket().setSoTimeout(800);
                    String cmd = "getFeatures" + "\r\n"
                            + (Build.MODEL != null ? Build.MODEL : "BelneNexClient")
                            + "\r\n\r\n";
                    app.getSocket().getOutputStream().write(cmd.getBytes());
                    app.getSocket().getOutputStream().flush();
                    byte[] buffer = new byte[1024];
                    int len = app.getSocket().getInputStream().read(buffer);
                    String features = new String(buffer, 0, len);

                    if (features != null && features.startsWith("server_features:")) {
                        app.setFeatures(features.replace("server_features:", ""));
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (++retries < 3);
        }
    }
}
