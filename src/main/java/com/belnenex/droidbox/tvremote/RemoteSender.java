package com.belnenex.droidbox.tvremote;

import android.content.Intent;
import android.os.Environment;

import com.belnenex.droidbox.ContextApp;
import com.belnenex.droidbox.UrlEncoder;
import com.belnenex.util.MsgPassService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Sends commands to the connected box over the application's command socket.
 */
public class RemoteSender {

    private final ContextApp app;
    private File saveFile;

    public RemoteSender(ContextApp app) {
        this.app = app;
    }

    /** Writes the auth block naming the phone's web port; throws when there is no connection. */
    public void connect(int port, String auth) throws IOException {
        Socket socket = app.getSocket();
        if (socket == null) {
            throw new IOException("not connected");
        }
        OutputStream out = socket.getOutputStream();
        out.write(("auth\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath() + " " + port
                + " " + auth + "\r\n\r\n").getBytes());
        out.flush();
    }

    /** Asks the box to open the file, which it fetches from the phone's web server. */
    public void sendFile(File file) {
        String path = file.getAbsolutePath();
        Intent intent = new Intent(app, MsgPassService.class);
        intent.putExtra("command", "Openfile\r\nOpen " + UrlEncoder.encode(path) + " "
                + UrlEncoder.getMimeType(path) + "\r\n\r\n");
        app.startService(intent);
    }

    public void setSaveFile(File file) {
        this.saveFile = file;
    }
}
