/*
 * Base for players whose moves are made elsewhere: every GameListener callback has an empty body,
 * so events addressed to such a player are dropped without effect. Subclasses only add identity,
 * ordering and play.
 */
package com.brateto.hand.game.player;

import com.brateto.hand.bluetooth.PlayerActions;
import com.brateto.hand.events.GameEventMarker;
import com.brateto.hand.events.GameListener;
import com.brateto.hand.bluetooth.scoring.ScoreBoard;
import com.brateto.hand.game.card.Card;
import com.brateto.hand.game.card.Deck;
import com.brateto.hand.game.card.MeldBase;
import com.brateto.hand.game.net.command.PlayerInformation;
import com.brateto.hand.game.policy.PolicyBase;

import java.util.ArrayList;

public abstract class PlayerRemoteBase extends PlayerBase implements GameListener, GameEventMarker {
	static final long serialVersionUID = 1984;
	
	public PlayerRemoteBase(int position, long playerID, String name, String image, PlayerActions environmentPlayerActionListener) {
		super(position, playerID, name, image, environmentPlayerActionListener);
	}

	@Override
	public void onAddCardToMeld(PlayerBase player, MeldBase meld, Card card, boolean putJokerToTop) {

	}

	@Override
	public void onBackDiscardedPile(PlayerBase player, Card card) {

	}

	@Override
	public void onChangePlayerTurn(PlayerBase player) {

	}

	/**
	 * Receiving a peer identity does nothing here, while PlayerNetBase sends it over the
	 * connection.
	 */
	public void onConnect(PlayerInformation playerInformation) {

	}

	@Override
	public void onDistributeCard(PlayerBase player, Card card) {

	}

	@Override
	public void onDrawCardFromDeck(PlayerBase player, Card card) {

	}

	@Override
	public void onDrawCardFromDiscardedPile(PlayerBase player, Card card) {

	}

	@Override
	public void onFinishGame() {

	}

	@Override
	public void onFinishRound(ArrayList<ScoreBoard> rounds) {

	}

	@Override
	public void onInstallMeld(PlayerBase player, ArrayList<MeldBase> melds, boolean isHand) {

	}

	@Override
	public void onReady(PlayerBase player) {

	}

	@Override
	public void onRenderDeck(Deck deck) {

	}

	@Override
	public void onSortCards(PlayerBase player) {

	}

	@Override
	public void onStartGame(ArrayList<PlayerBase> players, PolicyBase policy) {

	}

	@Override
	public void onStartRound() {

	}

	@Override
	public void onThrowCardToDiscardedPile(PlayerBase player, Card card, boolean bringToFront) {

	}

	/**
	 * Any call throws UnsupportedOperationException, so work must be posted through the
	 * environment or a networked player, never through one of these.
	 */
	@Override
	public void postDelayed(Runnable run, int delay) {
		throw new UnsupportedOperationException("postDelayed should not be called from PlayerRemoteBase");
	}

	@Override
	public void shocking(Card c) {
		
	}

}
