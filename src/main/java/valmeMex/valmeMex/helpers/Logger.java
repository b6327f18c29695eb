/*
 * Thin wrapper over Android's Log that writes debug-level messages and exceptions under one fixed
 * tag.
 */
package valmeMex.valmeMex.helpers;

import android.util.Log;

public class Logger {
	private static final String TAG = "OfflineStorage";

	public static void logDebug(String message) {
		Log.d(TAG, message);
	}

	public static void logDebugException(String message, Exception ex) {
		Log.d(TAG, message, ex);
	}
}
