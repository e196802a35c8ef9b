/*
 * Robolectric tests of MainActivity linking to the TvBox that TestSupport starts: picking it in
 * FindDeviceActivity, reconnecting from saved settings on the next start, ConnectTask retrying the
 * web port call, and HeartBeatServer beating every three seconds, reconnecting after a dropped
 * socket and reopening the finder after three missed beats. Each test starts with WebServer bound
 * in-process and the Wi-Fi named Home, and end() stops the box and closes the app socket so
 * nothing carries into the next test.
 */
package com.belnenex.droidbox;

import static com.belnenex.droidbox.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.*;
import android.preference.PreferenceManager;
import android.widget.TextView;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import java.util.TreeMap;
import java.util.concurrent.*;
import stubs.TvBox;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	WebServer web = Robolectric.buildService(WebServer.class).create().get();
	TvBox box;
	MainActivity m;

	@Before
	public void start() throws Exception {
		// Makes a bindService call for WebServer receive this in-process service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebServer.class), web.onBind(null));
		shadowOf(app.getSystemService(android.net.wifi.WifiManager.class).getConnectionInfo()).setSSID("Home");
		box = TestSupport.startBox();
	}

	@After
	public void end() throws Exception {
		box.stop();
		web.onDestroy();
		if (m != null) m.finish();
		if (app.getSocket() != null) app.getSocket().close();
	}

	void main() {
		m = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Forgets services started while the activity set up, so later getNextStartedService
		// checks see only those from connecting.
		shadowOf(app).clearStartedServices();
	}

	FindDeviceActivity choose(Intent finder) throws Exception {
		var f = Robolectric.buildActivity(FindDeviceActivity.class, finder).setup().get();
		await("the box", () -> f.getListView().getCount() > 0);
		f.getListView().performItemClick(null, 0, 0);
		return f;
	}

	/**
	 * The serial executor runs one task at a time, so this empty task finishing means the
	 * ConnectTask queued before it has finished its background work.
	 */
	static void connectTaskEnds() throws Exception {
		var end = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(end); // runs after the ConnectTask
		end.get(20, TimeUnit.SECONDS);
		await("its result", () -> true);
	}

	void heartBeat() throws Exception {
		TestSupport.connect(box);
		Robolectric.buildService(HeartBeatServer.class).create().startCommand(0, 1);
		await("a beat", () -> box.heartBeats == 1);
	}

	static void threeSeconds() {
		// Advances the main looper's clock by one heartbeat interval.
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
	}

	@Test
	public void chosenBoxConnectsNextStartReconnectsOrSearches() throws Exception {
		main();
		var req = shadowOf(m).getNextStartedActivityForResult();
		var f = choose(req.intent);
		// Hands the finder's result back to MainActivity, as if the finder had returned.
		shadowOf(m).receiveResult(req.intent, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		connectTaskEnds();
		assertEquals(app.getHttpPort(), box.lastWebPort);
		assertEquals("TvBox", ((TextView) m.findViewById(R.id.tv_curdevice)).getText().toString());
		assertEquals(new ComponentName(app, HeartBeatServer.class), shadowOf(app).getNextStartedService().getComponent());
		m.finish();
		// Cleared so the next assertion proves the second start sent the port again.
		box.lastWebPort = -1;
		main();
		connectTaskEnds();
		assertEquals(app.getHttpPort(), box.lastWebPort);
		assertNull(shadowOf(m).getNextStartedActivityForResult());
		m.finish();
		box.stop();
		main();
		connectTaskEnds();
		assertEquals(app.getString(R.string.connect_err_try_again), ShadowToast.getTextOfLatestToast());
		assertNotNull(shadowOf(m).getNextStartedActivityForResult());
		assertFalse(prefs.getBoolean("device_config", true));
	}

	@Test
	public void fourTriesThenSavesEveryKey() throws Exception {
		main();
		int[] calls = {0};
		// Every proxied call counts: the first three throw RemoteException and the fourth returns
		// 4321, so the task succeeds on its fourth try and passes 4321 to the box.
		m.httpServer = (IHttpServer) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IHttpServer.class}, (p, method, a) -> {
			if (++calls[0] < 4) throw new RemoteException();
			return 4321;
		});
		new ConnectTask(m).execute(new Intent[] {new Intent().putExtra("deviceIp", TvBox.DEFAULT_HOST).putExtra("deviceName", "Box")});
		connectTaskEnds();
		assertEquals(4, calls[0]);
		assertEquals(4321, box.lastWebPort);
		// A TreeMap orders the keys, so the saved preferences compare as one fixed string; the
		// SSID keeps the quotes the Wi-Fi info reports.
		assertEquals("{device_config=true, device_ip=" + TvBox.DEFAULT_HOST + ", device_name=Box, device_network_ssid=\"Home\", device_port=2012, "
				+ "device_speaker_port=25123, discovery_address=" + TvBox.DEFAULT_HOST + "}", new TreeMap<>(prefs.getAll()).toString());
	}

	@Test
	public void heartBeatEveryThreeSecondsAndReconnects() throws Exception {
		heartBeat();
		assertTrue(box.received.get(0).startsWith("getFeatures"));
		threeSeconds();
		await("a beat 3 s on", () -> box.heartBeats == 2);
		// Closing the socket while the box still runs makes the next beat reconnect and authorise
		// again with the web port.
		app.getSocket().close();
		threeSeconds();
		await("auth again", () -> box.lastWebPort == app.getHttpPort());
	}

	@Test
	public void threeFailuresOpenFinderThatReconnects() throws Exception {
		heartBeat();
		box.stop();
		app.getSocket().close();
		// Nothing is started before each of the three intervals elapses, so the finder appears
		// only after the third missed beat.
		for (int i = 0; i < 3; i++) {
			assertNull(shadowOf(app).getNextStartedActivity());
			threeSeconds();
		}
		var finder = shadowOf(app).getNextStartedActivity();
		assertTrue(finder.getBooleanExtra("isReconnect", false));
		assertEquals(app.getString(R.string.disconnect_server), ShadowToast.getTextOfLatestToast());
		// A fresh box is started before choosing, so the reconnect finder can find it.
		box = TestSupport.startBox();
		choose(finder);
		TestSupport.runStartedServices();
		await("auth", () -> box.lastWebPort == app.getHttpPort());
		assertEquals(TvBox.DEFAULT_HOST, prefs.getString("device_ip", null));
	}
}
