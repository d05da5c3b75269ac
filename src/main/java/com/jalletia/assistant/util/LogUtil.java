/*
 * Logs an exception's message as an error under the caller's tag, or "null exception" when the
 * exception or its message is missing.
 */
package com.jalletia.assistant.util;

import android.util.Log;

public class LogUtil {

	public static void LogException(String sCaller, Exception eX) {
		if (eX != null && eX.getMessage() != null) {
			Log.e(sCaller, eX.getMessage());
		} else {
			Log.e(sCaller, "null exception");
		}
	}
}
