/*
 * Tests how files and links reach the box: a tap on the home screen, the file share row's
 * UploadActivity, and shared or viewed intents that resolve to FindDeviceActivity. A WebServer
 * built per test is registered for binding, so activities that bind to it get its binder. A TvBox
 * started before each test records what it is asked to open. Media answers every content query on
 * the "media" authority with one row holding a path the test chooses.
 */
package com.belnenex.droidbox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.*;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.TextView;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;
import stubs.TvBox;

@RunWith(RobolectricTestRunner.class)
public class SendTest {
    ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
    WebServer web = Robolectric.buildService(WebServer.class).create().get();
    TvBox box;

    @Before
    public void start() throws Exception {
        box = TestSupport.startBox();
        // Binding WebServer now yields this instance's binder, which choose() checks the finder
        // holds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebServer.class), web.onBind(null));
    }

    @After
    public void stop() throws Exception {
        box.stop();
        web.onDestroy();
        // Closes any socket a test left on ContextApp.
        if (app.getSocket() != null) app.getSocket().close();
    }

    File file(String name) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        // The content is the name, so the file's length equals the name's byte count.
        Files.write(f.toPath(), name.getBytes());
        return f;
    }

    void assertOpened(File f, String mime) throws Exception {
        TestSupport.runStartedServices();
        TestSupport.await("open", () -> box.opens > 0);
        // Path, MIME type and length are compared as one string, so a failure shows all three.
        assertEquals(f + " " + mime + " " + f.length(), box.lastOpenedPath + " " + box.lastOpenedMime + " " + box.lastOpenedBytes);
    }

    static Intent send(String type) {
        return new Intent(Intent.ACTION_SEND).setType(type);
    }

    Intent started(Class<?> screen) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void homeScreenOpensFileOnBox() throws Exception {
        File f = file("my notes.txt");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops services started on launch so runStartedServices runs only the send the tap
        // starts.
        shadowOf(app).clearStartedServices();
        TestSupport.connect(box);
        main.remoteSender.connect(app.getHttpPort(), "onelong");
        // The row is found by File.equals, here for a name with a space in it.
        main.fileList.performItemClick(null, main.currentItems.indexOf(f), 0);
        assertOpened(f, "text/plain");
    }

    @Test
    public void fileShareRowShowsAddress() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cleared so started() sees UploadActivity, not the finder launched on start.
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.ll_file_share).performClick();
        Intent upload = started(UploadActivity.class);
        // Before a Wi-Fi address is set, UploadActivity finishes at once and shows the snapstop
        // toast.
        assertTrue(Robolectric.buildActivity(UploadActivity.class, upload).setup().get().isFinishing());
        assertEquals(app.getString(R.string.snapstop), ShadowToast.getTextOfLatestToast());
        shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setInetAddress(InetAddress.getLoopbackAddress());
        TextView ip = Robolectric.buildActivity(UploadActivity.class, upload).setup().get().findViewById(R.id.textip);
        // Once an address is known, the text ends with a line giving the web server's address.
        assertTrue(ip.getText().toString().endsWith("\nhttp://127.0.0.1:" + app.getHttpPort()));
    }

    void choose(Intent share) throws Exception {
        // The share must resolve to FindDeviceActivity before that screen is built with it.
        assertEquals(FindDeviceActivity.class.getName(), app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        FindDeviceActivity find = Robolectric.buildActivity(FindDeviceActivity.class, share).setup().get();
        assertSame(web.onBind(null), find.httpServer);
        shadowOf(app).clearStartedServices();
        // Waits until the box is listed, then taps it and waits for the launch that follows.
        TestSupport.await("box", () -> find.getListView().getCount() > 0);
        find.getListView().performItemClick(null, 0, 0);
        TestSupport.await("share", () -> shadowOf(app).peekNextStartedActivity() != null);
    }

    @Test
    public void sharedFilesPlayOnBox() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media");
        File song = file("Music/a song.mp3");
        Media.path = song.getPath();
        choose(send("audio/mpeg").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/audio/1")));
        // The box is told the web server's HTTP port.
        assertEquals(app.getHttpPort(), box.lastWebPort);
        assertOpened(song, "audio/mpeg");
        // A shared track opens RemotePlayer, which must close the socket when done.
        assertTrue(started(RemotePlayer.class).getBooleanExtra("needCloseSocket", false));
        Media.path = file("Pictures/p.png").getPath();
        // An image viewed by URI and type opens ImageControl, also closing the socket after.
        choose(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://media/images/2"), "image/png"));
        assertTrue(started(ImageControl.class).getBooleanExtra("needCloseSocket", false));
    }

    @Test
    public void sharedLinkOrNothing() throws Exception {
        TestSupport.connect(box);
        // Robolectric's storage is not under /storage: getPathFromUri gives ""
        for (Intent share : new Intent[] {send("text/plain").putExtra(Intent.EXTRA_TEXT, "no link"),
                send("audio/mpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("b.mp3"))),
                send("text/plain").putExtra(Intent.EXTRA_TEXT, "ftp://x.org/"),
                send("text/plain").putExtra(Intent.EXTRA_TEXT, "see http://x.org/")}) {
            // Each share is handled directly and always finishes the finder, sent or not.
            FindDeviceActivity find = Robolectric.buildActivity(FindDeviceActivity.class, share).setup().get();
            shadowOf(app).clearStartedServices();
            find.handleShareIntent();
            assertTrue(find.isFinishing());
            TestSupport.runStartedServices();
        }
        TestSupport.await("links", () -> box.received.size() == 2);
        assertEquals("[OpenLink ftp://x.org/, OpenLink http://x.org/]", box.received.toString());
    }
}

// the media store
class Media extends ContentProvider {
    /**
     * Set by each test before the provider is queried.
     */
    static String path;
    public boolean onCreate() { return true; }
    /**
     * The URI and selection are ignored; the one row fills the requested columns.
     */
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
        MatrixCursor c = new MatrixCursor(p);
        c.addRow(new Object[] {path});
        return c;
    }
    public String getType(Uri u) { return null; }
    public Uri insert(Uri u, ContentValues v) { return null; }
    public int delete(Uri u, String s, String[] a) { return 0; }
    public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
