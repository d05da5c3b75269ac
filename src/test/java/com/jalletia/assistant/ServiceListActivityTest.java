/*
 * Robolectric tests of the PC list screen, run against local Host.StandIn processes. cache seeds
 * the saved list before the activity starts, and row, rows and waitForRows read the ListView
 * adapter's maps back. The tests cover four flows: a refresh that merges cached and answering PCs,
 * adding an IP by hand, the password dialog loop, and a back key that exits the app. Because work
 * finishes off the test thread, each test polls with Host.waitFor instead of asserting at once.
 * The Host.Test base class is shared with the other test classes.
 */
package com.jalletia.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.jalletia.assistant.util.SharedPreUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServiceListActivityTest extends Host.Test {
	static void cache(String... ipAndName) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < ipAndName.length; i += 2) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("ItemIP", ipAndName[i]);
			row.put("ItemHostName", ipAndName[i + 1]);
			row.put("ItemHostShow", ipAndName[i + 1]);
			row.put("ItemIPShow", "(" + ipAndName[i] + ")");
			row.put("ItemStatus", "未连接");
			list.add(row);
		}
		SharedPreUtil.saveServiceListToCache(RuntimeEnvironment.getApplication(), "ServiceList", list);
	}

	/**
	 * Rows are the adapter's own maps, so the tests read the keys the activity writes, such as
	 * ItemIP and ItemScreenImage, not the text on screen.
	 */
	static Map<?, ?> row(ServiceListActivity activity, int position) {
		ListView view = (ListView) activity.findViewById(R.id.listview_service);
		return (Map<?, ?>) view.getAdapter().getItem(position);
	}

	static int rows(ServiceListActivity activity) {
		return ((ListView) activity.findViewById(R.id.listview_service)).getCount();
	}

	/** Waits until the rows, in any order, read as given: IP, reachable (screen icon), status. */
	static void waitForRows(final ServiceListActivity activity, final Object... expected) {
		final List<String> want = new ArrayList<String>();
		for (int i = 0; i < expected.length; i += 3) {
			int icon = (Boolean) expected[i + 1] ? R.drawable.ico_host_link_current : R.drawable.ico_host_link;
			want.add(expected[i] + " " + icon + " " + expected[i + 2]);
		}
		want.sort(null);
		// Polled until it matches, because the rows are updated after the activity has finished
		// starting.
		Host.waitFor("rows " + want, () -> {
			List<String> have = new ArrayList<String>();
			for (int i = 0; i < rows(activity); i++) {
				Map<?, ?> row = row(activity, i);
				have.add(row.get("ItemIP") + " " + row.get("ItemScreenImage") + " " + row.get("ItemStatus"));
			}
			have.sort(null);
			return have.equals(want);
		});
	}

	/**
	 * Two PCs answer and one cached IP does not. The cached row stays, marked unreachable, and the
	 * answering PCs appear beside it.
	 */
	@Test
	public void refreshMarksEachCachedPcAndListsEveryPcThatAnswers() throws Exception {
		new Host.StandIn("--name", "ONE", "--address", "127.0.0.1");
		new Host.StandIn("--name", "TWO", "--address", "127.0.0.2");
		cache("127.0.0.9", "GONE");
		ActivityController<ServiceListActivity> controller = Robolectric.buildActivity(ServiceListActivity.class).setup();
		ServiceListActivity list = controller.get();
		waitForRows(list, "127.0.0.9", false, "未连接", "127.0.0.1", true, "未连接", "127.0.0.2", true, "未连接");
		// The loading dialog must close before the names are read. Otherwise the rows could still
		// be updating.
		Host.waitFor("loading dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
		for (int i = 0; i < rows(list); i++) {
			if (row(list, i).get("ItemIP").equals("127.0.0.2")) {
				assertEquals("TWO", row(list, i).get("ItemHostShow"));
			}
		}

		// The dialog is already showing right after the click. The same three rows afterwards show
		// that a refresh adds no duplicates of the PCs it finds again.
		list.findViewById(R.id.btn_refresh).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Host.waitFor("loading dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
		waitForRows(list, "127.0.0.9", false, "未连接", "127.0.0.1", true, "未连接", "127.0.0.2", true, "未连接");

		// The new instance only runs create(), so the three rows it shows must come from what the
		// first instance left behind.
		controller.pause().stop().destroy();
		ServiceListActivity again = Robolectric.buildActivity(ServiceListActivity.class).create().get();
		waitForRows(again, "127.0.0.9", false, "未连接", "127.0.0.1", true, "未连接", "127.0.0.2", true, "未连接");
	}

	private static AlertDialog openAddDialog(ServiceListActivity list) {
		list.findViewById(R.id.btn_add_service).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void addByHandKeepsDigitsAndDotsSavesTheIpAndConnects() throws Exception {
		new Host.StandIn();
		ServiceListActivity list = Robolectric.buildActivity(ServiceListActivity.class).setup().get();
		AlertDialog dialog = openAddDialog(list);
		EditText field = (EditText) shadowOf(dialog).getView();
		field.setText("x.y");
		assertEquals(".", field.getText().toString());
		field.setText("127.0.0.a1");
		assertEquals("127.0.0.1", field.getText().toString());
		// Confirming saves the IP as the recent one and starts RemoteAssistantActivity with the IP
		// in the "ip" extra.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor("recent IP", () -> "127.0.0.1".equals(SharedPreUtil.getRecentIp(list, "RecentIp")));

		Host.waitFor("remote screen", () -> shadowOf(list).peekNextStartedActivity() != null);
		Intent remote = shadowOf(list).getNextStartedActivity();
		assertEquals(RemoteAssistantActivity.class.getName(), remote.getComponent().getClassName());
		assertEquals("127.0.0.1", remote.getStringExtra("ip"));

		// The next add dialog is prefilled with the IP saved above.
		EditText next = (EditText) shadowOf(openAddDialog(list)).getView();
		assertEquals("127.0.0.1", next.getText().toString());
	}

	private static AlertDialog waitForDialog(final String title) {
		// Matches on the title as well, so an earlier dialog that is still the latest one is not
		// taken by mistake.
		Host.waitFor("dialog " + title, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && title.equals(shadowOf(d).getTitle().toString());
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void answer(AlertDialog dialog, String password) {
		((EditText) shadowOf(dialog).getView()).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void connectAsksForThePasswordUntilRightThenStoresIt() throws Exception {
		// This PC answers only to "secret". The cache lists it second, after the unreachable
		// 127.0.0.9.
		Host.StandIn pc = new Host.StandIn("--password", "secret", "--name", "OFFICE");
		cache("127.0.0.9", "GONE", "127.0.0.1", "OFFICE");
		ServiceListActivity list = Robolectric.buildActivity(ServiceListActivity.class).setup().get();
		ListView view = (ListView) list.findViewById(R.id.listview_service);
		waitForRows(list, "127.0.0.9", false, "未连接", "127.0.0.1", true, "未连接");
		final List<String> changes = new ArrayList<String>();
		// For each data change, records row 0's IP and status, or marks the change if it arrived
		// off the main thread.
		view.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes.add(Looper.myLooper() == Looper.getMainLooper()
						? row(list, 0).get("ItemIP") + " " + row(list, 0).get("ItemStatus") : "off the main thread");
			}
		});

		view.performItemClick(null, 1, 1);
		answer(waitForDialog("请输入连接密码"), "wrong");
		pc.await("wrong password");
		answer(waitForDialog("连接密码不对，请输入连接密码"), "secret");
		pc.await("connected");
		Host.waitFor("remote screen", () -> shadowOf(list).peekNextStartedActivity() != null);
		assertEquals("127.0.0.1", shadowOf(list).getNextStartedActivity().getStringExtra("ip"));
		assertEquals("secret", new StorageHelper(list).getPassword("127.0.0.1"));
		// The change must put the connected PC at row 0 with 已连接, and must have been sent on the
		// main thread.
		Host.waitFor("list told of the connect", () -> changes.contains("127.0.0.1 已连接"));
		assertFalse(changes.contains("off the main thread"));
		waitForRows(list, "127.0.0.1", true, "已连接", "127.0.0.9", false, "未连接");
		pc.await("phone model");

		// With the password now stored, a second connect must open the remote screen without
		// showing any dialog.
		ShadowAlertDialog.reset();
		view.performItemClick(null, 0, 0);
		pc.await("connected");
		Host.waitFor("remote screen again", () -> shadowOf(list).peekNextStartedActivity() != null);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		view.performItemClick(null, 1, 1);
		AlertDialog error = waitForDialog("连接失败");
		assertNotNull(error);
	}

	@Test
	public void backClosesEveryScreenAndTellsThePc() throws Exception {
		Host.StandIn pc = new Host.StandIn();
		cache("127.0.0.1", "PC");
		ServiceListActivity list = Robolectric.buildActivity(ServiceListActivity.class).setup().get();
		((ListView) list.findViewById(R.id.listview_service)).performItemClick(null, 0, 0);
		Host.waitFor("remote screen", () -> shadowOf(list).peekNextStartedActivity() != null);
		RemoteAssistantActivity remote = Robolectric.buildActivity(RemoteAssistantActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		pc.await("connected");

		SecurityManager before = System.getSecurityManager();
		// checkPermission allows everything, so the test can put the old manager back. checkExit
		// turns System.exit into an exception that carries the status.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The back key is expected to end in System.exit(0). Returning normally fails the
			// test.
			list.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			fail("the app did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restored in finally so that later tests run with the normal exit behavior.
			System.setSecurityManager(before);
		}
		// Both screens are finishing, and the PC receives a close message before the process would
		// exit.
		assertTrue(list.isFinishing());
		assertTrue(remote.isFinishing());
		pc.await("close message");
		assertFalse(remote.isChangingConfigurations());
	}
}
