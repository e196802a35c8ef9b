/*
 * Robolectric tests of ImageControl with a connected TvBox: which images the gallery lists, what
 * the box is told to show, touch gestures, slide shows, the long-press theme change, status
 * polling and closing. setUp connects a socket and RemoteSender, starts WebServer and writes three
 * PNGs plus a text file into Pictures/trip. The viewer's commands run as started services, which
 * until runs on each poll before checking its condition; tearDown stops the box and WebServer and
 * closes the socket.
 */
package com.belnenex.droidbox;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.View;

import com.belnenex.droidbox.tvremote.RemoteSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.TvBox;

/** The image viewer against the box stand-in; images are 40x30 PNGs in Pictures/trip. */
@RunWith(RobolectricTestRunner.class)
public class ImageControlTest {
	TvBox box;
	Socket socket;
	WebServer web;
	ContextApp app;
	File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/trip");
	ActivityController<ImageControl> ctl;
	ImageControl c;

	@Before
	public void setUp() throws Exception {
		box = TestSupport.startBox();
		socket = TestSupport.connect(box);
		app = (ContextApp) RuntimeEnvironment.getApplication();
		web = Robolectric.buildService(WebServer.class).create().get();
		// Connects the remote sender on the app's web port before any viewer opens.
		new RemoteSender(app).connect(app.getHttpPort(), "onelong");
		dir.mkdirs();
		for (String n : new String[] {"a.png", "b.png", "c.png"}) png(file(n), 40);
		// A non-image in the same folder, so listings must skip it.
		file("notes.txt").createNewFile();
		MainActivity.playlist.clear();
	}

	@After
	public void tearDown() throws Exception {
		if (c != null) c.finish();
		box.stop();
		web.onDestroy();
		socket.close();
	}

	File file(String name) {
		return new File(dir, name);
	}

	static void png(File file, int width) throws Exception {
		ImageIO.write(new BufferedImage(width, 30, BufferedImage.TYPE_INT_RGB), "png", file);
	}

	/** Opens the viewer as MainActivity's image grid (with a playlist) or a single file does. */
	void open(String current, boolean close, String... playlist) {
		for (String n : playlist) MainActivity.playlist.add(file(n));
		app.setCurrentFile(file(current));
		// hasmedia is true only when a playlist is given, so a lone file makes the viewer list its
		// folder instead.
		ctl = Robolectric.buildActivity(ImageControl.class, new Intent()
				.putExtra("hasmedia", playlist.length > 0).putExtra("needCloseSocket", close)).setup();
		c = ctl.get();
	}

	void until(String what, BooleanSupplier cond) throws Exception {
		TestSupport.await(what, () -> {
			try {
				// The viewer's box commands wait as started services, so each poll runs them
				// before the condition is checked.
				TestSupport.runStartedServices();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return cond.getAsBoolean();
		});
	}

	void shown(String name) throws Exception {
		until(name, () -> name.equals(box.currentImage()));
		assertEquals(name, c.titleView.getText().toString());
	}

	static void ends(String thread, long ms) throws Exception {
		// Joins every live thread of that name for up to ms milliseconds and fails if one is still
		// alive; with none of that name it passes at once.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals(thread)) {
				t.join(ms);
				assertFalse(thread, t.isAlive());
			}
		}
	}

	void touch(int action, float x, long time) {
		// obtain takes down time, event time, action, x, y and meta state; y is fixed at 200.
		c.gallery.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 200, 0));
	}

	void pinch(float span) {
		PointerCoords a = new PointerCoords(), b = new PointerCoords();
		a.x = 100;
		a.y = b.y = 200;
		b.x = 100 + span;
		// Two pointers at y 200, x 100 and 100 + span; going from span 100 to 200 doubles the
		// distance, which the test expects to double the scale.
		c.gallery.onTouch(c.gallery, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, new int[] {0, 1},
				new PointerCoords[] {a, b}, 0, 1, 1, 0, 0, 0, 0));
	}

	static float left(ZoomImageView z) {
		float[] v = new float[9];
		z.getImageMatrix().getValues(v);
		// MTRANS_X is the matrix's horizontal translation.
		return v[Matrix.MTRANS_X];
	}

	AlertDialog longPress() throws Exception {
		ShadowDialog.reset();
		touch(MotionEvent.ACTION_DOWN, 100, 0);
		// Moves the clock a second past the press so the long-press timer fires before lifting.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		until("dialog", () -> ShadowDialog.getLatestDialog() != null);
		touch(MotionEvent.ACTION_UP, 100, 0);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	void back() {
		c.findViewById(R.id.image_back).performClick();
	}

	@Test
	public void gridShowsPlaylistAndSendsSelected() throws Exception {
		open("c.png", false, "a.png", "c.png");
		assertEquals(2, c.galleryAdapter.getCount());
		assertEquals(1, c.gallery.getSelectedItemPosition());
		shown("c.png");
		c.gallery.setSelection(0, false);
		shown("a.png");
	}

	@Test
	public void singleImageShowsItsFolder() throws Exception {
		open("b.png", false);
		// Without a playlist the folder's three PNGs are listed and notes.txt is left out.
		assertEquals(3, c.galleryAdapter.getCount());
		assertEquals(file("b.png"), c.galleryAdapter.getItem(c.gallery.getSelectedItemPosition()));
		shown("b.png");
	}

	@Test
	public void cachedCopyIsShown() throws Exception {
		// The cached copy sits under .esharecache/720p with the storage-relative path's slashes
		// turned into $; it is 64 wide, so width 64 shows it was used over the 40-wide file.
		File cache = new File(Environment.getExternalStorageDirectory(), ".esharecache/720p/$Pictures$trip$b.png");
		cache.getParentFile().mkdirs();
		png(cache, 64);
		open("b.png", false, "a.png", "b.png");
		assertEquals(64, ((ZoomImageView) c.gallery.getSelectedView()).getImageWidth());
	}

	@Test
	public void pinchZoomsDragPansLiftRecentresFlingMovesOne() throws Exception {
		open("b.png", false, "a.png", "b.png");
		ZoomImageView z = (ZoomImageView) c.gallery.getSelectedView();
		float fitted = z.getScale();
		touch(MotionEvent.ACTION_DOWN, 100, 0);
		pinch(100);
		pinch(200);
		assertEquals(2 * fitted, z.getScale(), 0.01);
		float before = left(z);
		// Dragging from x 100 to 250 pans the zoomed image 150 pixels right.
		touch(MotionEvent.ACTION_MOVE, 250, 1000);
		assertEquals(before + 150, left(z), 0.01);
		touch(MotionEvent.ACTION_UP, 250, 2000);
		assertEquals(0, left(z), 0.01);
		// A 300-pixel rightward swipe over 20 ms flings to the previous image, index 0.
		touch(MotionEvent.ACTION_DOWN, 0, 3000);
		touch(MotionEvent.ACTION_MOVE, 150, 3010);
		touch(MotionEvent.ACTION_UP, 300, 3020);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		shown("a.png");
		assertEquals(0, c.gallery.getSelectedItemPosition());
	}

	@Test
	public void playRunsUntilStopOrBoxStatusDropsIt() throws Exception {
		open("a.png", false, "a.png", "b.png");
		shown("a.png");
		c.playButton.performClick();
		until("show", () -> box.isSlideShow() && "b.png".equals(box.currentImage()));
		assertEquals(View.VISIBLE, c.stopButton.getVisibility());
		c.stopButton.performClick();
		until("stop", () -> !box.isSlideShow());
		ends("SlideShow", 1000);
		assertEquals(View.VISIBLE, c.playButton.getVisibility());
		// Playing again after b.png wraps round to a.png.
		c.playButton.performClick();
		until("wrap", () -> box.isSlideShow() && "a.png".equals(box.currentImage()));
		// Stop sent by another connection on the command port; the viewer must learn it from the
		// box's status and end the show.
		try (Socket other = new Socket(TvBox.DEFAULT_HOST, TvBox.COMMAND_PORT)) {
			other.getOutputStream().write("MediaControl\r\nstop \r\n\r\n".getBytes());
		}
		ends("SlideShow", 8000);
		until("play", () -> c.playButton.getVisibility() == View.VISIBLE);
		assertFalse(c.autoPlaying);
	}

	@Test
	public void gesturesStopShowLongPressOffersTheme() throws Exception {
		open("a.png", false, "a.png", "b.png");
		shown("a.png");
		c.playButton.performClick();
		until("show", () -> box.isSlideShow());
		pinch(100);
		until("stop", () -> !box.isSlideShow() && c.playButton.getVisibility() == View.VISIBLE);
		longPress().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until("theme", () -> box.themeChanges == 1);
		AlertDialog d = longPress();
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.await("closed", () -> !d.isShowing());
		// Cancelling the dialog leaves no service to run, so nothing was sent.
		assertEquals(0, TestSupport.runStartedServices());
	}

	@Test
	public void backEndsPollingClosesSocketOnlyWhenAsked() throws Exception {
		open("a.png", false);
		until("poll", () -> box.received.contains("MediaControl getPlayingStatus"));
		back();
		assertTrue(c.isFinishing());
		// Back ends the ImageStatus polling thread; with needCloseSocket false the app socket
		// stays open.
		ends("ImageStatus", 3000);
		assertFalse(socket.isClosed());
		open("a.png", true);
		back();
		assertTrue(socket.isClosed());
	}

	@Test
	public void advanceWrapsWithEmptyNeighboursIndexOfMissIsZero() throws Exception {
		open("b.png", false, "a.png", "b.png", "c.png");
		String a = file("a.png").getPath(), b = file("b.png").getPath(), cc = file("c.png").getPath();
		// Each message 2 moves one image on, wrapping from c.png to a.png; each row gives title,
		// previous and next path, and the missing neighbour at either end is an empty string.
		for (String[] s : new String[][] {{"c.png", b, ""}, {"a.png", "", b}, {"b.png", a, cc}}) {
			c.handler.handleMessage(c.handler.obtainMessage(2));
			assertArrayEquals(s, new String[] {c.titleView.getText().toString(), c.previousPath, c.nextPath});
			assertEquals(c.galleryAdapter.indexOf(file(s[0])), c.gallery.getSelectedItemPosition());
		}
		assertEquals(2, c.galleryAdapter.indexOf(file("c.png")));
		// A file not in the list, and null, both give index 0.
		assertEquals(0, c.galleryAdapter.indexOf(file("notes.txt")));
		assertEquals(0, c.galleryAdapter.indexOf(null));
	}

	@Test
	public void slideShowStopsAtOnceWhenLeftOrClosed() throws Exception {
		open("a.png", false);
		TestSupport.runStartedServices();
		// Paused: a run of AutoPlayRunnable clears autoPlaying.
		ctl.pause();
		c.autoPlaying = true;
		new AutoPlayRunnable(c).run();
		assertFalse(c.autoPlaying);
		ctl.resume();
		// Resumed but closed: a run clears autoPlaying too, and neither run started a service.
		c.playState.closed = true;
		c.autoPlaying = true;
		new AutoPlayRunnable(c).run();
		assertFalse(c.autoPlaying);
		assertEquals(0, TestSupport.runStartedServices());
	}
}
