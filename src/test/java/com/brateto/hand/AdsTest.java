/*
 * Opens each mode tile from the home screen and checks that the home screen, each mode screen and
 * the score dialog all carry an AdView, and that the game's interstitial never loads. The
 * bluetooth and internet screens are popped off the back stack after their check. The ai screen is
 * left open, so the start button below leads into a game.
 */
package com.brateto.hand;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import static com.brateto.hand.BluetoothGameTest.run;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AdsTest {
    @Test
    public void everyScreenOpensWithAPlainAdSlotAndTheInterstitialNeverShows() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        for (int tile : new int[]{R.id.linearlauout_bluetooth, R.id.linearlauout_internet, R.id.linearlauout_ai}) {
            activity.findViewById(tile).performClick();
            run(500);
            View screen = activity.getSupportFragmentManager().getFragments().get(0).getView();
            assertTrue(screen.findViewById(R.id.adView) instanceof AdView);
            // The ai tile comes last in the array, so the activity stays on its screen for the
            // start click that follows.
            if (tile != R.id.linearlauout_ai) {
                activity.getSupportFragmentManager().popBackStack();
                run(500);
            }
        }
        activity.findViewById(R.id.button_start).performClick();
        run(500);
        GameFragment game = (GameFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertFalse(game.interstitialAd.isLoaded());

        // Once the dialog is shown, its ad slot must hold an AdView as its first child.
        ScoreFragment score = game.showScoreDialog();
        run(500);
        LinearLayout slot = score.getDialog().findViewById(R.id.linearlayout_ad);
        assertTrue(slot.getChildAt(0) instanceof AdView);
    }
}
