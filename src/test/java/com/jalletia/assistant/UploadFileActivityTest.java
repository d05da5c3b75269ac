/*
 * Tests of file uploading, from the picker screen through the progress screen, against a connected
 * Host.StandIn. openPicker and connectWithInbox connect through
 * RemoteAssistantActivityTest.connect. The progress tests must also call uploadService, so that
 * bindService reaches a real UpLoadFileService. The saved "uploadQueue" is shared state: tests
 * seed it before opening a screen and check it afterwards. The progress screen shows that saved
 * queue, not just the "curUploadQueue" extra it is started with.
 */
package com.jalletia.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalletia.assistant.file.FileUploadRecord;
import com.jalletia.assistant.service.UpLoadFileService;
import com.jalletia.assistant.util.SharedPreUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploadFileActivityTest extends Host.Test {
	/**
	 * Set by each test before openPicker or connectWithInbox use it.
	 */
	private Host.StandIn pc;

	/** Opens the upload picker from the remote screen's file button, as the app does. */
	private UploadFileActivity openPicker() {
		// The picker is built from the intent the remote screen starts, so it gets the same extras
		// the app passes.
		Activity remote = RemoteAssistantActivityTest.connect(pc).get();
		remote.findViewById(R.id.btn_TakeFile_send).performClick();
		return Robolectric.buildActivity(UploadFileActivity.class, shadowOf(remote).getNextStartedActivity())
				.setup().get();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static View item(AdapterView<?> view, int position) {
		return view.getAdapter().getView(position, null, view);
	}

	/**
	 * Extracts the file paths from the queue that the picker hands to the progress screen.
	 */
	private static List<String> queued(Intent progress) {
		List<String> paths = new ArrayList<String>();
		for (Object r : (ArrayList<?>) progress.getSerializableExtra("curUploadQueue")) {
			paths.add(((FileUploadRecord) r).getFilePath());
		}
		return paths;
	}

	@Test
	public void photoTabListsAlbumsAndSelectsUpToNinePictures() throws Exception {
		pc = new Host.StandIn();
		Host.MediaStoreHost.install();
		File pictures = Host.tempDir("pictures");
		// Twelve pictures in two albums: p0 and p1 go to Camera (count 2), and the other ten to
		// Screenshots.
		for (int i = 0; i < 12; i++) {
			File f = new File(pictures, "p" + i + ".jpg");
			RemoteAssistantActivityTest.jpeg(f, 16);
			Host.MediaStoreHost.add(f.getPath(), i < 2 ? "Camera" : "Screenshots");
		}
		UploadFileActivity picker = openPicker();
		AdapterView<?> albums = (AdapterView<?>) picker.findViewById(R.id.photolist_gridview);
		assertEquals(2, albums.getCount());
		assertEquals("Camera", text(item(albums, 0), R.id.name));
		assertEquals("2", text(item(albums, 0), R.id.count));
		assertEquals("Screenshots", text(item(albums, 1), R.id.name));
		assertEquals("10", text(item(albums, 1), R.id.count));

		albums.performItemClick(null, 1, 1);
		assertEquals(View.VISIBLE, picker.findViewById(R.id.photodetail_panel).getVisibility());
		AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.photodetial_gridview);
		assertEquals(10, grid.getCount());
		TextView upload = (TextView) picker.findViewById(R.id.btn_upload_photo);
		// Selecting three pictures puts the count into the upload button's text.
		for (int i = 0; i < 3; i++) {
			item(grid, i).findViewById(R.id.image).performClick();
		}
		assertEquals("立即上传(3)", upload.getText().toString());
		// Seven more clicks try to reach ten. The tenth is refused with a toast, the count stays
		// at 9, and item 9 stays unmarked.
		for (int i = 3; i < 10; i++) {
			item(grid, i).findViewById(R.id.image).performClick();
		}
		Host.idleFor(50);
		assertEquals("最多选择9张图片", ShadowToast.getTextOfLatestToast());
		assertEquals("立即上传(9)", upload.getText().toString());
		assertEquals(View.INVISIBLE, item(grid, 9).findViewById(R.id.isselected).getVisibility());

		// Going back to the album list clears the selection, so reopening the album shows nothing
		// marked and the button has no count.
		picker.findViewById(R.id.btn_back).performClick();
		assertEquals(View.VISIBLE, picker.findViewById(R.id.photolist_panel).getVisibility());
		albums.performItemClick(null, 1, 1);
		assertEquals(View.INVISIBLE, item(grid, 0).findViewById(R.id.isselected).getVisibility());
		assertEquals("立即上传", upload.getText().toString());

		albums.performItemClick(null, 0, 0);
		item(grid, 0).findViewById(R.id.image).performClick();
		item(grid, 1).findViewById(R.id.image).performClick();
		// The queue is sorted before comparing, because only which paths were queued is checked,
		// not their order.
		upload.performClick();
		Intent progress = shadowOf(picker).getNextStartedActivity();
		assertEquals(UploadFileProgressActivity.class.getName(), progress.getComponent().getClassName());
		List<String> paths = queued(progress);
		paths.sort(null);
		assertEquals(Arrays.asList(new File(pictures, "p0.jpg").getPath(), new File(pictures, "p1.jpg").getPath()), paths);
	}

	@Test
	public void fileTabBrowsesSelectsAndGoesUpToTheRoot() throws Exception {
		pc = new Host.StandIn();
		File home = Environment.getExternalStorageDirectory();
		File docs = new File(home, "docs");
		new File(home, "music").mkdirs();
		docs.mkdirs();
		Files.write(new File(docs, "b.pdf").toPath(), new byte[3]);
		Files.write(new File(docs, "a.txt").toPath(), "hello".getBytes());
		Files.write(new File(home, "zeta.txt").toPath(), new byte[1]);
		// The .hidden file is created only to show that it is left out of the listing.
		Files.write(new File(home, ".hidden").toPath(), new byte[1]);
		RemoteAssistantActivityTest.jpeg(new File(home, "pic.jpg"), 100);

		// A finished record for a.txt is saved beforehand. After the new upload, the cache holds
		// just the two new unfinished records.
		FileUploadRecord sentBefore = new FileUploadRecord();
		sentBefore.setFilePath(new File(docs, "a.txt").getPath());
		sentBefore.setIsFinish(1);
		SharedPreUtil.saveArray(RuntimeEnvironment.getApplication(), "uploadQueue",
				new ArrayList<FileUploadRecord>(Arrays.asList(sentBefore)));
		UploadFileActivity picker = openPicker();
		picker.findViewById(R.id.txt_tab_file).performClick();
		AdapterView<?> files = (AdapterView<?>) picker.findViewById(R.id.file_listview);
		TextView label = (TextView) picker.findViewById(R.id.path_label);
		assertEquals("手机文件>" + home.getPath(), label.getText().toString());
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < files.getCount(); i++) {
			names.add(text(item(files, i), R.id.top_view));
		}
		assertEquals(Arrays.asList("docs", "music", "pic.jpg", "zeta.txt"), names);
		// Position 2 is pic.jpg. Its thumbnail is set later, off the click path, so the test polls
		// for it.
		Host.waitFor("thumbnail", () -> ((ImageView) item(files, 2).findViewById(R.id.row_image))
				.getDrawable() instanceof BitmapDrawable);

		TextView upload = (TextView) picker.findViewById(R.id.btn_upload_file);
		// With nothing selected, the button only shows a toast and starts no screen.
		upload.performClick();
		assertEquals("请选择要上传的文件", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(picker).getNextStartedActivity());

		// Opening docs lists b.pdf at position 0. Clicking positions 0 and 1 selects both files,
		// and they are queued in click order.
		files.performItemClick(null, 0, 0);
		assertEquals("手机文件>" + docs.getPath(), label.getText().toString());
		assertEquals("b.pdf", text(item(files, 0), R.id.top_view));
		files.performItemClick(null, 0, 0);
		files.performItemClick(null, 1, 1);
		assertEquals("立即上传(2)", upload.getText().toString());
		upload.performClick();
		assertEquals(Arrays.asList(new File(docs, "b.pdf").getPath(), new File(docs, "a.txt").getPath()),
				queued(shadowOf(picker).getNextStartedActivity()));
		ArrayList<FileUploadRecord> cached = SharedPreUtil.getArray(picker, "uploadQueue");
		assertEquals(2, cached.size());
		assertEquals(0, cached.get(0).getIsFinish());

		View back = picker.findViewById(R.id.btn_back);
		// Going up one level also clears the selection count.
		back.performClick();
		assertEquals("手机文件>" + home.getPath(), label.getText().toString());
		assertEquals("立即上传", upload.getText().toString());
		// Back keeps going up until the label shows the root. One more back then closes the
		// picker.
		while (!label.getText().toString().equals("手机文件>/")) {
			back.performClick();
		}
		assertTrue(!picker.isFinishing());
		back.performClick();
		assertTrue(picker.isFinishing());
	}

	private static File file(File dir, String name, int size) throws Exception {
		File f = new File(dir, name);
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			// Gives deterministic contents that are not all zeros, so the byte-for-byte checks are
			// meaningful.
			data[i] = (byte) (i * 7);
		}
		Files.write(f.toPath(), data);
		return f;
	}

	/** The host's part: creates the upload service and hands its binder to bindService. */
	private static void uploadService() {
		// Without this, the progress screen's bindService would not reach a real UpLoadFileService
		// instance.
		UpLoadFileService service = Robolectric.setupService(UpLoadFileService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), UpLoadFileService.class), service.onBind(null));
	}

	/** Connects to a stand-in that saves into the returned folder, with the upload service ready. */
	private File connectWithInbox() throws Exception {
		// The Host.StandIn is told to save received files into this folder, so the files on both
		// ends can be compared.
		File inbox = Host.tempDir("inbox");
		pc = new Host.StandIn("--inbox", inbox.getPath());
		RemoteAssistantActivityTest.connect(pc);
		uploadService();
		return inbox;
	}

	private static ArrayList<FileUploadRecord> records(File... files) {
		// Each record has only its path set; everything else in FileUploadRecord is left at its
		// default.
		ArrayList<FileUploadRecord> list = new ArrayList<FileUploadRecord>();
		for (File f : files) {
			FileUploadRecord r = new FileUploadRecord();
			r.setFilePath(f.getPath());
			list.add(r);
		}
		return list;
	}

	private static UploadFileProgressActivity progress(ArrayList<FileUploadRecord> queue) {
		// The given list is the "curUploadQueue" extra, which the picker also uses to start this
		// screen.
		return Robolectric.buildActivity(UploadFileProgressActivity.class,
				new Intent().putExtra("curUploadQueue", queue)).setup().get();
	}

	private static LinearLayout rows(Activity progress) {
		return (LinearLayout) progress.findViewById(R.id.uploading);
	}

	@Test
	public void progressSendsEachFileInTurnAndKeepsTheQueue() throws Exception {
		File inbox = connectWithInbox();
		File dir = Host.tempDir("files");
		File report = file(dir, "report.pdf", 2048);
		File notes = file(dir, "notes", 300);
		File interrupted = file(dir, "song.mp3", 5000);
		// Three files are saved in the queue, but only two are passed in the intent. The screen
		// still shows three rows, so it lists the saved queue.
		SharedPreUtil.saveArray(RuntimeEnvironment.getApplication(), "uploadQueue", records(report, notes, interrupted));

		UploadFileProgressActivity screen = progress(records(report, notes));
		LinearLayout rows = rows(screen);
		assertEquals(3, rows.getChildCount());
		assertEquals("report.pdf", text(rows.getChildAt(0), R.id.upload_filename));
		// Sizes are shown with two decimals: 2048 bytes is 2.00 Kb, 300 stays in bytes, and 5000 /
		// 1024 gives 4.88 Kb.
		assertEquals("2.00 Kb ", text(rows.getChildAt(0), R.id.upload_filesize));
		assertEquals("300.00 bytes ", text(rows.getChildAt(1), R.id.upload_filesize));
		assertEquals("4.88 Kb ", text(rows.getChildAt(2), R.id.upload_filesize));
		// The type icon follows the extension: .pdf, no extension (text), and .mp3 (music).
		int[] icons = { R.drawable.pdf, R.drawable.text, R.drawable.music };
		for (int i = 0; i < 3; i++) {
			ImageView icon = (ImageView) rows.getChildAt(i).findViewById(R.id.imagetype);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}

		// Files arrive one at a time in queue order, each with the same bytes as the original.
		for (File f : new File[] { report, notes, interrupted }) {
			assertEquals("file " + f.getName() + " saved " + new File(inbox, f.getName()).getPath(), pc.await("file"));
			assertTrue(Arrays.equals(Files.readAllBytes(f.toPath()),
					Files.readAllBytes(new File(inbox, f.getName()).toPath())));
		}
		Host.waitFor("rows done", () -> {
			for (int i = 0; i < rows(screen).getChildCount(); i++) {
				if (!text(rows(screen).getChildAt(i), R.id.upload_progress).equals("上传完成")) {
					return false;
				}
			}
			return true;
		});

		// With an empty intent queue, the reopened screen still shows all three rows and their
		// finished state from the saved queue.
		UploadFileProgressActivity reopened = progress(new ArrayList<FileUploadRecord>());
		assertEquals(3, rows(reopened).getChildCount());
		assertEquals("上传完成", text(rows(reopened).getChildAt(2), R.id.upload_progress));
		// Deleting row 1 (notes) moves song.mp3 up to row 1. Clearing the list also empties the
		// saved queue.
		rows(reopened).getChildAt(1).findViewById(R.id.btn_delete).performClick();
		assertEquals(2, rows(reopened).getChildCount());
		assertEquals("song.mp3", text(rows(reopened).getChildAt(1), R.id.upload_filename));
		reopened.findViewById(R.id.btn_clear).performClick();
		assertEquals(0, rows(reopened).getChildCount());
		assertEquals(0, SharedPreUtil.getArray(reopened, "uploadQueue").size());
	}

	@Test
	public void deletingAnEarlierRowMidUploadSendsTheFileOnceAndClosingUnbinds() throws Exception {
		File inbox = connectWithInbox();
		File dir = Host.tempDir("files");
		// 4 << 20 is 4,194,304 bytes, big enough that the upload is still running when the delete
		// is clicked.
		File big = file(dir, "big.zip", 4 << 20);
		ArrayList<FileUploadRecord> saved = records(file(dir, "done.txt", 100), big);
		saved.get(0).setIsFinish(1);
		SharedPreUtil.saveArray(RuntimeEnvironment.getApplication(), "uploadQueue", saved);
		ActivityController<UploadFileProgressActivity> controller = Robolectric.buildActivity(
				UploadFileProgressActivity.class, new Intent().putExtra("curUploadQueue", records(big))).setup();
		UploadFileProgressActivity screen = controller.get();

		// Row 0 is the already finished done.txt, deleted while big.zip uploads. big.zip must
		// still arrive intact.
		rows(screen).getChildAt(0).findViewById(R.id.btn_delete).performClick();
		assertEquals("file big.zip saved " + new File(inbox, "big.zip").getPath(), pc.await("file"));
		assertTrue(Arrays.equals(Files.readAllBytes(big.toPath()),
				Files.readAllBytes(new File(inbox, "big.zip").toPath())));
		Host.waitFor("row done", () -> text(rows(screen).getChildAt(0), R.id.upload_progress).equals("上传完成"));
		// Waits another half second; no further "file " line may appear, so big.zip was not sent
		// again.
		Host.idleFor(500);
		synchronized (pc.lines) {
			assertFalse("sent once", pc.lines.toString().contains("file "));
		}
		// Destroying the screen must leave no service connection bound.
		controller.destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void pcGoingAwayMidUploadShowsTheErrorAndOpensTheServiceList() throws Exception {
		pc = new Host.StandIn();
		RemoteAssistantActivityTest.connect(pc);
		uploadService();
		// 8 << 20 is 8 MiB. The PC is stopped before the screen opens, so the upload fails.
		File big = file(Host.tempDir("files"), "big.zip", 8 << 20);
		SharedPreUtil.saveArray(RuntimeEnvironment.getApplication(), "uploadQueue", records(big));
		pc.stop();
		UploadFileProgressActivity screen = progress(records(big));
		final AlertDialog[] shown = new AlertDialog[1];
		Host.waitFor("error dialog", () -> {
			// Takes only the dialog whose base context is this screen, skipping dialogs shown by
			// other activities in the test.
			for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
				if (((ContextWrapper) d.getContext()).getBaseContext() == screen) {
					shown[0] = (AlertDialog) d;
				}
			}
			return shown[0] != null;
		});
		AlertDialog dialog = shown[0];
		assertEquals("连接中断，请重新连接。", shadowOf(dialog).getMessage().toString());
		// Confirming the error finishes the progress screen and opens the PC list.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleFor(50);
		assertTrue(screen.isFinishing());
		assertEquals(ServiceListActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
