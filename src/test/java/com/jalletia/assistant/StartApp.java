/*
 * Starts the app as the manifest's launch intent would, then prints the PC list as a user would
 * see it. The test idles past the welcome delay and follows the intent that the welcome screen
 * started. It builds the list screen from that intent and gives the network time to answer. It
 * then inflates every row to print its name, IP, status and reachability.
 */
package com.jalletia.assistant;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start command (README): launches the manifest's launcher under Robolectric, the app's host
 * here, waits past the welcome second and prints what the service list screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.wifi();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.jalletia.assistant");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		// Idles the main looper 1.1 seconds so that the welcome screen's delayed start has run
		// before its started intent is read.
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertNotNull("the welcome screen started no screen", next);
		ServiceListActivity list = Robolectric.buildActivity(ServiceListActivity.class, next).setup().get();
		// Gives the list time to fill from the network before the rows are read.
		Host.idleFor(3000);
		ListView view = (ListView) list.findViewById(R.id.listview_service);
		StringBuilder screen = new StringBuilder("\n=== " + list.getClass().getSimpleName()
				+ ": " + view.getCount() + " PC(s) listed ===\n");
		// Each row is inflated through getView, so the printout shows the bound text and the
		// drawable that was actually set.
		for (int i = 0; i < view.getCount(); i++) {
			View row = view.getAdapter().getView(i, null, view);
			ImageView icon = (ImageView) row.findViewById(R.id.ItemScreenImage);
			screen.append(text(row, R.id.ItemHostShow)).append(' ').append(text(row, R.id.ItemIPShow))
					.append("  ").append(text(row, R.id.ItemStatus)).append("  ")
					.append(shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ico_host_link_current
							? "reachable" : "not reachable")
					.append('\n');
		}
		System.out.println(screen);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
