/*
 * Reads the screen width, height and density from the default display of the context's
 * WindowManager.
 */
package com.jalletia.assistant.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Common util used for all the application
 * 
 */
@SuppressWarnings("deprecation")
public class Utils {

	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Uses the deprecated Display getters, which the class-level SuppressWarnings covers.
		return display.getWidth();
	}

	public static int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getHeight();
	}

	public static float getScreenDensity(Context context) {
		try {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
			return dm.density;
		} catch (Exception e) {
			// Any failure while reading the metrics falls back to a density of 1.
			return 1.0f;
		}
	}
}
