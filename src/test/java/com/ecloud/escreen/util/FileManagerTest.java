/*
 * Checks FileManager's listing order and media-type scan on files made under the external storage
 * root.
 */
package com.ecloud.escreen.util;

import static org.junit.Assert.*;

import android.os.Environment;
import com.belnenex.droidbox.TestSupport;
import java.io.File;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
	FileManager fm = FileManager.getInstance();
	File root = Environment.getExternalStorageDirectory();

	List<File> files(String names) {
		List<File> l = new ArrayList<>();
		for (String n : names.split(" ")) l.add(new File(root, n));
		return l;
	}

	void make(String names) throws Exception {
		for (File file : files(names)) {
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
	}

	@Test
	public void listingRules() throws Exception {
		// The hidden .hidden file must not be listed at the root, where folders come first and
		// names sort without regard to case.
		make("b.txt a.TXT C/x A/c.txt A/D/e .hidden");
		fm.getRootFiles();
		assertEquals(files("A C a.TXT b.txt"), fm.listFiles(root));
		// Below the root every listing begins with a .# entry, then folders, then files.
		assertEquals(files(".# A/D A/c.txt"), fm.listFiles(new File(root, "A")));
		assertEquals(files("A/.# A/D/e"), fm.listFiles(new File(root, "A/D")));
	}

	@Test
	public void typeSorting() throws Exception {
		make("x/B.JPG x/a.png y/c.gif s.MP3 v.mkv d.pdf t.txt e.apk z.bin .h/h.mp3");
		// The scan runs in the background, so the test waits until the APK list is filled before
		// reading the other lists.
		fm.init(RuntimeEnvironment.getApplication());
		TestSupport.await("scan", () -> fm.getApks().equals(files("e.apk")));
		// getImages() gives the folders holding images, and getImages(folder) the images inside
		// it, sorted without regard to case.
		assertEquals(files("x y"), fm.getImages());
		assertEquals(files("x/a.png x/B.JPG"), fm.getImages(new File(root, "x")));
		// Extensions match regardless of case, z.bin falls in no list, and the mp3 in the hidden
		// folder .h is left out of the audio list.
		assertEquals(files("s.MP3"), fm.getAudios());
		assertEquals(files("v.mkv"), fm.getVideos());
		assertEquals(files("d.pdf t.txt"), fm.getDocuments());
	}
}
