package com.belnenex.mirror;

import static com.belnenex.droidbox.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.*;
import android.media.MediaCodec;
import android.media.projection.*;
import android.os.*;
import android.view.*;

import com.belnenex.droidbox.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

import stubs.TvBox;

@RunWith(RobolectricTestRunner.class)
public class MirrorTest {
    ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
    ComponentName mirror = new ComponentName(app, AndroidMirrorScreenCaptureService.class);
    Display screen = app.getSystemService(WindowManager.class).getDefaultDisplay();
    DisplayManagerHolder holder = DisplayManagerHolder.getInstance();
    TvBox box;
    ServiceController<AndroidMirrorScreenCaptureService> service;

    @Before
    public void setUp() throws Exception {
        box = TestSupport.startBox();
        app.setSocket(null, box.host, 0);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        box.stop();
        holder.setMediaProjection(null);
        holder.setStarted(false);
    }

    /**
     * Stands for what the system's consent screen returns; with result code -1 (RESULT_OK) the
     * projection manager builds a MediaProjection from it.
     */
    static Intent consent() {
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
    }

    ScreenEncoderThread runService() throws Exception {
        MediaProjection p = app.getSystemService(MediaProjectionManager.class).getMediaProjection(-1, consent());
        holder.setMediaProjection(p);
        // The holder must already hold the projection when the service starts, which is why it is
        // set on the line before.
        service = Robolectric.buildService(AndroidMirrorScreenCaptureService.class).create().startCommand(0, 1);
        return ready(service.get().encoderThread);
    }

    static ScreenEncoderThread ready(ScreenEncoderThread t) throws Exception {
        // The encoder is usable once no restart is pending and the session has its virtual
        // display.
        await("encoder", () -> !t.session.restartRequested && t.session.virtualDisplay != null);
        return t;
    }

    // Robolectric's codec passes input through: the test draws as the virtual display would.
    static void draw(ScreenEncoderThread t, int size, long ptsUs, int flags) {
        // The private codec is read by reflection; dequeueInputBuffer waits up to 1000000 µs (one
        // second), and the queued payload is size zero bytes with the given timestamp and flags.
        MediaCodec c = getField(t, "encoder");
        int i = c.dequeueInputBuffer(1000000);
        c.getInputBuffer(i).put(new byte[size]);
        c.queueInputBuffer(i, 0, size, ptsUs, flags);
    }

    @Test
    public void rowAsksConsentStartsCaptureGoesHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).clearStartedServices();
        main.findViewById(R.id.layout_escreen).performClick();
        // Answering the consent request with -1 must store the projection, start the service and
        // then send the user home through a HOME intent.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, -1, consent());
        assertNotNull(holder.getMediaProjection());
        assertEquals(mirror, shadowOf(app).getNextStartedService().getComponent());
        assertTrue(shadowOf(main).getNextStartedActivityForResult().intent.hasCategory(Intent.CATEGORY_HOME));

        // Once the holder says capture has started, a second click asks for no consent and
        // broadcasts START instead.
        holder.setStarted(true);
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.layout_escreen).performClick();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertTrue(shadowOf(app).getBroadcastIntents().toString().contains(AndroidMirrorScreenCaptureService.START));
    }

    @Test
    public void serviceStreamsOrSaysItCannot() throws Exception {
        ScreenEncoderThread t = runService();
        // A buffer flagged as codec config reaches the box as frame type 0x100, and a plain buffer
        // as 0x101 with its length.
        draw(t, 20, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        await("config", () -> box.mirrorFrames == 1 && box.lastFrameType == 0x100);
        draw(t, 300, 1533366, 0);
        await("picture", () -> box.mirrorFrames == 2 && box.lastFrameType == 0x101 && box.lastFrameLength == 300);
        // The timestamp goes out as 32-bit seconds and a 32-bit binary fraction: 1533366 µs is 1 s
        // plus a fraction of 0.533366, which timestampMillis rounds to 1533 ms.
        assertEquals(1533, TvBox.timestampMillis(box.lastFrameTimestamp));

        // the system ends the capture grant
        ((Map<MediaProjection.Callback, ?>) getField(holder.getMediaProjection(), "mCallbacks")).keySet().forEach(MediaProjection.Callback::onStop);
        assertFalse(t.isAlive());

        // With the box stopped a new service cannot reach it and must show the mirror_failed
        // toast.
        box.stop();
        Robolectric.buildService(AndroidMirrorScreenCaptureService.class).create().startCommand(0, 1);
        await("toast", () -> app.getString(R.string.mirror_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void stopStartResizeAndCloseTheApp() throws Exception {
        ScreenEncoderThread first = runService();
        // Broadcasts are delivered only when the main looper idles, hence the idle after each
        // send.
        app.sendBroadcast(new Intent(AndroidMirrorScreenCaptureService.STOP));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isAlive());
        app.sendBroadcast(new Intent(AndroidMirrorScreenCaptureService.START));
        shadowOf(Looper.getMainLooper()).idle();
        ScreenEncoderThread t = ready(service.get().encoderThread);
        Object encoder = getField(t, "encoder");
        // Changing the screen width makes the session replace its encoder; the new virtual display
        // is 600 wide, not 601, as 801 gives 800 in restartOnlyOnSizeChange.
        shadowOf(screen).setRealWidth(601);
        await("restart", () -> getField(t, "encoder") != encoder);
        Display display = ready(t).session.virtualDisplay.getDisplay();
        assertEquals(600, display.getWidth());

        // Finishing the main activity must stop the mirror service; destroying it must then end
        // the thread, invalidate the virtual display, clear the started flag and drop the socket.
        Robolectric.buildActivity(MainActivity.class).setup().get().finish();
        assertEquals(mirror, shadowOf(app).getNextStoppedService().getComponent());
        service.destroy();
        service = null;
        assertFalse(t.isAlive() || display.isValid() || holder.isStarted());
        assertNull(getField(t, "socket"));
    }

    @Test
    public void restartOnlyOnSizeChange() {
        MirrorSession s = new MirrorSession(box.host, screen, null);
        // Cleared by hand so the checks below see only what onDrainLoop sets.
        s.restartRequested = false;
        s.onDrainLoop();
        assertFalse(s.restartRequested);
        shadowOf(screen).setRealHeight(801);
        // An unchanged size leaves restartRequested alone; a height of 801 sets it and stores 800.
        s.onDrainLoop();
        assertTrue(s.restartRequested && s.height == 800);
    }

    @Test(timeout = 10000)
    public void stopEncodingBeforeAndAfterStart() throws Exception {
        List<Integer> status = new Vector<>();
        ScreenEncoderThread t = new ScreenEncoderThread(new MirrorSession(box.host, screen, status::add));
        t.stopEncoding();
        t.startAndWait();
        await("0", () -> status.size() == 1);
        t.stopEncoding();
        assertFalse(t.isAlive());
        assertEquals(List.of(0), status);
    }
}
