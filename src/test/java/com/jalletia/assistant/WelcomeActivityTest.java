/*
 * Checks that the package's launch intent names WelcomeActivity, that this activity starts
 * ServiceListActivity only after the main looper has run past one second, and that the service
 * list view starts with no rows. Host.newProcess and Host.wifi are called before the launch.
 */
package com.jalletia.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Test
	public void launcherOpensServiceListAfterOneSecond() throws Exception {
		Host.newProcess();
		Host.wifi();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.jalletia.assistant");
		assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();

		// 900 ms and then another 200 ms bracket the one-second delay: nothing has started at 900
		// ms, and the next activity is there at 1100 ms.
		ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(welcome).getNextStartedActivity());
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(ServiceListActivity.class.getName(), next.getComponent().getClassName());

		ServiceListActivity list = Robolectric.buildActivity(ServiceListActivity.class, next).setup().get();
		ListView view = (ListView) list.findViewById(R.id.listview_service);
		assertEquals(0, view.getCount());
	}
}
