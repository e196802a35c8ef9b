package com.belnenex.droidbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.TvBox;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What Android does for the app in a test: runs the services it starts, turns the main looper,
 * and joins the app to the TV box stand-in (stubs/TvBox.java).
 */
public final class TestSupport {

    private static final Map<String, Service> RUNNING = new HashMap<String, Service>();

    private TestSupport() {
    }

    /** Starts the box stand-in on 127.0.0.2 and points the app's discovery at it. */
    public static TvBox startBox() throws Exception {
        TvBox box = new TvBox(TvBox.DEFAULT_HOST);
        box.start();
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("discovery_address", TvBox.DEFAULT_HOST).commit();
        return box;
    }

    /** Connects the app's command socket to the box, as ConnectTask does. */
    public static Socket connect(TvBox box) throws Exception {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(TvBox.DEFAULT_HOST, TvBox.COMMAND_PORT), 1000);
        socket.setSoTimeout(500);
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        app.setConnection(socket, TvBox.DEFAULT_HOST, box.name, TvBox.COMMAND_PORT);
        return socket;
    }

    /**
     * Runs each service the app has started since the last call, as Android would: one instance
     * of a service at a time, created on its first start and kept until it stops itself.
     * Returns how many starts it ran.
     */
    public static int runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
            if (name == null) {
                ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
                name = info.serviceInfo.name;
            }
            Service service = RUNNING.get(name);
            if (service == null || service.getApplication() != app || shadowOf(service).isStoppedBySelf()) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                RUNNING.put(name, service);
            }
            service.onStartCommand(intent, 0, ++count);
        }
        return count;
    }

    /** Makes the service the running instance of its class, as one the test built itself. */
    public static void running(Service service) {
        RUNNING.put(service.getClass().getName(), service);
    }

    /** Turns the main looper until the condition holds; fails after five seconds. */
    public static void await(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
