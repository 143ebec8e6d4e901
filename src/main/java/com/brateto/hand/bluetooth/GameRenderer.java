package com.brateto.hand.bluetooth;

import com.brateto.hand.bluetooth.scoring.ScoreBoard;
import com.brateto.hand.game.card.Card;
import com.brateto.hand.game.player.PlayerBase;

import java.util.ArrayList;

/**
 * Draws game state on the table. Callers may pass null for picked in showMelds, and its player
 * may be null.
 */
public interface GameRenderer {

    void showMinScore (int score);

    void refreshPlayer(PlayerBase player);

    void showDeckDraw(PlayerBase player, Card card);

    void showMelds(PlayerBase player, Card picked, boolean isHand);

    void showStatus(String status);

    void showRoundResults(ArrayList<ScoreBoard> roundResults);

    void setTurnEnabled(boolean enabled);

    void showDealtCard(PlayerBase player, Card card);

    void showThrownCard(PlayerBase player, Card card, boolean bringToFront);

    void showGameOver();

    void showFailure(PlayerBase player, Card card);

    void resetTable();

    void showDiscardDraw(PlayerBase player, Card card);

    void shocking(Card card);
}
