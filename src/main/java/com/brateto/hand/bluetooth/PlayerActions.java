/*
 * Declares what a player side can ask of the game: checks for whether a move is allowed, the moves
 * themselves, syncing a hand, messages and scheduling through postDelayedRun.
 */
package com.brateto.hand.bluetooth;

import com.brateto.hand.game.card.Card;
import com.brateto.hand.game.card.MeldBase;
import com.brateto.hand.game.player.PlayerBase;

import java.util.List;

public interface PlayerActions {

    Card pickCard (PlayerBase player);

    void remindToDraw ();

    void throwCard (PlayerBase player, Card card);

    /**
     * BluetoothGameHandler treats corner 1 as the left end and any other value as the right.
     */
    void addCardToMeld (PlayerBase player, Card card, MeldBase meld, int corner);

    void installMelds (PlayerBase player, List<MeldBase> melds);

    void syncCards (PlayerBase player, boolean sorted);

    void setEnabled(boolean enabled);

    boolean postDelayedRun(Runnable action, long delayMillis);

    /**
     * BluetoothGameHandler's version always returns null and reports the draw instead.
     */
    Card drawFromDiscard(PlayerBase player);

    void returnToDiscard(PlayerBase player, Card card);

    boolean canMeldCards(PlayerBase player, List<Card> cards);

    Card drawFromDeck(PlayerBase player);

    void drawJoker(PlayerBase player, Card card);

    boolean canInstallMelds(PlayerBase player, List<MeldBase> melds);

    void showMessage(String label);

    boolean isHelpfulCard (PlayerBase player, Card card);

    boolean canAddToMeld(PlayerBase player, Card card);

    boolean canDrawJoker(PlayerBase player, Card card);

    void onReady(PlayerBase player);

    void shocking(Card card);
}
