/*
 * Tests the game rules without UI: melds and jokers, install minimums under the Jordan and Saudi
 * policies, round scoring, and bot moves at every level. card sets Card fields directly, and table
 * builds a RoundController whose renderer is a proxy that does nothing. table passes the same
 * PlayerBot for all three bot seats; the main player is index 0 of getPlayers and bots follow.
 */
package com.brateto.hand.game;

import com.brateto.hand.ai.AiFinishListener;
import com.brateto.hand.ai.AiGreedyTask;
import com.brateto.hand.ai.AiPeriodicTask;
import com.brateto.hand.ai.AiSearchTask;
import com.brateto.hand.bluetooth.GameRenderer;
import com.brateto.hand.bluetooth.PlayerActions;
import com.brateto.hand.bluetooth.RoundController;
import com.brateto.hand.bluetooth.scoring.ScoreBoard;
import com.brateto.hand.game.card.Card;
import com.brateto.hand.game.card.MeldBase;
import com.brateto.hand.game.card.MeldSequence;
import com.brateto.hand.game.card.MeldValue;
import com.brateto.hand.game.player.PlayerBase;
import com.brateto.hand.game.player.PlayerBot;
import com.brateto.hand.game.player.PlayerMain;
import com.brateto.hand.game.policy.PolicyBase;
import com.brateto.hand.game.policy.PolicyJordan;
import com.brateto.hand.game.policy.PolicySuadi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Short suit names so card lists stay readable.
     */
    static final int H = Card.SUIT_HEART, S = Card.SUIT_SPADE, D = Card.SUIT_DIAMOND, C = Card.SUIT_CLUB;

    static Card card(int suit, int value) {
        return card(suit, value, Card.COVER_RED);
    }

    /**
     * Sets the fields without any check, so any suit, value or cover can be built; the
     * two-argument form uses COVER_RED.
     */
    public static Card card(int suit, int value, int cover) {
        Card card = new Card();
        card.mSuit = suit;
        card.mValue = value;
        card.mCoverType = cover;
        return card;
    }

    static Card joker() {
        return card(Card.SUIT_JOKER_RED, Card.VALUE_JOKER);
    }

    /**
     * Each add is asserted, so a rejected card fails at that card with its name in the message.
     */
    static MeldBase meld(MeldBase meld, Card... more) {
        for (Card c : more) assertTrue("adds " + c, meld.addCard(c));
        return meld;
    }

    /** A table with the human and three bots, drawn nowhere. */
    static RoundController table(PolicyBase policy) {
        // Every renderer call returns null, so the controller runs with nothing drawn.
        GameRenderer nowhere = (GameRenderer) Proxy.newProxyInstance(GameRenderer.class.getClassLoader(),
                new Class<?>[]{GameRenderer.class}, (proxy, method, args) -> null);
        PlayerBase bot = new PlayerBot("Bot", "avatars/player_m_1.png", 3);
        return new RoundController(nowhere, bot, bot, bot, policy);
    }

    @Test
    public void meldsTakeRunsOfOneSuitAndSetsOfOneValue() {
        MeldBase run = meld(new MeldSequence(card(H, 5)), card(H, 6), card(H, 7));
        assertTrue(run.isReadyToInstall());
        // 5 + 6 + 7 = 18.
        assertEquals(18, run.getValue());
        assertFalse(run.canAdd(card(S, 8)));
        assertTrue(run.canAdd(card(H, 8)));

        MeldBase lowAce = meld(new MeldSequence(card(S, Card.VALUE_ACE)), card(S, 2), card(S, 3));
        // In A-2-3 the ace counts 1: 1 + 2 + 3 = 6.
        assertEquals(6, lowAce.getValue());

        MeldBase set = meld(new MeldValue(card(H, 9)), card(S, 9), card(D, 9));
        assertTrue(set.isReadyToInstall());
        assertFalse(set.canAdd(card(C, 10)));
        assertTrue(set.canAdd(card(C, 9)));

        MeldBase twoCards = meld(new MeldSequence(card(C, 2)), card(C, 3));
        // Two cards are not enough to install, while the three-card run and set above are.
        assertFalse(twoCards.isReadyToInstall());

        // the second ace of a suit has no slot beside the first
        assertFalse(new MeldSequence(card(D, Card.VALUE_ACE)).canAdd(card(D, Card.VALUE_ACE)));
    }

    @Test
    public void aCopiedRunKeepsItsJokerWhereItStood() {
        MeldBase jokerBelow = meld(new MeldSequence(card(H, 5)), card(H, 6));
        assertTrue(jokerBelow.addCard(joker(), MeldBase.PUT_TO_POSITION_BOTTOM));
        // The copy must keep both the order of cards, joker included, and the value the joker
        // counts for.
        MeldBase copy = jokerBelow.copyObject();
        assertEquals(jokerBelow.getCards(), copy.getCards());
        assertEquals(jokerBelow.getValue(), copy.getValue());
    }

    @Test
    public void aJokerInARunIsSwappedForTheCardItStandsFor() {
        Card joker = joker();
        MeldBase run = meld(new MeldSequence(card(H, 5)), joker, card(H, 7));
        assertTrue(run.canDrawJoker(card(H, 6)));
        assertFalse(run.canDrawJoker(card(S, 6)));
        // drawJoker returns the same joker object and the 6 takes its slot, so the value stays 5 +
        // 6 + 7 = 18.
        assertSame(joker, run.drawJoker(card(H, 6)));
        assertFalse(run.hasJoker());
        assertEquals(18, run.getValue());
    }

    @Test
    public void installNeedsThePolicysMinimumAndSaudiRaisesItPastEachInstall() {
        RoundController jordan = table(new PolicyJordan());
        PlayerMain me = jordan.getMainPlayer();
        me.getCards().addAll(Arrays.asList(card(H, 10), card(H, Card.VALUE_JACK), card(H, Card.VALUE_QUEEN),
                card(S, 10), card(D, 10), card(C, 10), card(C, 2), card(S, 4)));
        // The lists are named by points: the run of 10, J and Q gives 30, the pair of tens 20, and
        // three tens 30. Against Jordan's minimum of 51, sixty installs and thirty does not.
        List<MeldBase> fifty = Arrays.asList(
                meld(new MeldSequence(card(H, 10)), card(H, Card.VALUE_JACK), card(H, Card.VALUE_QUEEN)),
                meld(new MeldValue(card(S, 10)), card(D, 10)));
        assertFalse(jordan.canInstallMelds(me, fifty)); // a two-card meld is not ready
        List<MeldBase> sixty = Arrays.asList(
                meld(new MeldSequence(card(H, 10)), card(H, Card.VALUE_JACK), card(H, Card.VALUE_QUEEN)),
                meld(new MeldValue(card(S, 10)), card(D, 10), card(C, 10)));
        assertTrue(jordan.canInstallMelds(me, sixty));
        List<MeldBase> thirty = Arrays.asList(
                meld(new MeldSequence(card(H, 10)), card(H, Card.VALUE_JACK), card(H, Card.VALUE_QUEEN)));
        assertFalse(jordan.canInstallMelds(me, thirty));

        PolicySuadi saudi = new PolicySuadi();
        RoundController saudiTable = table(saudi);
        PlayerMain other = saudiTable.getMainPlayer();
        // The Saudi player gets the same card objects, so both tables test the same hand.
        other.getCards().addAll(me.getCards());
        assertTrue(saudiTable.canInstallMelds(other, sixty));
        // Installing 60 lifts the Saudi minimum to 61, one past it, so sixty no longer installs;
        // onStart puts it back to 51. A fresh PolicyJordan reports 51.
        saudi.onInstall(60);
        assertEquals(61, saudi.minScoreToInstall());
        assertFalse(saudiTable.canInstallMelds(other, sixty));
        saudi.onStart();
        assertEquals(51, saudi.minScoreToInstall());
        new PolicyJordan().onInstall(60);
        assertEquals(51, new PolicyJordan().minScoreToInstall());
    }

    @Test
    public void roundScoresTheWinnerByPolicyAndTheOthersByTheirCards() {
        RoundController round = table(new PolicyJordan());
        ArrayList<PlayerBase> players = round.getPlayers();
        // Player 0 has no cards and so is the winner, and it is the human. Player 1 pays its card
        // values, 5 + king 10 + ace 11 + joker 15 = 41, and player 2 pays 2. Player 3 holds 14
        // cards and is charged loserScore instead.
        players.get(1).getCards().addAll(Arrays.asList(card(H, 5), card(S, Card.VALUE_KING), card(D, Card.VALUE_ACE), joker()));
        players.get(2).getCards().addAll(Arrays.asList(card(C, 2)));
        for (int i = 0; i < 14; i++) players.get(3).getCards().add(card(H, 2));
        ScoreBoard plain = new ScoreBoard(players, false, new PolicyJordan());
        ScoreBoard hand = new ScoreBoard(players, true, new PolicyJordan());
        PlayerBase winner = players.get(0);
        assertSame(winner, plain.getWinner());
        assertTrue(plain.hasHumanWinner());
        assertEquals(new PolicyJordan().winnerScore(), plain.findEntry(winner).getScore());
        // The true flag doubles the winner's score.
        assertEquals(2 * new PolicyJordan().winnerScore(), hand.findEntry(winner).getScore());
        assertEquals(5 + 10 + 11 + 15, plain.findEntry(players.get(1)).getScore());
        assertEquals(2, plain.findEntry(players.get(2)).getScore());
        assertEquals(new PolicyJordan().loserScore(), plain.findEntry(players.get(3)).getScore());
    }

    @Test
    public void everyBotLevelMeldsARunAndThrowsACardOutsideIt() {
        RoundController round = table(new PolicyJordan());
        PlayerBase bot = round.getPlayers().get(1);
        List<Card> run = Arrays.asList(card(S, 3), card(S, 4), card(S, 5), card(S, 6));
        bot.getCards().addAll(run);
        bot.getCards().addAll(Arrays.asList(card(H, Card.VALUE_KING), card(D, 2), card(C, 9), card(H, 7), card(D, Card.VALUE_QUEEN)));
        for (int level = 1; level <= 5; level++) {
            bot.setLevel(level);
            // A one-element array lets the lambda hand back its results.
            final ArrayList<MeldBase>[] melds = new ArrayList[1];
            final Card[] thrown = new Card[1];
            AiFinishListener result = (m, d, c) -> { melds[0] = m; thrown[0] = c; };
            // Level 5 uses the search task, level 4 the greedy task, and levels 1 to 3 the
            // periodic task.
            Runnable task = level == 5 ? new AiSearchTask(bot, result)
                    : level == 4 ? new AiGreedyTask(bot, result) : new AiPeriodicTask(bot, result);
            // A run may produce no meld, so the task is run up to five times until a non-empty
            // meld list arrives.
            for (int turn = 0; turn < 5 && (melds[0] == null || melds[0].isEmpty()); turn++)
                task.run();
            assertNotNull("level " + level, thrown[0]);
            assertFalse("level " + level, run.contains(thrown[0]));
            // Each level must meld cards only from the spades 3 to 6 and throw one of the five
            // loose cards.
            assertTrue("level " + level, melds[0].stream().anyMatch(m -> m.isReadyToInstall() && run.containsAll(m.getCards())));
        }

        // a level-5 bot on the periodic task searches every turn
        final ArrayList<MeldBase>[] melds = new ArrayList[1];
        // The bot's level is still 5 from the last pass of the loop.
        new AiPeriodicTask(bot, (m, d, c) -> melds[0] = m).run();
        assertFalse(melds[0].isEmpty());

        // with every other card melded, the greedy bot throws none of the meld
        PlayerBase greedy = round.getPlayers().get(2);
        // Clubs 7 to 9 and a joker: the thrown card must not be in the first meld.
        greedy.getCards().addAll(Arrays.asList(card(C, 7), card(C, 8), card(C, 9), joker()));
        final Card[] thrown = new Card[1];
        new AiGreedyTask(greedy, (m, d, c) -> { melds[0] = m; thrown[0] = c; }).run();
        assertFalse(melds[0].isEmpty());
        assertFalse(melds[0].get(0).getCards().contains(thrown[0]));
    }

    @Test
    public void aBotWhoseTaskFoundNoMeldsStillThrows() {
        List<Card> thrown = new ArrayList<>();
        // Records the card passed as throwCard's second argument. Methods returning boolean answer
        // false and all others return null.
        PlayerActions table = (PlayerActions) Proxy.newProxyInstance(PlayerActions.class.getClassLoader(),
                new Class<?>[]{PlayerActions.class}, (proxy, method, args) -> {
                    if (method.getName().equals("throwCard")) thrown.add((Card) args[1]);
                    return method.getReturnType() == boolean.class ? false : null;
                });
        PlayerBot bot = new PlayerBot(PlayerBase.POSITION_LEFT, 4000, "Bot", "avatars/player_m_1.png", 3, table);
        Card card = card(H, 5);
        bot.getCards().add(card);
        // Null and empty meld results must still throw the given card exactly once.
        bot.onAIfinish(null, new ArrayList<>(), card);
        assertEquals(Arrays.asList(card), thrown);
    }
}
