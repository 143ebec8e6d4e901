/*
 * Checks the seat pickers on the player-selection screen: the default players, choosing from the
 * list dialog, the rule radio buttons, and keeping choices for the next activity. One
 * PlayerFactory list indexes everything here: the seats' defaults, the dialog's rows and the
 * values stored in preferences. openSeat opens a seat's dialog and returns its rows.
 */
package com.brateto.hand;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.brateto.hand.game.player.PlayerBase;
import com.brateto.hand.game.player.PlayerBot;
import com.brateto.hand.game.player.PlayerFactory;
import com.brateto.hand.game.player.PlayerNone;
import com.brateto.hand.game.policy.PolicyJordan;
import com.brateto.hand.game.policy.PolicySuadi;
import com.brateto.hand.settings.DisplayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static com.brateto.hand.BluetoothGameTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PlayerSelectionTest {
    /**
     * Reads the seat layout's second child as a TextView, so it depends on the name staying at
     * index 1.
     */
    private static String seatName(MainActivity activity, int seat) {
        return ((TextView) ((LinearLayout) activity.findViewById(seat)).getChildAt(1)).getText().toString();
    }

    private static LinearLayout openSeat(MainActivity activity, int seat) throws InterruptedException {
        activity.findViewById(seat).performClick();
        run(100);
        // The dialog is found under the tag "dialog", and its rows sit in linearlayout_content,
        // one row per list entry.
        PlayerSelectFragment list = (PlayerSelectFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return list.getDialog().findViewById(R.id.linearlayout_content);
    }

    @Test
    public void seatsShowTheChosenPlayersAndRulesAndKeepThem() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.linearlauout_ai).performClick();
        run(100);
        List<PlayerBase> players = PlayerFactory.getPlayers();
        // 24 players and a PlayerNone last, which stands for an empty seat. The defaults are entry
        // 0 on top, 11 on the left and 19 on the right.
        assertEquals(25, players.size());
        assertTrue(players.get(24) instanceof PlayerNone);
        assertEquals(players.get(0).getName(), seatName(activity, R.id.linearlayout_player_top));
        assertEquals(players.get(11).getName(), seatName(activity, R.id.linearlayout_player_left));
        assertEquals(players.get(19).getName(), seatName(activity, R.id.linearlayout_player_right));
        assertTrue(((RadioButton) activity.findViewById(R.id.radiobutton_normal)).isChecked());

        LinearLayout rows = openSeat(activity, R.id.linearlayout_player_left);
        assertEquals(25, rows.getChildCount());
        assertEquals(((PlayerBot) players.get(5)).getLevel(),
                (int) ((RatingBar) rows.getChildAt(5).findViewById(R.id.ratingbar)).getRating());
        // The empty entry's rating bar is INVISIBLE, so the row keeps its space.
        assertEquals(View.INVISIBLE, rows.getChildAt(24).findViewById(R.id.ratingbar).getVisibility());
        rows.getChildAt(5).performClick();
        run(100);
        assertEquals(players.get(5).getName(), seatName(activity, R.id.linearlayout_player_left));
        // The row index is what gets stored: row 5 puts 5 under mLeftPlayer.
        assertEquals(5, DisplayUtils.getPreference(activity, "mLeftPlayer", -1));

        // Picking the empty entry for the top seat leaves player 0 there, and mTopPlayer reads 0.
        // The right seat, below, accepts the empty entry.
        openSeat(activity, R.id.linearlayout_player_top).getChildAt(24).performClick(); // no player
        run(100);
        assertEquals(players.get(0).getName(), seatName(activity, R.id.linearlayout_player_top));
        assertEquals(0, DisplayUtils.getPreference(activity, "mTopPlayer", 0));
        openSeat(activity, R.id.linearlayout_player_right).getChildAt(24).performClick();
        run(100);
        assertEquals(players.get(24).getName(), seatName(activity, R.id.linearlayout_player_right));

        activity.findViewById(R.id.radiobutton_saudi).performClick();
        activity.findViewById(R.id.button_start).performClick();
        run(100);
        // The start button sets the static policy from the checked radio button.
        assertTrue(PlayerSelectionFragment.policy instanceof PolicySuadi);
        // the empty seat is left out of the game
        assertEquals(3, ((GameFragment) activity.getSupportFragmentManager().getFragments().get(0)).gameController.getPlayers().size());

        // A new activity restores the rule and both changed seats from preferences.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        next.findViewById(R.id.linearlauout_ai).performClick();
        run(100);
        assertTrue(((RadioButton) next.findViewById(R.id.radiobutton_saudi)).isChecked());
        assertEquals(players.get(5).getName(), seatName(next, R.id.linearlayout_player_left));
        assertEquals(players.get(24).getName(), seatName(next, R.id.linearlayout_player_right));
        next.findViewById(R.id.radiobutton_normal).performClick();
        next.findViewById(R.id.button_start).performClick();
        // No run follows the click, so policy must be set within the click itself.
        assertTrue(PlayerSelectionFragment.policy instanceof PolicyJordan);
    }
}
