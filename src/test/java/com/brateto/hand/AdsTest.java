package com.brateto.hand;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AdsTest {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void everyScreenOpensWithAPlainAdSlotAndTheInterstitialNeverShows() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        for (int tile : new int[]{R.id.linearlauout_bluetooth, R.id.linearlauout_internet, R.id.linearlauout_ai}) {
            activity.findViewById(tile).performClick();
            idle();
            View screen = activity.getSupportFragmentManager().getFragments().get(0).getView();
            assertTrue(screen.findViewById(R.id.adView) instanceof AdView);
            if (tile != R.id.linearlauout_ai) {
                activity.getSupportFragmentManager().popBackStack();
                idle();
            }
        }
        activity.findViewById(R.id.button_start).performClick();
        idle();
        GameFragment game = (GameFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertFalse(game.interstitialAd.isLoaded());

        ScoreFragment score = game.showScoreDialog();
        idle();
        LinearLayout slot = score.getDialog().findViewById(R.id.linearlayout_ad);
        assertTrue(slot.getChildAt(0) instanceof AdView);
    }
}
