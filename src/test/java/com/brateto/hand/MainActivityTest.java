/*
 * Exercises MainActivity end to end: settings saved and restored, the share and rate buttons,
 * backing out of a game, and the rate prompt kept in the "apprater" preferences. Restoring is
 * checked by building a second activity in the same test, which reads what the first one stored.
 * startGame is static and package-visible so other tests in the package can reach a started game
 * the same way.
 */
package com.brateto.hand;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brateto.hand.settings.DisplayUtils;
import com.brateto.hand.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static com.brateto.hand.BluetoothGameTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Goes home, then the AI tile, then start, with 500 ms after each click for the fragment
     * change. It fails at once if the game fragment does not report a started game.
     */
    static MainActivity startGame() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.linearlauout_ai).performClick();
        run(500);
        activity.findViewById(R.id.button_start).performClick();
        run(500);
        assertTrue(((GameFragment) activity.getSupportFragmentManager().getFragments().get(0)).isGameStarted());
        return activity;
    }

    @Test
    public void settingsDrawerStoresEachChangeAndRestoresItOnTheNextStart() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Switch drag = activity.findViewById(R.id.switch_settings_move_to_throw);
        Switch mute = activity.findViewById(R.id.switch_settings_mute);
        Switch helper = activity.findViewById(R.id.switch_settings_helper);
        SeekBar speed = activity.findViewById(R.id.seekbar_settings_game_speed);
        // nothing stored: the defaults of loadSettings
        assertTrue(drag.isChecked() && helper.isChecked() && !mute.isChecked());
        assertEquals(3, speed.getProgress());

        // Opens the AI player-selection screen first, where the settings button is pressed.
        activity.findViewById(R.id.linearlauout_ai).performClick();
        run(500);
        activity.findViewById(R.id.button_settings).performClick();
        View screen = activity.getWindow().getDecorView();
        // Steps the main looper 40 times by 16 ms (640 ms in all) and draws the decor view into a
        // small bitmap after each step. This lets frame-driven work of the drawer's opening
        // proceed before isDrawerOpen is asserted.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888)));
        }
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.RIGHT));

        // There is no save step: each control writes to preferences at once, checked here with -1
        // as the default for a missing key. Switches store 0 or 1.
        drag.performClick();
        mute.performClick();
        helper.performClick();
        speed.setProgress(5);
        assertEquals(0, DisplayUtils.getPreference(app, "mThrowByDraggingSW", -1));
        assertEquals(1, DisplayUtils.getPreference(app, "mMuteSettingsSW", -1));
        assertEquals(0, DisplayUtils.getPreference(app, "mSmartHelperSW", -1));
        assertEquals(5, DisplayUtils.getPreference(app, "mGameSeedSB", -1));
        assertFalse(Settings.getInstance().isThrowByDragging());
        assertEquals(1, Settings.getInstance().getMute());
        assertFalse(Settings.getInstance().isSmartHelperEnabled());
        // Speed position 5 must come out of Settings as a 750 ms delay.
        assertEquals(750, Settings.getInstance().getDelayMs());

        // A fresh activity on the same preferences must show every changed value.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(((Switch) next.findViewById(R.id.switch_settings_move_to_throw)).isChecked());
        assertTrue(((Switch) next.findViewById(R.id.switch_settings_mute)).isChecked());
        assertFalse(((Switch) next.findViewById(R.id.switch_settings_helper)).isChecked());
        assertEquals(5, ((SeekBar) next.findViewById(R.id.seekbar_settings_game_speed)).getProgress());
    }

    @Test
    public void shareSendsTheStoreLink() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.imagebutton_share).performClick();
        // getNextStartedActivity returns the newest launched intent not yet read, so each call
        // sees only the latest click.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.brateto.hand"));
    }

    @Test
    public void rateOpensTheStoreAppOrElseTheWebPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.imagebutton_rating).performClick();
        // Intents are not checked against installed activities by default, so the market link
        // simply launches.
        assertEquals(Uri.parse("market://details?id=com.brateto.hand"), shadowOf(app).getNextStartedActivity().getData());

        // no store app: only the browser handles the web page
        shadowOf(app).checkActivities(true);
        // Once checkActivities(true) is in force, an intent that no activity resolves cannot
        // start. The market link then fails, and the button must fall back to this web URL,
        // registered below with a fake browser.
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.brateto.hand");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("browser", "Browser"));
        activity.findViewById(R.id.imagebutton_rating).performClick();
        assertEquals(web, shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void leavingAStartedGameAsksFirst() throws Exception {
        MainActivity activity = startGame();
        // On a started game, back asks first: the negative button keeps the game, and the positive
        // one returns to player selection.
        activity.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run(500);
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof GameFragment);

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(500);
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof PlayerSelectionFragment);
        // Leaving a game through the dialog counts one launch in the "apprater" preferences.
        assertEquals(1, app.getSharedPreferences("apprater", 0).getLong("launch_count", 0));

        activity.onBackPressed();
        run(500);
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof HomeFragment);
        // Back on the home screen finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * The prompt's content holds one ViewGroup whose children are addressed by position: 1 is
     * rate, 2 is later and 3 is no thanks, as the calls below mark.
     */
    private static View promptButton(Dialog prompt, int index) {
        return ((ViewGroup) ((ViewGroup) prompt.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    @Test
    public void ratePromptComesFromTheThirdLaunchThreeDaysAfterTheFirst() throws Exception {
        // Two launches stored and a first launch two days ago: leaving the game makes the third
        // launch while the three-day condition is still unmet.
        SharedPreferences prefs = app.getSharedPreferences("apprater", 0);
        prefs.edit().putLong("launch_count", 2)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS).commit();
        MainActivity activity = startGame();
        activity.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((AlertDialog) ask).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(500);
        // third launch, but only two days since the first: no prompt
        assertSame(ask, ShadowDialog.getLatestDialog());
        assertEquals(3, prefs.getLong("launch_count", 0));

        // Moving the first launch four days back meets both conditions, so a direct check now
        // opens a new dialog.
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4 * DateUtils.DAY_IN_MILLIS).commit();
        com.brateto.hand.settings.AppRater.showRatePromptIfDue(activity);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotSame(ask, prompt);
        promptButton(prompt, 2).performClick(); // later
        // Later stores 0 as the first-launch date; the next check shows nothing, while a date of 1
        // brings the prompt back.
        assertEquals(0, prefs.getLong("date_firstlaunch", -1));

        com.brateto.hand.settings.AppRater.showRatePromptIfDue(activity);
        assertSame(prompt, ShadowDialog.getLatestDialog()); // the wait starts again
        prefs.edit().putLong("date_firstlaunch", 1).commit();
        com.brateto.hand.settings.AppRater.showRatePromptIfDue(activity);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(prompt, again);
        promptButton(again, 1).performClick(); // rate
        // Rate sets dontshowagain; it is cleared again so the no-thanks button can be tested the
        // same way.
        assertTrue(prefs.getBoolean("dontshowagain", false));

        prefs.edit().putBoolean("dontshowagain", false).commit();
        com.brateto.hand.settings.AppRater.showRatePromptIfDue(activity);
        again = ShadowDialog.getLatestDialog();
        promptButton(again, 3).performClick(); // no thanks
        assertTrue(prefs.getBoolean("dontshowagain", false));
        long count = prefs.getLong("launch_count", 0);
        com.brateto.hand.settings.AppRater.showRatePromptIfDue(activity);
        // Once dismissed for good, the check leaves launch_count as it was.
        assertEquals(count, prefs.getLong("launch_count", 0));
    }
}
