/*
 * Checks the activity's first screen, which must be the home fragment with three visible mode
 * tiles and a shown ad view. It also checks that recreating the activity after choosing the ai
 * tile restores player selection. The main looper is idled after the click and again after
 * recreate, so that pending fragment transactions finish before the assertions.
 */
package com.brateto.hand;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Test
    public void startsToTheHomeScreenWithThreeModeTiles() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof HomeFragment);
        for (int tile : new int[]{R.id.linearlauout_ai, R.id.linearlauout_bluetooth, R.id.linearlauout_internet})
            assertEquals(View.VISIBLE, activity.findViewById(tile).getVisibility());
        assertTrue(activity.findViewById(R.id.adView).isShown());
    }

    @Test
    public void aRecreatedActivityKeepsTheScreenItShowed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.linearlauout_ai).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one fragment means recreation restored the screen without putting a fresh home
        // screen alongside it.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof PlayerSelectionFragment);
    }
}
