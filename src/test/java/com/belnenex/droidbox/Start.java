/*
 * Seeds four files, starts a TvBox and a WebServer registered for binding, and builds MainActivity
 * with native graphics so drawing gives real pixels. The finder launch is captured and the looper
 * idled for about two seconds so background loading settles. Then the home screen is printed and
 * saved as an image, and the finder is built from the captured intent and waited on until the box
 * is listed.
 */
package com.belnenex.droidbox;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.TvBox;

/**
 * Starts the app as Android would, under Robolectric, with the TV box stand-in as the box: the
 * home screen with its web server and image cache, then the box finder. Prints each screen's
 * texts and writes target/start.png of the home screen.
 * Run: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        for (String name : new String[] {"Music/song one.mp3", "Movies/clip.mp4", "Pictures/photo.png", "Documents/notes.txt"}) {
            File file = new File(storage, name);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(name.getBytes());
            }
        }
        TvBox box = TestSupport.startBox();
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        WebServer web = Robolectric.buildService(WebServer.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebServer.class), web.onBind(null));
        TestSupport.running(web);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.runStartedServices();
        // The home screen starts the finder for a result, so it is read from that queue.
        Intent finder = shadowOf(main).getNextStartedActivityForResult().intent;
        // Twenty rounds of idle plus 100 ms let work posted from other threads reach the main
        // thread before the screen is read.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("== home screen (web server on port " + app.getHttpPort() + ")");
        print(main.getWindow().getDecorView());
        screenshot(main.getWindow().getDecorView(), new File("target/start.png"));

        FindDeviceActivity find = Robolectric.buildActivity(FindDeviceActivity.class, finder).setup().get();
        ListView devices = find.getListView();
        TestSupport.await("the box in the finder", () -> devices.getCount() > 0);
        System.out.println("== " + find.getTitle());
        print(devices);
        find.finish();
        box.stop();
        web.onDestroy();
    }

    /**
     * Walks the view tree depth first, skipping hidden views with all their children. A view
     * prints its text if it has any, else its content description in brackets; groups print only
     * their children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("  [" + view.getContentDescription() + "]");
        }
    }

    private static void screenshot(View view, File file) throws Exception {
        // Each side is at least 1 because a bitmap can't have zero size, as a view that was never
        // laid out would.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so quality 100 only keeps the call valid.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
