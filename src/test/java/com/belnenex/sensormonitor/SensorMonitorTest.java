package com.belnenex.sensormonitor;

import static android.hardware.Sensor.*;
import static com.belnenex.droidbox.TestSupport.await;
import static com.belnenex.droidbox.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.*;

import com.belnenex.droidbox.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import stubs.TvBox;

@RunWith(RobolectricTestRunner.class)
public class SensorMonitorTest {
    ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
    /**
     * The shadow manager has no sensors until sensor() adds them, so
     * noSensorNothingAndWhichTypesMakeRequests, which adds none, gets no listeners from its
     * clicks.
     */
    ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
    TvBox box;

    @Before
    public void setUp() throws Exception {
        box = TestSupport.startBox();
        app.setSocket(null, box.host, 0);
    }

    @After
    public void tearDown() {
        box.stop();
    }

    Sensor sensor(int type) {
        Sensor s = ShadowSensor.newInstance(type);
        sensors.addSensor(s);
        return s;
    }

    static SensorEvent event(Sensor s, long time) {
        return SensorEventBuilder.newBuilder(s, new float[3]).setTimestamp(time).build();
    }

    static void click(sensorMonitorActivity a, int... ids) {
        for (int id : ids) a.findViewById(id).performClick();
    }

    @Test
    public void switchesRegisterAndTellTheBoxEventsGoWhileShown() throws Exception {
        Sensor acc = sensor(TYPE_ACCELEROMETER), gyro = sensor(TYPE_GYROSCOPE), orient = sensor(TYPE_ORIENTATION);
        var c = Robolectric.buildActivity(sensorMonitorActivity.class).setup();
        sensorMonitorActivity a = c.get();
        click(a, zhongli);
        assertTrue(sensors.hasListener(a, acc));
        // Code 258 is the request sent when the accelerometer switch goes on (259 when it goes
        // off), and the response thread logs the box's answer.
        await("answer", () -> ShadowLog.getLogsForTag("SensorMonitor").toString().contains("response 258 status 0"));
        sensors.sendSensorEventToListeners(event(acc, 1));
        // The box counts any packet outside the request range 256 to 511 as sensor data, so one
        // event gives one.
        await("data", () -> box.sensorData == 1);
        click(a, zhongli);
        assertFalse(sensors.hasListener(a, acc));
        await("259", () -> box.sensorRequests.contains(259));
        click(a, tuoluoyi, fangxiang);
        assertTrue(sensors.hasListener(a, gyro) && sensors.hasListener(a, orient));
        click(a, tuoluoyi, fangxiang);
        assertFalse(sensors.hasListener(a));

        Thread sender = a.sendThread;
        c.pause();
        // Pausing must end the sender within two seconds.
        sender.join(2000);
        assertFalse(sender.isAlive());
        // The switch is turned on again after the pause so destroy() has a listener to remove.
        click(a, zhongli, sensor_close);
        assertTrue(a.isFinishing());
        c.stop().destroy();
        assertFalse(sensors.hasListener(a));
        assertTrue(a.responseThread.getSocket().isClosed());
    }

    @Test
    public void noSensorNothingAndWhichTypesMakeRequests() throws Exception {
        sensorMonitorActivity a = Robolectric.buildActivity(sensorMonitorActivity.class).setup().get();
        click(a, zhongli, tuoluoyi, fangxiang);
        assertFalse(sensors.hasListener(a));
        // Six calls must give exactly four codes, so one of the three types sends no request; the
        // accelerometer uses 258 and 259, and the other sending type uses 260 and 261.
        for (int type : new int[] {TYPE_ORIENTATION, TYPE_ACCELEROMETER, TYPE_GYROSCOPE}) {
            a.sendRequest(type, true);
            a.sendRequest(type, false);
        }
        await("4", () -> box.sensorRequests.size() >= 4);
        assertEquals("[258, 259, 260, 261]", box.sensorRequests.stream().sorted().toList().toString());
    }

    @Test
    public void queueDropsItsOldestAtFifteen() {
        // Only created, and events are fed straight to onSensorChanged so nothing but the queue
        // limit removes entries.
        sensorMonitorActivity a = Robolectric.buildActivity(sensorMonitorActivity.class).create().get();
        SensorEvent e = event(ShadowSensor.newInstance(TYPE_ACCELEROMETER), 0);
        for (int i = 0; i < 16; i++) {
            // Each queued entry must be a copy of the event's values taken at the call, or all
            // entries would show the last timestamp.
            e.timestamp = i; // the framework reuses its event
            a.onSensorChanged(e);
        }
        // Sixteen events into a queue capped at fifteen drop timestamp 0, so the head's long at
        // byte offset 16 is 1.
        assertEquals(15, a.eventQueue.size());
        assertEquals(1, java.nio.ByteBuffer.wrap((byte[]) a.eventQueue.peek()).getLong(16));
    }

    @Test
    public void packetBytesAndParsing() {
        // 258 is 0x0102, written as a big-endian int followed by four zero bytes, the same layout
        // the box reads with getInt.
        assertArrayEquals(new byte[] {0, 0, 1, 2, 0, 0, 0, 0}, new SensorRequest(258).toBytes());
        // Given length 3 of the 8-byte buffer, parsing gives code -1 rather than the zero held in
        // the bytes.
        assertEquals(-1, new ResponsePacket(new byte[8], 3, null).code);
    }
}
