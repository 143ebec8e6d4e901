/*
 * Declares the callbacks that report game events. Each callback carries the acting player and the
 * cards, melds, deck, scoreboards or policy involved, and postDelayed takes a Runnable and an int
 * delay. EventDispatcher implements this interface and forwards every call to each network player.
 * That forwarding compiles only because PlayerNetBase is itself a GameListener, so a method added
 * here must be implemented in both.
 */
package com.brateto.hand.events;

import com.brateto.hand.bluetooth.scoring.ScoreBoard;
import com.brateto.hand.game.card.Card;
import com.brateto.hand.game.card.Deck;
import com.brateto.hand.game.card.MeldBase;
import com.brateto.hand.game.player.PlayerBase;
import com.brateto.hand.game.policy.PolicyBase;

import java.util.ArrayList;

public interface GameListener
{

	void onAddCardToMeld(final PlayerBase player, final MeldBase meld, final Card card, boolean putJokerToTop);
	
	void onBackDiscardedPile(final PlayerBase player, Card card);
	
	void onChangePlayerTurn(final PlayerBase player);
	
	void onDistributeCard(final PlayerBase player, Card card);
	
	void onDrawCardFromDeck(final PlayerBase player, final Card card);
	
	void onDrawCardFromDiscardedPile(final PlayerBase player, final Card card);
	
	void onDrawJoker(final PlayerBase player, final Card card, final MeldBase meld);
	
	void onFinishGame();
	
	void onFinishRound(final ArrayList<ScoreBoard> scoreBoard);
	
	void onInstallMeld(final PlayerBase player, final ArrayList<MeldBase> melds, boolean isHand);
	
	void onReady(PlayerBase player);
	
	void onRenderDeck(final Deck deck);
	
	void onSortCards(final PlayerBase player);
	
	void onStartGame(final ArrayList<PlayerBase> players, final PolicyBase policy);
	
	void onStartRound();
	
	void onThrowCardToDiscardedPile(final PlayerBase player, final Card card, boolean bringToFront);
	
	void postDelayed(Runnable runnable, int delay);

	void shocking(Card card);
	
}
