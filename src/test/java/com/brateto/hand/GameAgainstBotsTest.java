package com.brateto.hand;

import android.os.Looper;
import android.widget.SeekBar;

import com.brateto.hand.game.player.PlayerBase;
import com.brateto.hand.game.player.PlayerMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class GameAgainstBotsTest {
    static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    @Test
    public void playsARound() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((SeekBar) activity.findViewById(R.id.seekbar_settings_game_speed)).setProgress(0);
        activity.findViewById(R.id.linearlauout_ai).performClick();
        run(100);
        activity.findViewById(R.id.button_start).performClick();
        run(500);
        GameFragment game = (GameFragment) activity.getSupportFragmentManager().getFragments().get(0);
        System.out.println("started " + game.isGameStarted() + " w=" + game.containerWidth);
        long start = System.currentTimeMillis();
        PlayerMain me = game.gameController.getMainPlayer();
        while (game.gameController.getRoundResults().isEmpty() && System.currentTimeMillis() - start < 240000) {
            if (me.canDraw()) {
                me.didDrawCardFromDeck(game.gameController.getDeck().getCards().get(0));
                run(400);
                me.didMoveCard(me.mCardDeck, true, null);
            }
            run(200);
        }
        System.out.println("round over after " + (System.currentTimeMillis() - start) + " ms: " + game.gameController.getRoundResults().size());
        ScoreFragment score = (ScoreFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        System.out.println("score dialog " + score + " showing " + score.getDialog().isShowing());
        score.getDialog().findViewById(R.id.button_close).performClick();
        run(3000);
        System.out.println("dialog after " + activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        for (PlayerBase p : game.gameController.getPlayers())
            System.out.println(p + " cards " + p.getCards().size() + " turn " + p.isMyTurn());
        System.out.println("deck " + game.gameController.getDeck().getCards().size());
    }
}
