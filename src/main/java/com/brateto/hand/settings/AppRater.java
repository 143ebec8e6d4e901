/*
 * Counts app launches in a private preferences file. After at least three launches and three days
 * since the recorded first launch, it shows a rating dialog with three choices. Rate and no-thanks
 * set a flag that stops all later counting. Remind-later resets the first-launch date, so the
 * three-day wait starts over on the next launch. The buttons use the same editor as the launch
 * check and commit their own change.
 */
package com.brateto.hand.settings;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {
	public static void showRatePromptIfDue(final Context context) {
		try {
			SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);

			// Once the user rates or chooses "no thanks", no further launches are counted.
			if (prefs.getBoolean("dontshowagain", false)) {
				return;
			}

			SharedPreferences.Editor editor = prefs.edit();

			// Increment launch counter
			long launch_count = prefs.getLong("launch_count", 0) + 1;
			editor.putLong("launch_count", launch_count);

			// Get date of first launch
			Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
			// Zero means no date is recorded, either on the first run or after remind-later, so
			// the current time is stored as the new start.
			if (date_firstLaunch == 0) {
				date_firstLaunch = System.currentTimeMillis();
				editor.putLong("date_firstlaunch", date_firstLaunch);
			}

			// Wait at least 3 launches and 3 days before opening
			if (launch_count >= 3) {
				if (System.currentTimeMillis() >= date_firstLaunch + (3 * DateUtils.DAY_IN_MILLIS)) {
					showRateDialog(context, editor);
				}
			}

			// Commits the counter and any new date. This runs right after show(), which does not
			// wait for a choice, so the buttons commit later through the same editor.
			editor.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
		final Dialog dialog = new Dialog(context);
		dialog.setTitle("تقييم شدة هاند");

		// The layout is built in code, right-aligned and 300 dp wide, with dp values converted to
		// pixels.
		int padding8 = DisplayUtils.dpToPx(context, 8);
		int padding16 = DisplayUtils.dpToPx(context, 16);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.RIGHT);
		layout.setPadding(padding8, padding8, padding8, padding8);
		layout.setMinimumWidth(DisplayUtils.dpToPx(context, 300));

		TextView messageView = new TextView(context);
		messageView.setText("هل استمتعت بلعبة الهاند؟\n" + "الرجاء تقييم اللعبة, وشكرا لدعمكم!");
		messageView.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtils.dpToPx(context, 300), LinearLayout.LayoutParams.WRAP_CONTENT));
		messageView.setPadding(padding8, padding16, padding8, padding16);
		layout.addView(messageView);

		Button rateButton = new Button(context);
		rateButton.setText("تقييم اللعبة");
		rateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openStorePage(context);
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		layout.addView(rateButton);

		Button laterButton = new Button(context);
		laterButton.setText("ذكرني لاحقا");
		laterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Writing 0 makes the next launch treat the date as unset and restart the
					// three-day wait. The launch count is kept, so only the date condition delays
					// the next prompt.
					editor.putLong("date_firstlaunch", 0L);
					editor.commit();
					dialog.dismiss();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		layout.addView(laterButton);

		Button noThanksButton = new Button(context);
		noThanksButton.setText("لا شكرا");
		noThanksButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (editor != null) {
						editor.putBoolean("dontshowagain", true);
						editor.commit();
					}
					dialog.dismiss();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		layout.addView(noThanksButton);

		dialog.setContentView(layout);
		dialog.show();
	}

	public static void openStorePage(final Context context) {
		try {
			final String packageName = context.getPackageName();
			try {
				// Tries the store app's market: link first, and falls back to the web page when no
				// activity can handle that link.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
			}
			catch (ActivityNotFoundException anfe) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
