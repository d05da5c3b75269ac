package com.jalletia.assistant;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part in tests: the phone's Wi-Fi address, the main looper, fresh process state, and
 * the PC stand-in of stubs/ as a process of its own.
 */
public class Host {

	/** The phone's Wi-Fi address is this machine's loopback, as a real Wi-Fi would give one. */
	public static void wifi() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
		WifiManager manager = (WifiManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.WIFI_SERVICE);
		shadowOf(manager).setConnectionInfo(info);
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// fail() throws, which ends the loop once the ten seconds are past.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// The app's posts to the main thread run only when the looper is idled here.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// Gives the app's own threads time between rounds.
			sleep(20);
		}
	}

	/** Runs the main looper for the given time, so that the app's threads can answer. */
	public static void idleFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A new process of the app has no active connection yet. */
	public static void newProcess() throws Exception {
		// Static fields outlive a test in the same JVM, so they are reset by reflection.
		Field f = Assistant.class.getDeclaredField("mActiveAssistant");
		f.setAccessible(true);
		Assistant old = (Assistant) f.get(null);
		if (old != null) {
			try {
				old.sendCloseConnMsg();
			} catch (Exception ignored) {
			}
		}
		f.set(null, null);
		Field album = com.jalletia.assistant.photo.AlbumHelper.class.getDeclaredField("instance");
		album.setAccessible(true);
		album.set(null, null);
		Field list = ExitApplication.class.getDeclaredField("mActivityList");
		list.setAccessible(true);
		((List<?>) list.get(null)).clear();
	}

	/** Each test starts as a new process of the app, with its Wi-Fi up; its stand-ins end with it. */
	public abstract static class Test {
		@Before
		public void newApp() throws Exception {
			// Each test starts with no connection, no albums and no open activities.
			newProcess();
			wifi();
		}

		@After
		public void stopStandIns() throws Exception {
			newProcess();
			for (StandIn s : StandIn.running) {
				s.stop();
			}
			StandIn.running.clear();
		}
	}

	/** The PC stand-in of stubs/, started with the given settings; stop() ends it. */
	public static class StandIn {
		static final List<StandIn> running = new ArrayList<StandIn>();
		public final List<String> lines = new ArrayList<String>();
		private final Process process;
		private final Writer input;

		public StandIn(String... settings) throws Exception {
			List<String> command = new ArrayList<String>();
			command.add(System.getProperty("java.home") + "/bin/java");
			command.add("stubs/PcService.java");
			for (String s : settings) {
				command.add(s);
			}
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
			input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
			final BufferedReader out = new BufferedReader(
					new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			Thread reader = new Thread() {
				public void run() {
					try {
						for (String line; (line = out.readLine()) != null;) {
							// The reader thread adds to lines while await() reads them, so both
							// lock lines.
							synchronized (lines) {
								lines.add(line);
							}
						}
					} catch (Exception ignored) {
					}
				}
			};
			// A daemon thread, so it never keeps the test JVM alive.
			reader.setDaemon(true);
			reader.start();
			running.add(this);
			await("ready");
		}

		/** Waits (running the main looper) for a printed line that starts with the text. */
		public String await(final String start) {
			// An array, so that the inner class can hand back the line it found.
			final String[] found = new String[1];
			waitFor("stand-in line " + start + " in " + lines, new BooleanSupplier() {
				public boolean getAsBoolean() {
					synchronized (lines) {
						for (String line : lines) {
							if (line.startsWith(start)) {
								found[0] = line;
								// The matched line is removed, so the same line cannot satisfy a
								// later await(). The earliest match is taken first.
								lines.remove(line);
								return true;
							}
						}
					}
					return false;
				}
			});
			return found[0];
		}

		public void tell(String command) throws Exception {
			// Each command is one line. The flush sends it at once.
			input.write(command + "\n");
			input.flush();
		}

		public void stop() throws Exception {
			process.destroy();
			process.waitFor();
		}
	}

	/**
	 * The device's media store, the host's part: pictures that a test made, in albums, and the
	 * scan that the framework asks for when a file:// Uri goes to the camera.
	 */
	public static class MediaStoreHost extends ContentProvider {
		/**
		 * Each row is id, path, bucket id and bucket name. The album text serves as both bucket id
		 * and bucket name.
		 */
		private static final List<String[]> images = new ArrayList<String[]>();

		/** Registers the provider with no pictures; add() puts one into an album. */
		public static void install() {
			// Pictures from an earlier test are dropped.
			images.clear();
			Robolectric.buildContentProvider(MediaStoreHost.class).create(MediaStore.AUTHORITY);
		}

		public static Uri add(String path, String album) {
			// Ids start at 1, so the new id equals the list size after the add.
			images.add(new String[] { String.valueOf(images.size() + 1), path, album, album });
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images.size());
		}

		public static String path(Uri uri) {
			// Turns the 1-based id back into a list index.
			return images.get((int) ContentUris.parseId(uri) - 1)[1];
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Adds the file named by arg to the "Camera" album and hands back its Uri.
			out.putParcelable(Intent.EXTRA_STREAM, add(arg, "Camera"));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			List<String> columns = Arrays.asList(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			// Only the four columns listed above can be asked for. Selection and sort order are
			// ignored.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] image : images) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					row[i] = image[columns.indexOf(projection[i])];
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}
	}

	public static File tempDir(String name) {
		// The nanoTime suffix gives each call a folder of its own.
		File dir = new File("target/tmp/" + name + "-" + System.nanoTime());
		dir.mkdirs();
		return dir;
	}
}
