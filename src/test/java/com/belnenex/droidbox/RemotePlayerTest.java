/*
 * Tests RemotePlayer, the screen that controls playback on the box, over a live socket to a TvBox,
 * a WebServer and a RemoteSender connected through ContextApp. Each test calls open(), which sends
 * the file, waits until the box reports opening it, then builds RemotePlayer. When poll is false,
 * finishing is set before setup and the worker thread is joined, so views stay still during
 * assertions. Commands are checked by waiting for their text lines in box.received. Reflection
 * shifts RecentCallGate's and the player's last click times so gated clicks pass or fail on
 * demand.
 */
package com.belnenex.droidbox;

import static android.view.KeyEvent.*;
import static com.belnenex.droidbox.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.*;
import com.belnenex.droidbox.tvremote.RemoteSender;
import com.belnenex.util.RecentCallGate;
import java.io.File;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.file.Files;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import stubs.TvBox;

@RunWith(RobolectricTestRunner.class)
public class RemotePlayerTest {
    TvBox box;
    Socket socket;
    WebServer web;
    ContextApp app;
    RemotePlayer p;
    /**
     * a is far smaller than b and c; the polling test waits for a to end and b to follow.
     */
    File a, b, c;

    @Before
    public void setUp() throws Exception {
        box = startBox();
        socket = connect(box);
        app = (ContextApp) RuntimeEnvironment.getApplication();
        web = Robolectric.buildService(WebServer.class).create().get();
        new RemoteSender(app).connect(app.getHttpPort(), "onelong");
        a = track("a.mp3", 500);
        b = track("b.mp3", 60000);
        c = track("c.mp3", 60000);
        // The playlist is static and shared by all tests, so it is emptied before each one.
        MainActivity.playlist.clear();
    }

    @After
    public void tearDown() throws Exception {
        socket.close();
        box.stop();
        web.onDestroy();
        // Setting finishing stops the worker loop; every test assigns p through open().
        p.finishing = true;
        worker().join(5000);
    }

    File track(String name, int size) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    /** As MainActivity does; unless poll, the worker only drains. */
    void open(File f, boolean poll, Intent i) throws Exception {
        app.setCurrentFile(f);
        new RemoteSender(app).sendFile(f);
        opened(f);
        // The instance is taken before setup so finishing is set before onCreate starts the
        // worker.
        ActivityController<RemotePlayer> ac = Robolectric.buildActivity(RemotePlayer.class, i);
        p = ac.get();
        p.finishing = !poll;
        ac.setup();
        if (!poll) worker().join(5000);
    }

    /**
     * Mimics the audio tab: a, b and c as playlist and the index of the one playing.
     */
    Intent audioTab(int at) {
        MainActivity.playlist.addAll(java.util.List.of(a, b, c));
        return new Intent().putExtra("hasmedia", true).putExtra("musicPosition", at);
    }

    Field field(Class<?> k, String name) throws Exception {
        Field f = k.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Thread worker() throws Exception {
        return (Thread) field(RemotePlayer.class, "workerThread").get(p);
    }

    /**
     * Moves the gate's static last-call time and the player's last-click time back by the given
     * milliseconds. 999 for both passes both checks.
     */
    void click(int id, long sinceGate, long sinceClick) throws Exception {
        long now = System.currentTimeMillis();
        field(RecentCallGate.class, "lastCallTime").setLong(null, now - sinceGate);
        field(RemotePlayer.class, "lastClickTime").setLong(p, now - sinceClick);
        p.findViewById(id).performClick();
    }

    void click(int id) throws Exception {
        click(id, 999, 999);
    }

    /**
     * Each poll runs started services, which carry the command to the box, until the line arrives;
     * an exception there fails the test.
     */
    void sent(String line) throws Exception {
        await(line, () -> {
            try {
                runStartedServices();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return box.received.contains(line);
        });
    }

    void opened(File f) throws Exception {
        runStartedServices();
        await(f.getName(), () -> f.getPath().equals(box.lastOpenedPath));
    }

    String title() {
        return p.titleView.getText().toString();
    }

    /**
     * A row's background colour: nonzero marks the playing track, 0 marks any other.
     */
    int mark(int i) {
        return ((ColorDrawable) p.fileAdapter.getView(i, null, null).getBackground()).getColor();
    }

    void gone(int... ids) {
        for (int id : ids) assertEquals(View.GONE, p.findViewById(id).getVisibility());
    }

    /**
     * Checks the new mode, its toast and the drawable the music_loop button shows for it.
     */
    void loop(int button, int mode, int toast, int image) throws Exception {
        click(button);
        assertEquals(mode, p.loopMode);
        assertEquals(p.getString(toast), ShadowToast.getTextOfLatestToast());
        assertEquals(image, shadowOf(p.<ImageButton>findViewById(R.id.music_loop).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void listShowsPlaylistMarksPlayingAndTapPlays() throws Exception {
        open(b, false, audioTab(1));
        assertTrue(mark(1) != 0);
        // Tapping row 2 plays c and moves the mark from row 1.
        p.<ListView>findViewById(R.id.listmusic).performItemClick(null, 2, 2);
        opened(c);
        assertEquals("c.mp3", title());
        assertTrue(mark(2) != 0 && mark(1) == 0);
    }

    @Test
    public void playPauseNextLoopButtonsAndClickGates() throws Exception {
        open(b, false, audioTab(1));
        gone(R.id.play);
        View next = p.findViewById(R.id.next);
        android.graphics.Rect seen = new android.graphics.Rect();
        // The next button is wholly on screen: its visible width equals its full width.
        assertTrue(next.getGlobalVisibleRect(seen) && seen.width() == next.getWidth());
        click(R.id.pause);
        sent("MediaControl pause");
        gone(R.id.pause);
        click(R.id.play);
        sent("MediaControl play");
        gone(R.id.play);
        click(R.id.next, 100, 999); // RecentCallGate
        click(R.id.next, 999, 400); // 500 ms debounce
        // Neither gated click moved the index from 1.
        assertEquals(1, p.currentIndex);
        click(R.id.next);
        opened(c);
        // random sets mode 2, loop-one mode 0 and loop mode 1; music_loop's image follows the
        // mode.
        loop(R.id.music_random, 2, R.string.random, R.drawable.button_order_off);
        loop(R.id.music_loop_one, 0, R.string.keep, R.drawable.button_single_on);
        loop(R.id.music_loop, 1, R.string.goon, R.drawable.button_order_on);
    }

    @Test
    public void seekAndVolumeSetTheBox() throws Exception {
        open(b, false, new Intent());
        click(R.id.pause);
        sent("MediaControl pause");
        // The position is read while paused, so fast-forward targets exactly 5000 ms later and
        // rewind comes back to it.
        long at = box.positionMs();
        click(R.id.ffwd);
        sent("MediaControl seekTo " + (at + 5000));
        click(R.id.rew);
        sent("MediaControl seekTo " + at);
        SeekBar bar = p.progressSeekBar;
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // The sent target is the dragged 20000, not the bar's later progress, so a poll during the
        // drag doesn't change where the seek goes.
        l.onProgressChanged(bar, 20000, true);
        bar.setProgress(900); // a poll
        l.onStopTrackingTouch(bar);
        sent("MediaControl seekTo 20000");
        shadowOf(p.volumeSeekBar).getOnSeekBarChangeListener().onProgressChanged(p.volumeSeekBar, 12, true);
        sent("MediaControl setVolume 12");
        // The volume key is forwarded as KEYEVENT 24, and the box's volume goes from 12 to 13.
        key(KEYCODE_VOLUME_UP);
        sent("KEYEVENT 24");
        assertEquals(13, box.volume());
    }

    @Test
    public void pollsTheBoxAndPlaysNextWhenATrackEnds() throws Exception {
        open(a, true, audioTab(0));
        // The polled position appears as 00:00 or 00:01.
        await("poll", () -> p.positionText.getText().toString().matches("00:0[01]"));
        // The bar uses a fixed maximum of 1000 whatever the track's length.
        assertEquals(1000, p.progressSeekBar.getMax());
        assertTrue(p.progressSeekBar.getProgress() > 0);
        assertEquals(7, p.volumeSeekBar.getProgress());
        // When a ends the player moves to b by itself and sends it to the box.
        await("next", () -> title().equals("b.mp3"));
        opened(b);
    }

    @Test
    public void videoHidesTrackControlsAndBackFinishes() throws Exception {
        open(track("v.mp4", 100), false, new Intent());
        gone(R.id.listmusic, R.id.prev, R.id.next, R.id.music_loop, R.id.music_loop_one, R.id.music_random);
        click(R.id.back);
        sent("MediaControl finish");
        // Back on a video sends finish but leaves the socket open.
        assertTrue(p.isFinishing() && !socket.isClosed());
        MainActivity.playlist.addAll(java.util.List.of(b, c)); // an earlier tab's
        open(a, false, new Intent().putExtra("needCloseSocket", true));
        // Without hasmedia the list holds only the opened file, ignoring the leftover playlist.
        assertEquals(1, p.fileAdapter.getCount());
        click(R.id.back);
        assertTrue(p.isFinishing() && socket.isClosed());
    }

    /**
     * Installs a socket whose peer has already written text, then returns the position
     * getCurrentPosition parses from it.
     */
    int reply(String text) throws Exception {
        try (ServerSocket s = new ServerSocket(0); Socket c = new Socket("127.0.0.1", s.getLocalPort());
                Socket peer = s.accept()) {
            peer.getOutputStream().write(text.getBytes());
            app.setSocket(c);
            return p.getCurrentPosition();
        }
    }

    int key(int code) {
        p.onKeyDown(code, null);
        return p.volumeLevel;
    }

    @Test
    public void repliesVolumeKeysAndTimeForms() throws Exception {
        open(a, false, new Intent());
        // A negative position is returned as is, and the MediaDuration line sets duration to 9000.
        assertEquals(-1200, reply("CurrentPosition:-1200\r\nMediaDuration:9000"));
        assertEquals(0, reply("CurrentVolume:14/15"));
        assertEquals(9000, p.duration);
        // Keys move volumeLevel in steps of 2 within 0..15: 14 up gives 15 (capped), 15 down gives
        // 13, 1 down gives 0.
        assertEquals(15, key(KEYCODE_VOLUME_UP));
        assertEquals(13, key(KEYCODE_VOLUME_DOWN));
        p.volumeLevel = 1;
        assertEquals(0, key(KEYCODE_VOLUME_DOWN));
        // Whole seconds only, so 999 ms is 00:00; hours appear past an hour and don't wrap at a
        // day: 90000000 ms is 25:00:00.
        assertEquals("00:00", p.formatTime(999));
        assertEquals("01:15", p.formatTime(75000));
        assertEquals("01:10:30", p.formatTime(4230000));
        assertEquals("25:00:00", p.formatTime(90000000));
        try (ServerSocket s = new ServerSocket(0); Socket c = new Socket("127.0.0.1", s.getLocalPort()); Socket peer = s.accept()) {
            peer.shutdownOutput(); // the box closes its side
            app.setSocket(c);
            // drainSocket must return once the peer has closed, within 3 seconds.
            Thread drain = new Thread(p::drainSocket);
            drain.setDaemon(true);
            drain.start();
            drain.join(3000);
            assertFalse(drain.isAlive());
            assertEquals(23, p.getServerVersion());
        }
    }

    int go(boolean next) {
        if (next) p.playNext(); else p.playPrevious();
        return p.currentIndex;
    }

    @Test
    public void nextAndPreviousAtBothEndsInEachMode() throws Exception {
        open(c, false, audioTab(2));
        // From the last of three tracks, next wraps to 0; previous at 0 stays there and shows the
        // firstplay toast.
        assertEquals(0, go(true));
        assertEquals(0, go(false));
        assertEquals(p.getString(R.string.firstplay), ShadowToast.getTextOfLatestToast());
        assertEquals(1, go(true));
        assertEquals(0, go(false));
        p.loopMode = 0;
        // In mode 0 both next and previous stay on track 0, so the sum is 0.
        assertEquals(0, go(true) + go(false));
        p.loopMode = 2;
        // In mode 2 the index is unpredictable, so each step only checks the title matches the
        // chosen row.
        for (int i = 0; i < 9; i++) {
            assertEquals(((File) p.fileAdapter.getItem(go(false))).getName(), title());
        }
    }
}
