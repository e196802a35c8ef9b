package com.belnenex.droidbox.tvremote;

import static com.belnenex.droidbox.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.belnenex.droidbox.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import stubs.TvBox;

@RunWith(RobolectricTestRunner.class)
public class RemoteMainActivityTest {
    TvBox box;

    @After
    public void tearDown() throws Exception {
        // Closing the app's socket ends the box's command connection, so the next test starts
        // without it.
        box.stop();
        ((ContextApp) RuntimeEnvironment.getApplication()).getSocket().close();
    }

    @Test
    public void rowsOpenTheRemoteKeysReachTheBox() throws Exception {
        box = TestSupport.startBox();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(layout_mirror_tv).performClick();
        Robolectric.buildActivity(RemoteMainActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertTrue(shadowOf(main).getBroadcastIntents().toString().contains("mirror.startmirror"));

        TestSupport.connect(box);
        main.findViewById(layout_key_mouse).performClick();
        RemoteMainActivity remote = Robolectric.buildActivity(RemoteMainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        for (int key : new int[] {key_up, key_down, key_left, key_right, key_ok, key_back, key_home, key_menu, key_volume_up, key_volume_down}) {
            remote.findViewById(key).performClick();
        }
        TestSupport.runStartedServices();
        TestSupport.await("ten keys", () -> box.keyCodes.size() == 10);
        // The codes are compared sorted, so only which ten codes arrived is checked, not their
        // order.
        assertEquals("[3, 4, 19, 20, 21, 22, 23, 24, 25, 82]", box.keyCodes.stream().sorted().toList().toString());

        remote.findViewById(remote_sensor).performClick();
        assertTrue(shadowOf(remote).getNextStartedActivity().toString().contains("sensorMonitorActivity"));
    }
}
