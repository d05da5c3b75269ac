package com.jalletia.assistant;

import android.app.Activity;
import android.app.Application;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ExitApplication extends Application {
	private static List<Activity> mActivityList = new LinkedList<Activity>();

	public static void addActivity(Activity activity) {
		// Screens that are closing or were torn down for a configuration change are dropped, so
		// the list keeps no destroyed activity.
		for (Iterator<Activity> it = mActivityList.iterator(); it.hasNext();) {
			Activity a = it.next();
			if (a.isFinishing() || a.isChangingConfigurations())
				it.remove();
		}
		if (!mActivityList.contains(activity)) {
			mActivityList.add(activity);
		}
	}

	/**
	 * Finishes the tracked activities and sends the close message on this thread. It then ends the
	 * process, so no code after System.exit runs.
	 */
	public static void exit() {
		for (Activity activity : mActivityList) {
			activity.finish();
		}
		
		Assistant ass = Assistant.getActiveAssistant();
		if(ass != null){
			ass.sendCloseConnMsg();
		}
		System.exit(0);
	}

}
