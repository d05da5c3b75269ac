/*
 * Drives RemoteAssistantActivity against a separate PC process started through Host.StandIn, which
 * prints one line per message it gets and takes commands through tell. Each test connects as a
 * user would, from the service list, acts on views with touches, clicks and key events, and waits
 * for the matching printed line while running the main looper. The tests cover mouse gestures and
 * buttons, the keyboard, slide shows, a camera photo sent with its rotation, losing and regaining
 * the connection, and which incoming slides are taken. Pictures are JPEGs made per test and told
 * apart by width.
 */
package com.jalletia.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Host.Test runs around each test, so no test resets the static connection state itself.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteAssistantActivityTest extends Host.Test {
	/**
	 * Set by each test that starts a PC process; the base class stops it afterward.
	 */
	private Host.StandIn pc;

	/** A JPEG of the given width, made here so that each picture can be told apart. */
	static void jpeg(File file, int width) throws Exception {
		// Height is always 20, so only the width tells pictures apart, which is what slideWidth
		// reads.
		BufferedImage image = new BufferedImage(width, 20, BufferedImage.TYPE_INT_RGB);
		javax.imageio.ImageIO.write(image, "jpg", file);
	}

	/** Connects as the app does, from the service list, and opens the remote screen it starts. */
	static ActivityController<RemoteAssistantActivity> connect(Host.StandIn pc) {
		ServiceListActivityTest.cache("127.0.0.1", "PC");
		ServiceListActivity list = Robolectric.buildActivity(ServiceListActivity.class).setup().get();
		((ListView) list.findViewById(R.id.listview_service)).performItemClick(null, 0, 0);
		// The looper runs until the list has started an activity, whose intent then opens the
		// remote screen.
		Host.waitFor("remote screen", () -> shadowOf(list).peekNextStartedActivity() != null);
		ActivityController<RemoteAssistantActivity> remote = Robolectric.buildActivity(
				RemoteAssistantActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		// Returns only once the PC has printed that it is connected, so a test can send at once.
		pc.await("connected");
		return remote;
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void mouseTabSendsMovesClicksDragsWritingAndButtons() throws Exception {
		pc = new Host.StandIn();
		Activity remote = connect(pc).get();
		View panel = remote.findViewById(R.id.mouse_panel);

		touch(panel, MotionEvent.ACTION_DOWN, 100, 100);
		touch(panel, MotionEvent.ACTION_MOVE, 110, 120);
		touch(panel, MotionEvent.ACTION_UP, 110, 120);
		// Down at (100,100) and move to (110,120) give dx=10, dy=20; dpi=160 is Robolectric's
		// default density and ms varies, so it is matched by pattern.
		assertTrue(pc.await("mouse move").matches("mouse move dpi=160 ms=\\d+ dx=10.0 dy=20.0"));
		Host.sleep(250);
		touch(panel, MotionEvent.ACTION_DOWN, 100, 100);
		touch(panel, MotionEvent.ACTION_MOVE, 130, 100);
		touch(panel, MotionEvent.ACTION_UP, 130, 100);
		assertTrue(pc.await("mouse move").endsWith("dx=30.0 dy=0.0"));

		Host.sleep(250);
		// Two quick taps at one spot: the first prints a single click, the second a double click.
		touch(panel, MotionEvent.ACTION_DOWN, 50, 50);
		touch(panel, MotionEvent.ACTION_UP, 50, 50);
		pc.await("mouse left click");
		touch(panel, MotionEvent.ACTION_DOWN, 50, 50);
		touch(panel, MotionEvent.ACTION_UP, 50, 50);
		pc.await("mouse left double click");

		Host.sleep(250);
		touch(panel, MotionEvent.ACTION_DOWN, 50, 50);
		// Holding for 1050 ms before moving makes a drag: left down, a move of dx=30, dy=40 from
		// (50,50) to (80,90), then left up.
		Host.sleep(1050);
		touch(panel, MotionEvent.ACTION_MOVE, 80, 90);
		touch(panel, MotionEvent.ACTION_UP, 80, 90);
		pc.await("mouse left down");
		assertTrue(pc.await("mouse move").endsWith("dx=30.0 dy=40.0"));
		pc.await("mouse left up");
		// The printed lines are read under the lock the reader thread uses; no single click may
		// follow the double click.
		synchronized (pc.lines) {
			assertFalse("no click after the double click", pc.lines.toString().contains("mouse left click"));
		}

		// In write mode a drag from (10,10) to (30,40) on each of the three areas prints a write
		// start of the move plus 0.5, here 20.5 and 30.5.
		remote.findViewById(R.id.btn_write).performClick();
		for (int id : new int[] { R.id.mouse_panel, R.id.ppt_currentpage, R.id.ppt_panel }) {
			View area = remote.findViewById(id);
			touch(area, MotionEvent.ACTION_DOWN, 10, 10);
			touch(area, MotionEvent.ACTION_MOVE, 30, 40);
			touch(area, MotionEvent.ACTION_UP, 30, 40);
			assertTrue(pc.await("mouse write start").endsWith("dx=20.5 dy=30.5"));
			pc.await("mouse left up");
		}
		// Write mode stays on after the loop, so a straight downward drag of 30 gives dx=0.5
		// dy=30.5.
		touch(panel, MotionEvent.ACTION_DOWN, 10, 10);
		touch(panel, MotionEvent.ACTION_MOVE, 10, 40);
		touch(panel, MotionEvent.ACTION_UP, 10, 40);
		assertTrue(pc.await("mouse write start").endsWith("dx=0.5 dy=30.5"));

		View left = remote.findViewById(R.id.btn_leftmouse);
		left.performClick();
		pc.await("mouse left click");
		// Two clicks 100 ms apart on the left button print a double click.
		left.performClick();
		Host.sleep(100);
		left.performClick();
		pc.await("mouse left double click");
		remote.findViewById(R.id.btn_rightmouse).performClick();
		pc.await("mouse right click");
		View scroll = remote.findViewById(R.id.scroll_mouse);
		// On the scroll strip the first move prints amount 0 and the next the distance from it, 15
		// from y 40 to 55; after an up, the next move starts at 0 again.
		touch(scroll, MotionEvent.ACTION_MOVE, 10, 40);
		touch(scroll, MotionEvent.ACTION_MOVE, 10, 55);
		pc.await("mouse wheel dpi=160 amount=0.0");
		pc.await("mouse wheel dpi=160 amount=15.0");
		touch(scroll, MotionEvent.ACTION_UP, 10, 55);
		touch(scroll, MotionEvent.ACTION_MOVE, 10, 100);
		pc.await("mouse wheel dpi=160 amount=0.0");
		remote.findViewById(R.id.btn_pen).performClick();
		pc.await("mouse switch pointer shape");
		remote.findViewById(R.id.btn_switchmonitor).performClick();
		pc.await("monitor switch");
	}

	@Test
	public void keyboardSendsKeysAndFollowsThePc() throws Exception {
		pc = new Host.StandIn();
		Activity remote = connect(pc).get();
		InputMethodManager imm = (InputMethodManager) remote.getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View keyboard = remote.findViewById(R.id.btn_keyboard);
		keyboard.performClick();
		// The keyboard button must show the soft keyboard.
		assertTrue(shadowOf(imm).isSoftInputVisible());

		keyboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		pc.await("keyboard text a");
		keyboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		pc.await("keyboard delete count=1");
		keyboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		pc.await("keyboard enter");
		// A key event carrying a string has no key code and must arrive as one text line.
		keyboard.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "你好", 0, 0));
		pc.await("keyboard text 你好");

		// The PC can hide and show the phone's soft keyboard; the looper runs until the state
		// follows.
		pc.tell("keyboard disable");
		Host.waitFor("keyboard hidden", () -> !shadowOf(imm).isSoftInputVisible());
		pc.tell("keyboard enable");
		Host.waitFor("keyboard shown", () -> shadowOf(imm).isSoftInputVisible());
	}

	private static int slideWidth(Activity remote) {
		ImageView current = (ImageView) remote.findViewById(R.id.ppt_currentpage);
		BitmapDrawable d = (BitmapDrawable) current.getDrawable();
		// 0 while nothing is shown, so a wait for a width never matches an empty view.
		return d == null || d.getBitmap() == null ? 0 : d.getBitmap().getWidth();
	}

	private static void waitForSlide(final Activity remote, final int width) {
		Host.waitFor("slide of width " + width, () -> slideWidth(remote) == width);
	}

	@Test
	public void slideShowPlaysMovesAndStops() throws Exception {
		File slides = Host.tempDir("slides");
		for (int i = 1; i <= 3; i++) {
			// Slides 1 to 3 are 30, 40 and 50 pixels wide.
			jpeg(new File(slides, "slide" + i + ".jpg"), 20 + i * 10);
		}
		pc = new Host.StandIn("--slides", slides.getPath());
		ActivityController<RemoteAssistantActivity> controller = connect(pc);
		Activity remote = controller.get();

		remote.findViewById(R.id.ppt_btn_playPPT).performClick();
		// The loading dialog shows from the click until the first slide is shown.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		pc.await("slides play 3");
		Gallery gallery = (Gallery) remote.findViewById(R.id.ppt_preview);
		Host.waitFor("three slides", () -> gallery.getCount() == 3);
		waitForSlide(remote, 30);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		remote.findViewById(R.id.ppt_btn_nextpage).performClick();
		pc.await("slides current 2");
		waitForSlide(remote, 40);
		remote.findViewById(R.id.ppt_btn_beforepage).performClick();
		pc.await("slides current 1");
		waitForSlide(remote, 30);
		// Gallery item 2 is the third slide, so the PC moves to slide 3.
		gallery.performItemClick(null, 2, 2);
		pc.await("slides current 3");
		waitForSlide(remote, 50);
		remote.findViewById(R.id.ppt_btn_beforepage).performClick();
		pc.await("slides current 2");
		View slide = remote.findViewById(R.id.ppt_currentpage);
		// A tap on the shown slide makes the PC report its current slide, 2, which stays shown.
		touch(slide, MotionEvent.ACTION_DOWN, 10, 10);
		touch(slide, MotionEvent.ACTION_UP, 10, 10);
		pc.await("slides told current 2");
		waitForSlide(remote, 40);

		// Rotation recreates the activity, and the three slides and the current one must still be
		// there.
		org.robolectric.RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		Activity rotated = controller.get();
		assertEquals(3, ((Gallery) rotated.findViewById(R.id.ppt_preview)).getCount());
		waitForSlide(rotated, 40);

		rotated.findViewById(R.id.ppt_btn_closePPT).performClick();
		pc.await("slides stop");
		// Stopping empties the gallery and brings the play button back.
		assertEquals(0, ((Gallery) rotated.findViewById(R.id.ppt_preview)).getCount());
		assertEquals(View.VISIBLE, rotated.findViewById(R.id.ppt_btn_playPPT).getVisibility());

		ShadowAlertDialog.reset();
		// When the PC closes the connection a dialog appears, and confirming it finishes the
		// screen.
		pc.tell("close");
		Host.waitFor("lost connection dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor("shown screen closed", rotated::isFinishing);
	}

	@Test
	public void slideShowWithNothingToPlayShowsTheErrorAndStops() throws Exception {
		pc = new Host.StandIn();
		Activity remote = connect(pc).get();
		View play = remote.findViewById(R.id.ppt_btn_playPPT);
		play.performClick();
		// The play button hides at once and returns only after the error is confirmed and the PC
		// is told to stop.
		assertEquals(View.GONE, play.getVisibility());
		pc.await("slides cannot play");
		Host.waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("不能播放PPT", shadowOf(error).getTitle().toString());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pc.await("slides stop");
		assertEquals(View.VISIBLE, play.getVisibility());
	}

	@Test
	public void photoFromTheCameraReachesThePcWithItsAngle() throws Exception {
		File inbox = Host.tempDir("inbox");
		pc = new Host.StandIn("--inbox", inbox.getPath());
		ActivityController<RemoteAssistantActivity> controller = connect(pc);
		Activity remote = controller.get();

		Host.MediaStoreHost.install();
		remote.findViewById(R.id.btn_TakePhoto_send).performClick();
		Intent camera = shadowOf(remote).getNextStartedActivityForResult().intent;
		// A cancelled camera result must send nothing; idling gives a wrong send time to show up.
		shadowOf(remote).receiveResult(camera, Activity.RESULT_CANCELED, null);
		Host.idleFor(300);

		remote.findViewById(R.id.btn_TakePhoto_send).performClick();
		camera = shadowOf(remote).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The output Uri comes from the provider's call(), so its path is where the picture must
		// be written.
		File photo = new File(Host.MediaStoreHost.path((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		jpeg(photo, 64);
		ExifInterface exif = new ExifInterface(photo.getPath());
		// The EXIF rotation of 90 must reach the PC as angle=90.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// The activity is recreated before the result arrives, so the photo target must outlast
		// recreation.
		controller.recreate();
		shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, new Intent());

		String line = pc.await("photo");
		assertEquals("photo angle=90 saved " + new File(inbox, "photo-1.jpg").getPath(), line);
		// The file saved by the PC must match the photo byte for byte.
		assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()),
				Files.readAllBytes(new File(inbox, "photo-1.jpg").toPath())));
		Host.waitFor("progress dialog hidden", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void lostConnectionClosesTheScreenAndReopeningReconnects() throws Exception {
		pc = new Host.StandIn("--password", "pw");
		new StorageHelper(org.robolectric.RuntimeEnvironment.getApplication()).setPassword("127.0.0.1", "pw");
		Activity remote = connect(pc).get();
		pc.tell("close");
		Host.waitFor("lost connection dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("连接中断，请重新连接。", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor("screen closed", remote::isFinishing);

		// In a new process with a wrong password stored, the connection is refused, a dialog
		// shows, and confirming it finishes the screen.
		Host.newProcess();
		new StorageHelper(org.robolectric.RuntimeEnvironment.getApplication()).setPassword("127.0.0.1", "old");
		ShadowAlertDialog.reset();
		Activity refused = Robolectric.buildActivity(RemoteAssistantActivity.class,
				new Intent().putExtra("ip", "127.0.0.1")).setup().get();
		Host.waitFor("refused connection dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor("refused screen closed", refused::isFinishing);

		// With the right password stored again, opening by IP alone connects and the right button
		// reaches the PC.
		new StorageHelper(org.robolectric.RuntimeEnvironment.getApplication()).setPassword("127.0.0.1", "pw");
		Activity reopened = Robolectric.buildActivity(RemoteAssistantActivity.class,
				new Intent().putExtra("ip", "127.0.0.1")).setup().get();
		pc.await("connected");
		Host.waitFor("connection", () -> Assistant.getActiveAssistant() != null);
		reopened.findViewById(R.id.btn_rightmouse).performClick();
		pc.await("mouse right click");
	}

	private static byte[] slide(int position, int width) throws Exception {
		File f = File.createTempFile("slide", ".jpg");
		jpeg(f, width);
		byte[] image = Files.readAllBytes(f.toPath());
		// The body is the slide number as four big-endian bytes, followed by the JPEG.
		byte[] body = Arrays.copyOf(Transfer.intToBytes(position), 4 + image.length);
		System.arraycopy(image, 0, body, 4, image.length);
		return body;
	}

	@Test
	public void slidesAreTakenOnlyWhilePlayingFromSlideOneAndNumbersOutOfRangeAreIgnored() throws Exception {
		pc = new Host.StandIn();
		RemoteAssistantActivity remote = connect(pc).get();
		Gallery gallery = (Gallery) remote.findViewById(R.id.ppt_preview);
		// Before play is pressed, incoming slides are dropped.
		remote.onRecvPPTSlidePicture(slide(1, 30));
		assertEquals(0, gallery.getCount());

		remote.findViewById(R.id.ppt_btn_playPPT).performClick();
		// While playing, slide 2 before slide 1 is dropped and the loading dialog stays; slide 1
		// starts the list and hides the dialog.
		remote.onRecvPPTSlidePicture(slide(2, 40));
		assertEquals(0, gallery.getCount());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		remote.onRecvPPTSlidePicture(slide(1, 30));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		remote.onRecvPPTSlidePicture(slide(2, 40));
		assertEquals(2, gallery.getCount());
		waitForSlide(remote, 30);

		// 3 and 0 lie outside the two slides held and change nothing; 2 shows the 40-pixel slide.
		remote.onRecvPPTCurrentSlideNumber("3".getBytes());
		remote.onRecvPPTCurrentSlideNumber("0".getBytes());
		remote.onRecvPPTCurrentSlideNumber("2".getBytes());
		waitForSlide(remote, 40);
		// After 3, 200 ms of idling must still leave slide 2 shown.
		remote.onRecvPPTCurrentSlideNumber("3".getBytes());
		Host.idleFor(200);
		assertEquals(40, slideWidth(remote));
	}
}
