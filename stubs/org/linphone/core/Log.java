/*
 * Stand-in for liblinphone's log: writes its arguments, joined, to Android's log.
 */
package org.linphone.core;

public final class Log {
	private static final String TAG = "Linphone";

	public static void d(Object... objects) {
		android.util.Log.d(TAG, join(objects));
	}

	public static void e(Object... objects) {
		android.util.Log.e(TAG, join(objects));
	}

	private static String join(Object... objects) {
		StringBuilder sb = new StringBuilder();
		for (Object o : objects) {
			sb.append(o);
		}
		return sb.toString();
	}
}
