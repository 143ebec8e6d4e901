/*
 * Wraps the app's default shared preferences in int and string getters and setters, and adds
 * helpers that turn density-independent pixels into pixels and run the vibrator for a given time.
 * Each call looks the preferences up again, and writes use apply, so they are queued rather than
 * waited for.
 */
package com.brateto.hand.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;

/**
 * Stored settings on the app's shared preferences, and small display and device helpers.
 */
public class DisplayUtils {

	private static SharedPreferences preferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void setPreference(Context context, String key, int value) {
		preferences(context).edit().putInt(key, value).apply();
	}

	public static int getPreference(Context context, String key, int defaultValue) {
		return preferences(context).getInt(key, defaultValue);
	}

	public static void setPreference(Context context, String key, String value) {
		preferences(context).edit().putString(key, value).apply();
	}

	public static String getPreference(Context context, String key, String defaultValue) {
		return preferences(context).getString(key, defaultValue);
	}

	public static int dpToPx(Context context, int dp) {
		// The product is a float, rounded to the nearest int. For example, at density 3.0, 16 dp
		// gives 48 px, and at density 1.5, 15 dp gives 22.5, which rounds to 23.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static void vibrate(Context context, long milliseconds) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// A context with no vibrator service gets no vibration and no exception.
		if (vibrator != null) vibrator.vibrate(milliseconds);
	}
}
