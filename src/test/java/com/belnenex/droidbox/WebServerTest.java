/*
 * Runs the app's WebServer service under Robolectric and talks to it over real HTTP on the
 * loopback address. The first test checks that a folder's path returns an HTML page with an upload
 * form and the folder's entries, and that a multipart POST to that path writes the uploaded file
 * into the folder. The second checks UrlEncoder's MIME lookup and encoding, that after setPath a
 * request path is looked up inside that folder, and that the proxy can start the server again
 * after the service is destroyed.
 */
package com.belnenex.droidbox;

import static org.junit.Assert.*;

import android.os.Environment;
import java.io.File;
import java.net.*;
import java.nio.file.Files;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
    WebServer web = Robolectric.buildService(WebServer.class).create().get();
    File dir = new File(Environment.getExternalStorageDirectory(), "up");

    @After
    public void stop() {
        web.onDestroy();
    }

    static HttpURLConnection http(int port, String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    @Test
    public void listsFolderAndTakesUpload() throws Exception {
        // The client view comes from the binder through IHttpServerStub.asInterface, and the port
        // it reports must also be published on ContextApp.
        IHttpServer server = IHttpServerStub.asInterface(web.onBind(null));
        int port = server.getPort();
        assertTrue(port > 0 && server.isRunning());
        assertEquals(port, ((ContextApp) RuntimeEnvironment.getApplication()).getHttpPort());
        dir.mkdirs();
        new File(dir, "old.txt").createNewFile();
        // The absolute folder path is used as the URL path, and the listing must show old.txt as
        // the exact text between two tags.
        String page = new String(http(port, dir.getPath()).getInputStream().readAllBytes());
        assertTrue(page.contains("<form") && page.contains(">old.txt<"));
        HttpURLConnection post = http(port, dir.getPath());
        post.setDoOutput(true);
        // The body has one part named file with filename new.txt and content hello; the CRLF
        // before the closing --XX-- is not part of the content, so the saved file must hold
        // exactly hello.
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
        post.getOutputStream().write(("--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"new.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nhello\r\n--XX--\r\n").getBytes());
        assertEquals(200, post.getResponseCode());
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "new.txt").toPath())));
    }

    @Test
    public void rules() throws Exception {
        // Extensions match regardless of case, and the dot in folder a.b does not count, so readme
        // gets the default type.
        assertEquals("audio/mpeg", UrlEncoder.getMimeType("/m/A.MP3"));
        assertEquals("application/octet-stream", UrlEncoder.getMimeType("/a.b/readme"));
        // The space becomes %20, é becomes its UTF-8 bytes %C3%A9, + becomes %2B, and the slashes
        // are kept.
        assertEquals("/a%20b/%C3%A9%2B.mp4", UrlEncoder.encode("/a b/\u00e9+.mp4"));
        IHttpServer proxy = new HttpServerProxy(web.onBind(null));
        proxy.setPath(dir.getPath());
        dir.mkdirs();
        new File(dir, "a b.txt").createNewFile();
        assertEquals("text/plain", http(proxy.getPort(), "/a%20b.txt").getContentType());
        assertEquals(404, http(proxy.getPort(), "/missing.txt").getResponseCode());
        web.onDestroy();
        assertFalse(proxy.isRunning());
        proxy.start();
        assertTrue(proxy.getPort() > 0 && proxy.isRunning());
    }
}
