/*
 * Checks, under Robolectric, the hex text conversion and the two list stores of SharedPreUtil, and
 * the directory listing and navigation of FileManager. The store test writes a queue of upload
 * records and a service list through the test application's context, then reads each back under
 * the same key. The folder test fills a directory from Host.tempDir with two subdirectories, three
 * visible files of different sizes and one dot file. It lists that directory under three sort
 * settings, then walks down one level and back up to the root.
 */
package com.jalletia.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.jalletia.assistant.file.FileManager;
import com.jalletia.assistant.file.FileUploadRecord;
import com.jalletia.assistant.util.SharedPreUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** The stores and the folder walk that the upload jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {

	@Test
	public void hexTextRoundTripsAndRejectsBadInput() {
		// 0xFF is negative as a Java byte and 0 needs a leading zero, so the expected text shows
		// that both come out as two upper-case digits.
		byte[] bytes = { 0x0A, (byte) 0xFF, 0, 0x7F };
		assertEquals("0AFF007F", SharedPreUtil.bytesToHexString(bytes));
		// Parsing accepts lower case and surrounding spaces, because the padded lower-case input
		// gives back the same four bytes.
		assertArrayEquals(bytes, SharedPreUtil.StringToBytes(" 0aff007f "));
		// An odd digit count and a non-hex character each give null rather than a partial array.
		assertNull(SharedPreUtil.StringToBytes("0AF"));
		assertNull(SharedPreUtil.StringToBytes("0G"));
	}

	@Test
	public void queueAndServiceListSurviveTheStore() throws Exception {
		FileUploadRecord done = new FileUploadRecord();
		done.setFilePath("/sdcard/a.txt");
		done.setIsFinish(1);
		// The second record never gets a finish flag and has a non-ASCII path, so the read-back
		// expects 0 for its flag and the same path text.
		FileUploadRecord waiting = new FileUploadRecord();
		waiting.setFilePath("/sdcard/照片.jpg");
		ArrayList<FileUploadRecord> queue = new ArrayList<FileUploadRecord>(Arrays.asList(done, waiting));
		SharedPreUtil.saveArray(RuntimeEnvironment.getApplication(), "uploadQueue", queue);
		ArrayList<FileUploadRecord> back = SharedPreUtil.getArray(RuntimeEnvironment.getApplication(), "uploadQueue");
		assertEquals(2, back.size());
		assertEquals("/sdcard/a.txt", back.get(0).getFilePath());
		assertEquals(1, back.get(0).getIsFinish());
		assertEquals("/sdcard/照片.jpg", back.get(1).getFilePath());
		assertEquals(0, back.get(1).getIsFinish());
		// A key that was never saved reads back as an empty list, not null.
		assertEquals(0, SharedPreUtil.getArray(RuntimeEnvironment.getApplication(), "other").size());

		HashMap<String, Object> row = new HashMap<String, Object>();
		row.put("ItemIP", "127.0.0.1");
		row.put("ItemScreenImage", R.drawable.ico_host_link);
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		list.add(row);
		SharedPreUtil.saveServiceListToCache(RuntimeEnvironment.getApplication(), "ServiceList", list);
		// The rows are compared with equals, so each map must come back with the same keys and
		// value types; the drawable id was boxed to an Integer when it was put in.
		assertEquals(list, SharedPreUtil.getServiceListFromCache(RuntimeEnvironment.getApplication(), "ServiceList"));
		// Saving an empty list under the same key replaces the earlier rows, as the read that
		// follows finds none.
		SharedPreUtil.saveServiceListToCache(RuntimeEnvironment.getApplication(), "ServiceList", new ArrayList<HashMap<String, Object>>());
		assertEquals(0, SharedPreUtil.getServiceListFromCache(RuntimeEnvironment.getApplication(), "ServiceList").size());
	}

	@Test
	public void fileManagerSortsHidesAndGoesUpToTheRoot() throws Exception {
		File dir = Host.tempDir("walk").getAbsoluteFile();
		new File(dir, "zdir").mkdir();
		new File(dir, "Adir").mkdir();
		Files.write(new File(dir, "b.txt").toPath(), new byte[1]);
		Files.write(new File(dir, "a.zip").toPath(), new byte[5]);
		Files.write(new File(dir, "c.doc").toPath(), new byte[3]);
		Files.write(new File(dir, ".secret").toPath(), new byte[2]);
		FileManager manager = new FileManager();
		// Hidden .secret is left out by default, and directories come before files, each group
		// ordered by name, so "Adir" precedes "zdir".
		assertEquals(Arrays.asList("Adir", "zdir", "a.zip", "b.txt", "c.doc"), manager.getNextDir(dir.getPath(), true));
		manager.setSortType(FileManager.SORT_SIZE);
		// Size order puts b.txt (1 byte), c.doc (3) and a.zip (5) after the unchanged directories.
		assertEquals(Arrays.asList("Adir", "zdir", "b.txt", "c.doc", "a.zip"), manager.getNextDir(dir.getPath(), true));
		manager.setSortType(FileManager.SORT_TYPE);
		manager.setShowHiddenFiles(true);
		// With type order, the files go by the text after the dot (doc, secret, txt, zip), and
		// .secret now appears because hidden files are shown.
		assertEquals(Arrays.asList("Adir", "zdir", "c.doc", ".secret", "b.txt", "a.zip"), manager.getNextDir(dir.getPath(), true));

		// The listing with true made dir the current directory, and with false the name is joined
		// onto it, giving dir/zdir.
		manager.getNextDir("zdir", false);
		assertEquals(new File(dir, "zdir").getPath(), manager.getCurrentDir());
		manager.getPreviousDir();
		assertEquals(dir.getPath(), manager.getCurrentDir());
		// Each call climbs one level until only the one-character root remains.
		while (manager.getCurrentDir().length() > 1) {
			manager.getPreviousDir();
		}
		// assertSame needs the very "/" constant back, not just an equal string, and one more step
		// up from the root leaves it unchanged.
		assertSame("/", manager.getCurrentDir());
		manager.getPreviousDir();
		assertSame("/", manager.getCurrentDir());
		// Joining a name at the root gives "/tmp" with a single slash.
		manager.getNextDir("tmp", false);
		assertEquals("/tmp", manager.getCurrentDir());
	}
}
