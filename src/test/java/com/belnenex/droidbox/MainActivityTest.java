/*
 * Drives MainActivity under Robolectric against files written into external storage. It checks the
 * directory, image, audio, video and document tabs, taps that hand files to a TvBox through
 * TestSupport, the long-press copy, and the settings, about, emylive and GActivity screens. setUp
 * writes eight fixture files before each test. start() builds the home screen, takes the
 * FindDeviceActivity launch it makes and clears started services, so later next() calls see only
 * launches the test causes. Each interaction helper idles the main looper after acting; tap and
 * press first wait 400 ms so the app's click gate accepts the event.
 */
package com.belnenex.droidbox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;
import com.belnenex.droidbox.tvremote.*;
import com.belnenex.mirror.AndroidMirrorScreenCaptureService;
import com.ecloud.emylive.EMyLiveActivity;
import com.ecloud.escreen.util.FileManager;
import java.io.*;
import java.net.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import stubs.TvBox;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The two adapter views the tabs fill; shown() and await() read items from whichever id is
	 * passed.
	 */
	static final int LIST = R.id.file_list, GRID = R.id.gridview;
	File root = Environment.getExternalStorageDirectory();
	ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
	/**
	 * Set only by tests that start a box, which is why tearDown checks it for null.
	 */
	TvBox box;
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Names ending in "g" (.png, .jpg) get a real 1600x900 PNG so thumbnails and cached copies
		// can be decoded. The rest hold their own name as text: a.mp3 holds 5 bytes, the length
		// later checked when it is opened or copied.
		for (File file : files("Music/b.mp3 Music/a.mp3 Movies/c.mp4 Documents/old/x Documents/d.txt Pictures/p1.png Pictures/p2.jpg DCIM/q#1.png")) {
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			if (file.getName().endsWith("g")) Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, out);
			else out.write(file.getName().getBytes());
			out.close();
		}
	}

	@After
	public void tearDown() {
		if (box != null) box.stop();
	}

	/**
	 * Splits on single spaces, so fixture names must not contain spaces; results match adapter
	 * items through File.equals on the path.
	 */
	List<File> files(String names) {
		List<File> l = new ArrayList<>();
		for (String n : names.split(" ")) l.add(new File(root, n));
		return l;
	}

	/**
	 * setup() runs create through resume; the FindDeviceActivity launch made on start is consumed
	 * here, and services started on launch are discarded so runStartedServices later runs only
	 * what the test triggers.
	 */
	void start() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		next(FindDeviceActivity.class);
		shadowOf(app).clearStartedServices();
	}

	/**
	 * getNextStartedActivity removes the intent from the queue, so successive calls check launches
	 * in order; with none queued, the null intent fails the test.
	 */
	Intent next(Class<?> type) {
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Reads items through the adapter rather than child views, so rows not laid out on screen are
	 * still included.
	 */
	List<?> shown(int id) {
		AdapterView<?> v = main.findViewById(id);
		List<Object> l = new ArrayList<>();
		for (int i = 0; i < v.getCount(); i++) l.add(v.getItemAtPosition(i));
		return l;
	}

	void await(int id, String names) throws Exception {
		// Polls until the view lists exactly these files in this order, for tabs that fill their
		// lists off the main thread.
		TestSupport.await(names, () -> shown(id).equals(files(names)));
	}

	void tap(int id, int position) throws Exception {
		Thread.sleep(400); // past RecentCallGate
		((AdapterView<?>) main.findViewById(id)).performItemClick(null, position, 0);
		ShadowLooper.idleMainLooper();
	}

	void click(int id) {
		main.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Same gate wait as tap, but on any activity's view, for screens opened with open().
	 */
	void press(Activity a, int id) throws Exception {
		Thread.sleep(400);
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	<T extends Activity> T open(Class<T> type) {
		// Builds the activity from the intent the app launched, so its extras reach it as on a
		// device.
		return Robolectric.buildActivity(type, next(type)).setup().get();
	}

	String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	SettingsActivity settings() {
		start();
		click(R.id.ll_setting);
		return open(SettingsActivity.class);
	}

	/**
	 * Presses a button on the newest AlertDialog, checking it was showing before and dismissed
	 * after.
	 */
	void answer(int button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}

	void back() {
		// Calls onKeyDown directly with a null event, so the activity must act on the key code
		// alone.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void directoryTab() throws Exception {
		// The socket is kept so the test can check that leaving the app closes the connection to
		// the box.
		Socket socket = TestSupport.connect(box = TestSupport.startBox());
		start();
		// Top-level folders come back sorted by name, so Documents is at position 1.
		String top = "DCIM Documents Movies Music Pictures";
		assertEquals(files(top), shown(LIST));
		tap(LIST, 1);
		// Inside a folder, position 0 is a ".#" entry in the parent folder; tapping it goes up a
		// level, as the steps below show.
		assertEquals(files(".# Documents/old Documents/d.txt"), shown(LIST));
		tap(LIST, 1);
		assertEquals(files("Documents/.# Documents/old/x"), shown(LIST));
		back();
		tap(LIST, 0);
		assertEquals(files(top), shown(LIST));
		// At top level the first back only shows the outapp toast; the second back finishes the
		// activity.
		back();
		assertEquals(main.getString(R.string.outapp), ShadowToast.getTextOfLatestToast());
		back();
		assertTrue(main.isFinishing());
		// Finishing stops the mirror capture service and then the WebServer, in that order.
		for (Class<?> type : new Class<?>[] {AndroidMirrorScreenCaptureService.class, WebServer.class})
			assertEquals(type.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(socket.isClosed());
	}

	@Test
	public void imageTabAndCache() throws Exception {
		start();
		click(R.id.layout_image);
		// Only folders holding images appear: DCIM for q#1.png and Pictures.
		await(GRID, "DCIM Pictures");
		GridView grid = main.findViewById(GRID);
		assertEquals(2, grid.getNumColumns());
		TextView name = grid.getAdapter().getView(1, null, grid).findViewById(R.id.image_name1);
		// The label is the folder name, two tabs and its image count.
		assertEquals("Pictures\t\t2", name.getText().toString());
		View dcim = grid.getChildAt(0); // its cover is q#1.png
		assertEquals(120, dcim.getHeight());
		// The cover is shown at its full 1600-pixel width, not scaled down.
		assertEquals(1600, ((android.graphics.drawable.BitmapDrawable) ((ImageView) dcim.findViewById(R.id.icon_one)).getDrawable()).getBitmap().getWidth());
		tap(GRID, 1);
		assertEquals(files("Pictures/p1.png Pictures/p2.jpg"), shown(GRID));
		// Opening a folder switches the grid from 2 to 3 columns.
		assertEquals(3, grid.getNumColumns());
		TestSupport.runStartedServices();
		// The cache name flattens the path Pictures/p2.jpg with $ for each separator, under a 720p
		// folder.
		File cached = new File(root, ".esharecache/720p/$Pictures$p2.jpg");
		TestSupport.await("cache", cached::exists); // whole once it has its name
		Bitmap copy = BitmapFactory.decodeFile(cached.getPath());
		// 1600x900 scaled to 1280x720 keeps the 16:9 shape.
		assertEquals("1280x720", copy.getWidth() + "x" + copy.getHeight());
		back();
		assertEquals(files("DCIM Pictures"), shown(GRID));
		// The second tap on position 1 opens p2.jpg and launches ImageControl, with the folder's
		// images as playlist.
		tap(GRID, 1);
		tap(GRID, 1);
		assertTrue(next(ImageControl.class).getBooleanExtra("hasmedia", false));
		assertEquals(files("Pictures/p1.png Pictures/p2.jpg"), MainActivity.playlist);
	}

	@Test
	public void mediaTabsAfterScan() throws Exception {
		start();
		click(R.id.layout_audio);
		// Audio files are listed by name, not in the order they were written.
		await(LIST, "Music/a.mp3 Music/b.mp3");
		new File(root, "Movies/new.mp3").createNewFile();
		// The new file shows only after FileManager re-scans; it is an .mp3 under Movies yet lands
		// in the audio tab.
		FileManager.getInstance().init(main);
		await(LIST, "Music/a.mp3 Music/b.mp3 Movies/new.mp3");
		click(R.id.layout_video);
		assertEquals(files("Movies/c.mp4"), shown(LIST));
		click(R.id.layout_document);
		// Documents/old/x, with no extension, is not listed as a document.
		assertEquals(files("Documents/d.txt"), shown(LIST));
		assertEquals(View.GONE, main.findViewById(R.id.layout_apk).getVisibility());
	}

	@Test
	public void tapSendsToBox() throws Exception {
		WebServer web = Robolectric.buildService(WebServer.class).create().get();
		TestSupport.connect(box = TestSupport.startBox());
		// Connects the app to the box through the web server's port before the home screen starts.
		new RemoteSender(app).connect(app.getHttpPort(), "onelong");
		start();
		click(R.id.layout_audio);
		await(LIST, "Music/a.mp3 Music/b.mp3");
		tap(LIST, 1);
		TestSupport.runStartedServices();
		TestSupport.await("open", () -> box.opens == 1);
		assertEquals(root + "/Music/b.mp3", box.lastOpenedPath);
		// 5 is the length of "b.mp3", the fixture's content.
		assertEquals(5, box.lastOpenedBytes);
		Intent intent = next(RemotePlayer.class);
		assertTrue(intent.getBooleanExtra("hasmedia", false));
		// musicPosition is the tapped row, and the playlist is the audio tab's whole list.
		assertEquals(1, intent.getIntExtra("musicPosition", 0));
		assertEquals(files("Music/a.mp3 Music/b.mp3"), MainActivity.playlist);
		click(R.id.layout_directory);
		// In Documents, row 0 goes up and row 1 is the old folder, so row 2 is d.txt.
		tap(LIST, 1);
		tap(LIST, 2);
		TestSupport.runStartedServices();
		TestSupport.await("open", () -> box.opens == 2);
		assertEquals(root + "/Documents/d.txt", box.lastOpenedPath);
		// A document opens RemoteMainActivity rather than the music player.
		next(RemoteMainActivity.class);
		web.onDestroy();
	}

	@Test
	public void longPressSavesCopy() throws Exception {
		start();
		// Position 3 at top level is Music, where row 1 is a.mp3.
		tap(LIST, 3);
		AdapterView<?> list = main.findViewById(LIST);
		// The first dialog is declined and nothing happens; the repeated long press is confirmed,
		// which launches CopyFileActivity.
		for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
			list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
			answer(button);
		}
		CopyFileActivity copy = open(CopyFileActivity.class);
		TestSupport.await("copy", copy::isFinishing);
		assertEquals(100, copy.progressBar.getProgress());
		// The copy keeps its name and 5-byte size in the public Downloads folder.
		assertEquals(5, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.mp3").length());
	}

	@Test
	public void wifiRowAndSwitch() throws Exception {
		SettingsActivity settings = settings();
		// Seeds the saved box and the current network before the Wi-Fi row opens the screen that
		// reads them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("device_name", "TvBox")
				.putString("device_network_ssid", main.getCurrentSsid()).putBoolean("device_config", true).commit();
		press(settings, R.id.settings_wifi);
		Activity wifi = open(AutoConnectWifiActivity.class);
		assertEquals("Saved box: TvBox", text(wifi, R.id.wifi_device));
		assertEquals("Saved Wi-Fi: " + main.getCurrentSsid(), text(wifi, R.id.wifi_network));
		wifi.findViewById(R.id.wifi_auto_connect).performClick();
		start(); // opens the finder
	}

	@Test
	public void aboutPrivacyBackAndGate() throws Exception {
		SettingsActivity settings = settings();
		press(settings, R.id.settings_about);
		Thread.sleep(5); // a click in the same ms passes the gate
		// This click comes within 400 ms of the last, so the gate drops it and the next launch is
		// still AboutActivity.
		settings.findViewById(R.id.settings_wifi).performClick();
		Activity about = open(AboutActivity.class);
		assertEquals("DroidBox\nVersion 1.0", text(about, R.id.about_text));
		press(about, R.id.about_back);
		assertTrue(about.isFinishing());
		// The privacy dialog is answered each way, and either button dismisses it.
		for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
			press(settings, R.id.settings_privacy_policy);
			answer(button);
		}
		press(settings, R.id.settings_back);
		assertTrue(settings.isFinishing());
		// A fresh settings screen tests its second back control.
		settings = settings();
		press(settings, R.id.ll_settingsback);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void emyliveRow() throws Exception {
		start();
		click(R.id.layout_emylive);
		Activity emylive = open(EMyLiveActivity.class);
		press(emylive, R.id.emylive_back);
		assertTrue(emylive.isFinishing());
	}

	@Test
	public void gActivityCloses() {
		Intent intent = new Intent(app, GActivity.class);
		// GActivity must be declared so the intent resolves, and it finishes itself during setup.
		assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
		assertTrue(Robolectric.buildActivity(GActivity.class, intent).setup().get().isFinishing());
	}
}
