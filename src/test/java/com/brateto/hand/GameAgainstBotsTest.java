/*
 * Plays games against three bots under Robolectric. The tests cover a full round that is scored
 * before the next one is dealt, with sound checks, a joker swap when two players' melds each hold
 * a joker, and the game ending after the policy's last round. heartRun builds a three-card heart
 * sequence with a joker in the middle from the deck's own cards, and BluetoothGameTest uses it
 * too.
 */
package com.brateto.hand;

import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.brateto.hand.bluetooth.RoundController;
import com.brateto.hand.game.card.Card;
import com.brateto.hand.game.card.MeldBase;
import com.brateto.hand.game.card.MeldSequence;
import com.brateto.hand.game.player.PlayerBase;
import com.brateto.hand.game.player.PlayerMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static com.brateto.hand.BluetoothGameTest.run;
import static com.brateto.hand.game.RulesTest.card;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class GameAgainstBotsTest {

    @Test
    public void roundAgainstThreeBotsIsScoredAndTheNextOneDealt() throws Exception {
        // Clearing the sound player's static instance makes the next use create it again inside
        // this test, so the create listener sees its clips. Every clip reports an hour-long
        // duration.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.brateto.hand.bluetooth.feedback.AndroidSoundPlayer.class, "instance", null);
        List<ShadowMediaPlayer> clips = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> clips.add(shadow));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((SeekBar) activity.findViewById(R.id.seekbar_settings_game_speed)).setProgress(0);
        activity.findViewById(R.id.linearlauout_ai).performClick();
        run(100);
        activity.findViewById(R.id.button_start).performClick();
        run(5000);
        GameFragment game = (GameFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertEquals(4, game.gameController.getPlayers().size());
        for (PlayerBase player : game.gameController.getPlayers())
            assertEquals(14, player.getCards().size());
        // Four players with 14 cards each make 56 dealt cards, which leaves 106 - 56 = 50 in the
        // deck.
        assertEquals(106 - 56, game.gameController.getDeck().getCards().size());
        assertTrue(clips.stream().anyMatch(clip -> clip.getState() == ShadowMediaPlayer.State.STARTED));

        // the human draws from the deck and throws by dragging to the centre until someone goes out
        PlayerMain me = game.gameController.getMainPlayer();
        long deadline = System.currentTimeMillis() + 300000;
        // The loop is bounded to five minutes. On each pass the human draws the first deck card
        // and moves a card when allowed, and then the bots get 200 ms.
        while (game.gameController.getRoundResults().isEmpty() && System.currentTimeMillis() < deadline) {
            if (me.canDraw()) {
                me.didDrawCardFromDeck(game.gameController.getDeck().getCards().get(0));
                run(400);
                me.didMoveCard(me.mCardDeck, true, null);
            }
            run(200);
        }
        assertEquals(1, game.gameController.getRoundResults().size());
        assertTrue(game.gameController.getRoundResults().get(0).getWinner().getCards().isEmpty());
        ScoreFragment score = (ScoreFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        LinearLayout table = score.getDialog().findViewById(R.id.linearlayout_main);
        // names, divider, one round, divider, totals
        assertEquals(5, table.getChildCount());

        score.getDialog().findViewById(R.id.button_close).performClick();
        // Closing the dialog must deal the next round, so at least 56 cards end up in hands while
        // the results still count one round.
        run(6000);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        int cards = 0;
        for (PlayerBase player : game.gameController.getPlayers())
            cards += player.getCards().size();
        assertTrue(cards >= 56);
        assertEquals(1, game.gameController.getRoundResults().size());

        // the score table during play
        activity.findViewById(R.id.textview_min_score).performClick();
        run(100);
        ScoreFragment rounds = (ScoreFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(5, ((LinearLayout) rounds.getDialog().findViewById(R.id.linearlayout_main)).getChildCount());
        rounds.getDialog().findViewById(R.id.button_close).performClick();
        run(100);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));

        // a clip plays from the one player it keeps
        com.brateto.hand.bluetooth.feedback.SoundPlayer sounds = com.brateto.hand.bluetooth.feedback.AndroidSoundPlayer.getInstance(activity);
        sounds.playFail();
        // A second playFail must create no new MediaPlayer, so the sound player reuses the clip it
        // already has.
        int made = clips.size();
        sounds.playFail();
        assertEquals(made, clips.size());

        // nothing plays while muted
        activity.findViewById(R.id.switch_settings_mute).performClick();
        // The mute switch is clicked before this count, so playWin must not raise the number of
        // started clips.
        int started = (int) clips.stream().filter(clip -> clip.getState() == ShadowMediaPlayer.State.STARTED).count();
        sounds.playWin();
        assertEquals(started, clips.stream().filter(clip -> clip.getState() == ShadowMediaPlayer.State.STARTED).count());
        assertFalse(clips.isEmpty());
    }

    @Test
    public void aSwappedJokerComesFromOneMeldOnly() throws Exception {
        MainActivity activity = MainActivityTest.startGame();
        RoundController table = ((GameFragment) activity.getSupportFragmentManager().getFragments().get(0)).gameController;
        PlayerMain me = table.getMainPlayer();
        // the deal is over (it could hand the human a joker), and the human's turn holds the bots
        for (int i = 0; i < 100 && !me.isMyTurn(); i++) run(100);
        PlayerBase other = table.getPlayers().get(1);
        // each has an installed heart run 5, joker, 7, and the human holds just a heart 6
        MeldBase mine = heartRun(table, Card.COVER_RED, Card.SUIT_JOKER_RED);
        MeldBase theirs = heartRun(table, Card.COVER_BLACK, Card.SUIT_JOKER_BLACK);
        me.getMelds().add(mine);
        other.getMelds().add(theirs);
        me.installed = other.installed = true;
        Card six = table.getDeck().getRealCard(card(Card.SUIT_HEART, 6, Card.COVER_RED));
        me.getCards().clear();
        me.getCards().add(six);
        // A heart 6 can take the joker's place in either run. After drawJoker exactly one joker
        // must be in the hand, and exactly one of the two melds must have lost its joker.
        table.drawJoker(me, six);
        run(1000);
        assertEquals(1, me.getCards().stream().filter(Card::isJoker).count());
        assertTrue(mine.hasJoker() != theirs.hasJoker());
    }

    /**
     * The cover and joker arguments let callers build runs from different deck cards, for example
     * COVER_RED with SUIT_JOKER_RED for one run and COVER_BLACK with SUIT_JOKER_BLACK for the
     * other.
     */
    static MeldBase heartRun(RoundController table, int cover, int joker) {
        MeldBase run = new MeldSequence(table.getDeck().getRealCard(card(Card.SUIT_HEART, 5, cover)));
        run.addCard(table.getDeck().getRealCard(card(joker, Card.VALUE_JOKER, cover)));
        run.addCard(table.getDeck().getRealCard(card(Card.SUIT_HEART, 7, cover)));
        return run;
    }

    @Test
    public void afterThePolicysLastRoundTheGameEndsOnThePlayersScreen() throws Exception {
        MainActivity activity = MainActivityTest.startGame();
        GameFragment game = (GameFragment) activity.getSupportFragmentManager().getFragments().get(0);
        com.brateto.hand.game.policy.PolicyBase policy = PlayerSelectionFragment.policy;
        // eight rounds behind, and the human goes out of the ninth
        while (game.gameController.getRoundResults().size() < policy.maxNumberOfRounds() - 1)
            game.gameController.getRoundResults().add(new com.brateto.hand.bluetooth.scoring.ScoreBoard(game.gameController.getPlayers(), false, policy));
        PlayerMain me = game.gameController.getMainPlayer();
        // With an empty hand, ending the turn makes the human go out, which adds the final result.
        me.getCards().clear();
        game.gameController.endTurn(me);
        run(100);
        assertEquals(policy.maxNumberOfRounds(), game.gameController.getRoundResults().size());
        ((ScoreFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.button_close).performClick();
        run(500);
        // Closing the last score dialog must return to player selection.
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof PlayerSelectionFragment);
    }
}
