package com.belnenex.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.belnenex.droidbox.TestSupport;
import java.net.Socket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import stubs.TvBox;

@RunWith(RobolectricTestRunner.class)
public class MsgPassServiceTest {

    @Test
    public void commandsInOrderThenStops() throws Exception {
        TvBox box = TestSupport.startBox();
        try (Socket socket = TestSupport.connect(box)) {
            MsgPassService service = Robolectric.buildService(MsgPassService.class).create().get();
            for (int i = 0; i < 40; i++) {
                // Each command is one block of the box's format: a section line, a body line, and
                // the blank line that ends the block.
                service.onStartCommand(new Intent().putExtra("command", "KEYEVENT\r\n" + i + "\r\n\r\n"), 0, i);
            }
            TestSupport.await("keys", () -> box.keyCodes.size() == 40);
            for (int i = 0; i < 40; i++) {
                assertEquals(i, (int) box.keyCodes.get(i));
            }
            assertTrue(shadowOf(service).isStoppedBySelf());
        } finally {
            box.stop();
        }
    }
}
