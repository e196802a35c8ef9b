/*
 * Runs a NanoHTTPD server as an Android service on a port the system picks. It starts in onCreate,
 * and again on demand through the binder, which can also change the served root folder and reports
 * whether the server is alive and on which port. Each request's URI is resolved below root. A file
 * is streamed with a type from UrlEncoder, and a folder gets an HTML listing with an upload form.
 * A POST to a folder stores the uploaded file there and returns the listing. The port is also
 * written to ContextApp, so code without the binder can reach it.
 */
package com.belnenex.droidbox;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.Html;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * The phone's web server. The box fetches every file that an Openfile command names from it; a
 * folder's address lists the folder with a form that uploads a file into it. It listens on a free
 * port, which it stores in ContextApp and reports through its binder.
 */
public class WebServer extends Service {

    /**
     * Volatile because setPath can be called on a thread other than the ones serving requests; a
     * change affects only later requests.
     */
    private volatile File root = new File("/");
    /**
     * Null before the first start and after onDestroy; it can hold a server that failed to start,
     * which isRunning then reports as not alive.
     */
    private Http server;

    private final IHttpServerStub binder = new IHttpServerStub() {
        @Override
        public void setPath(String path) {
            root = new File(path);
        }

        @Override
        public void start() {
            startServer();
        }

        @Override
        public boolean isRunning() {
            return server != null && server.isAlive();
        }

        @Override
        public int getPort() {
            // Returns 0 when no server object exists yet.
            return server == null ? 0 : server.getListeningPort();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        startServer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (server != null) {
            server.stop();
            server = null;
        }
        super.onDestroy();
    }

    /**
     * Synchronized so that onCreate and the binder's start cannot both create a server at once; a
     * live server is kept, and a dead or failed one is replaced.
     */
    private synchronized void startServer() {
        if (server != null && server.isAlive()) {
            return;
        }
        server = new Http();
        try {
            // Port 0 from the constructor lets the system choose a free port, so the real port is
            // only known after start and is stored afterwards; true runs the server's threads as
            // daemons.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            ((ContextApp) getApplication()).setHttpPort(server.getListeningPort());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class Http extends NanoHTTPD {

        Http() {
            super(0);
        }

        @Override
        public Response serve(IHTTPSession session) {
            // The URI is taken as a path below root, so "/Music/a.mp3" with root "/sdcard" names
            // /sdcard/Music/a.mp3.
            File file = new File(root, session.getUri());
            try {
                if (Method.POST.equals(session.getMethod()) && file.isDirectory()) {
                    Map<String, String> uploads = new HashMap<String, String>();
                    // parseBody writes each uploaded part to a temporary file and maps the form
                    // field name to that file's path, while the client's file name appears in the
                    // parameters under the same field name.
                    session.parseBody(uploads);
                    List<String> names = session.getParameters().get("file");
                    String temp = uploads.get("file");
                    if (temp == null || names == null || names.isEmpty()) {
                        return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "no file");
                    }
                    // Only the last segment of the client's name is kept, so the file lands
                    // directly in this folder; an existing file with that name is overwritten.
                    File target = new File(file, new File(names.get(0)).getName());
                    copy(new File(temp), target);
                    return listing(session.getUri(), file);
                }
                if (file.isDirectory()) {
                    return listing(session.getUri(), file);
                }
                if (file.isFile()) {
                    // The stream is sent with the file's length as its declared size.
                    return newFixedLengthResponse(Response.Status.OK, UrlEncoder.getMimeType(file.getName()),
                            new FileInputStream(file), file.length());
                }
            } catch (Exception e) {
                // Any error, such as a failed upload copy or an unreadable file, becomes a 500
                // response carrying the exception text.
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
            }
            // The path is neither a folder nor a file.
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        }

        private Response listing(String uri, File dir) {
            // The trailing slash makes each link point to a child of this folder, whether or not
            // the request ended in one.
            String base = uri.endsWith("/") ? uri : uri + "/";
            StringBuilder html = new StringBuilder("<html><body><form method=\"post\" enctype=\"multipart/form-data\">"
                    + "<input type=\"file\" name=\"file\"/><input type=\"submit\" value=\"Upload\"/></form><ul>");
            // listFiles returns null when the folder cannot be read, which yields a listing with
            // no entries.
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Links are path-encoded and names are HTML-escaped; folders get a trailing
                    // slash so their own listings resolve links beneath them.
                    html.append("<li><a href=\"").append(UrlEncoder.encode(base + child.getName()))
                            .append(child.isDirectory() ? "/" : "").append("\">")
                            .append(Html.escapeHtml(child.getName())).append("</a></li>");
                }
            }
            return newFixedLengthResponse(Response.Status.OK, MIME_HTML, html.append("</ul></body></html>").toString());
        }
    }

    /**
     * Copies in 8 KB chunks and closes the streams when done or on error.
     */
    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
