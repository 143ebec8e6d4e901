package com.brateto.hand;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
}
