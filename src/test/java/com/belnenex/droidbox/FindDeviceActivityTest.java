/*
 * Robolectric tests of FindDeviceActivity searching for boxes: listing TvBox and parsing replies,
 * pausing and refreshing the search, the back controls, the Wi-Fi-off dialog, the control pane
 * result, and joining a box's Wi-Fi network from the scan. Helpers poll deviceList for named rows
 * and wait for the activity's search lock to be released; end() waits for that too, so no search
 * keeps running into the next test.
 */
package com.belnenex.droidbox;

import static android.app.Activity.*;
import static android.content.DialogInterface.*;
import static com.belnenex.droidbox.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static stubs.TvBox.*;

import android.content.*;
import android.net.wifi.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import java.net.*;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;
import stubs.TvBox;

@RunWith(RobolectricTestRunner.class)
public class FindDeviceActivityTest {
	TvBox box;
	ActivityController<FindDeviceActivity> c;
	FindDeviceActivity f;
	WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);

	@After
	public void end() throws Exception {
		box.stop();
		f.finish();
		searchEnds();
		// The signal level is static, so it is put back to full after a test lowers it.
		ShadowWifiManager.setSignalLevelInPercent(1);
	}

	void open(Intent i) throws Exception {
		if (box == null) box = TestSupport.startBox();
		f = (c = Robolectric.buildActivity(FindDeviceActivity.class, i).setup()).get();
	}

	DeviceInfo row(String name) throws Exception {
		DeviceInfo[] d = {null};
		// Polls until a row of that name is in deviceList; the one-element array lets the lambda
		// hand the row out.
		await(name, () -> {
			for (Object o : f.deviceList) if (((DeviceInfo) o).name.equals(name)) d[0] = (DeviceInfo) o;
			return d[0] != null;
		});
		return d[0];
	}

	void choose(String name) throws Exception {
		f.getListView().performItemClick(null, f.deviceList.indexOf(row(name)), 0);
	}

	void searchEnds() throws Exception {
		await("search end", () -> !((ReentrantLock) f.lock).isLocked());
	}

	void scan(String... ssids) {
		// Each SSID also serves as the BSSID, with no security capabilities, -50 dBm and 2412 MHz.
		shadowOf(wifi).setScanResults(Arrays.stream(ssids).map(s -> ShadowScanResult.newInstance(s, s, "", -50, 2412)).toList());
	}

	@Test
	public void firstStartFindsTheBoxRefreshBackAndMenus() throws Exception {
		box = TestSupport.startBox();
		var m = Robolectric.buildActivity(MainActivity.class).setup().get();
		var req = shadowOf(m).getNextStartedActivityForResult();
		shadowOf(m).clickMenuItem(R.id.rescancontrol);
		m.findViewById(R.id.ll_devicelist).performClick();
		// The rescan menu item and the device list row each start the finder for a result flagged
		// isResancontrol, so two requests are read.
		for (int k = 0; k < 2; k++) assertTrue(shadowOf(m).getNextStartedActivityForResult().intent.getBooleanExtra("isResancontrol", false));
		open(req.intent);
		assertEquals("sn=0x" + box.serial, row("TvBox").sn);
		c.pause();
		searchEnds();
		// Discovery count at pause; a refresh after resume must send more.
		int sent = box.discoveries;
		c.resume();
		f.findViewById(R.id.refresh).performClick();
		await("a new search", () -> box.discoveries > sent);
		for (int id : new int[] {R.id.ll_deviceback, R.id.device_back}) {
			// RESULT_OK is set first, so reading RESULT_CANCELED shows each back control replaced
			// it.
			f.setResult(RESULT_OK);
			f.findViewById(id).performClick();
			assertEquals(RESULT_CANCELED, shadowOf(f).getResultCode());
		}
		shadowOf(m).receiveResult(req.intent, RESULT_CANCELED, null);
		// MainActivity finishes when its first-start finder comes back cancelled.
		assertTrue(m.isFinishing());
	}

	@Test
	public void wifiOffOffersSettingsOrCloses() throws Exception {
		wifi.setWifiEnabled(false);
		open(new Intent());
		var d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(BUTTON_POSITIVE).performClick();
		d.getButton(BUTTON_NEGATIVE).performClick();
		await("closing", f::isFinishing);
		assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(f).getNextStartedActivity().getAction());
	}

	@Test
	public void controlPaneGetsTheBoxUploadTheWebPort() throws Exception {
		open(new Intent("com.ecloud.esharetvx.CONTROLPANE"));
		f.app.setHttpPort(8123);
		shadowOf(f).clickMenuItem(R.id.upload);
		var u = shadowOf(f).getNextStartedActivity();
		assertEquals(new ComponentName(f, UploadActivity.class), u.getComponent());
		assertEquals("8123", u.getStringExtra("port"));
		choose("TvBox");
		assertEquals(RESULT_OK, shadowOf(f).getResultCode());
		assertEquals(DEFAULT_HOST, shadowOf(f).getResultIntent().getStringExtra("deviceIp"));
	}

	@Test
	public void parsesRepliesWithSnDefault() throws Exception {
		(box = TestSupport.startBox()).stop();
		// A reply with four fields and no serial, for which the row's sn falls back to sn=0x0000.
		byte[] r = "ECloudBox:Old:2013:25124".getBytes();
		try (var s = new DatagramSocket(null)) {
			s.setReuseAddress(true);
			s.bind(new InetSocketAddress(DEFAULT_HOST, DISCOVERY_PORT));
			new Thread(() -> {
				try {
					// Answers every datagram to its sender with the fixed reply; closing the
					// socket when the try ends breaks the loop through the swallowed exception.
					for (var p = new DatagramPacket(new byte[64], 64); ; s.send(new DatagramPacket(r, r.length, p.getSocketAddress()))) s.receive(p);
				} catch (Exception e) {
				}
			}).start();
			open(new Intent());
			var d = row("Old");
			assertEquals("2013 25124 sn=0x0000", d.port + " " + d.speakerPort + " " + d.sn);
		}
	}

	@Test
	public void boxWifiIsJoinedAndWeakOrSilentOnesDrop() throws Exception {
		scan("DroidBox-7", "EShare-1", "Cafe");
		open(new Intent());
		row("EShare-1");
		choose("DroidBox-7");
		int sent = box.discoveries;
		assertEquals(3, f.deviceList.size());
		// Waits for at least two more discoveries after choosing DroidBox-7, showing the search
		// keeps going.
		await("searching again", () -> box.discoveries > sent + 1);
		// At half signal, with the box gone, every row is dropped from the list.
		ShadowWifiManager.setSignalLevelInPercent(0.5f);
		box.stop();
		await("all dropped", f.deviceList::isEmpty);
	}

	@Test
	public void securedBoxWifiKeepsItsSavedNetwork() throws Exception {
		shadowOf(wifi).setScanResults(java.util.List.of(ShadowScanResult.newInstance("DroidBox-9", "b", "[WPA2-PSK]", -50, 2412)));
		var saved = new WifiConfiguration();
		saved.SSID = "\"DroidBox-9\"";
		wifi.addNetwork(saved);
		open(new Intent());
		choose("DroidBox-9");
		// The saved secured network is reused rather than a second configuration added.
		assertEquals(1, wifi.getConfiguredNetworks().size());
	}
}
