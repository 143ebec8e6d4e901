/*
 * Fans every game event out to the network players of a game. The constructor keeps only the
 * players that are PlayerNetBase, and each GameListener method then calls the same method, with
 * the same arguments, on each kept player in list order. The dispatcher is itself a GameListener,
 * so game code can report an event once and reach every remote player. Players of other types get
 * nothing from it.
 */
package com.brateto.hand.events;

import com.brateto.hand.PlayerSelectionFragment;
import com.brateto.hand.bluetooth.scoring.ScoreBoard;
import com.brateto.hand.game.card.Card;
import com.brateto.hand.game.card.Deck;
import com.brateto.hand.game.card.MeldBase;
import com.brateto.hand.game.player.PlayerBase;
import com.brateto.hand.game.player.PlayerNetBase;
import com.brateto.hand.game.policy.PolicyBase;

import java.util.ArrayList;

public class EventDispatcher implements GameListener
{
	/**
	 * Fixed at construction, since no method here adds or removes entries. No forwarding loop
	 * catches, so a listener that throws stops that event from reaching the listeners after it.
	 */
	ArrayList<GameListener> listeners;
	
	/**
	 * Example: for players [local, net A, net B], only A and B are kept, in that order, so every
	 * event reaches A before B. The players list itself is not stored.
	 */
	public EventDispatcher(ArrayList<PlayerBase> players)
	{
		listeners = new ArrayList<>();
		
		for(PlayerBase player : players)
			if(player instanceof PlayerNetBase)
				listeners.add((PlayerNetBase) player);
	}
	
	
	
	@Override
	public void onAddCardToMeld(final PlayerBase player, final MeldBase meld, final Card card, boolean putJokerToTop)
	{
		
		for(GameListener listener : listeners)
			listener.onAddCardToMeld(player, meld, card, putJokerToTop);
	}

	@Override
	public void onBackDiscardedPile(final PlayerBase player, Card card)
	{
		
		for(GameListener listener : listeners)
			listener.onBackDiscardedPile(player, card);
	}

	@Override
	public void onChangePlayerTurn(final PlayerBase player)
	{
		
		for(GameListener listener : listeners)
			listener.onChangePlayerTurn(player);
	}

	@Override
	public void onDistributeCard(final PlayerBase player, Card card)
	{
		
		for(GameListener listener : listeners)
			listener.onDistributeCard(player, card);
	}

	@Override
	public void onDrawCardFromDeck(final PlayerBase player, final Card card)
	{
		
		for(GameListener listener : listeners)
			listener.onDrawCardFromDeck(player, card);
	}

	@Override
	public void onDrawCardFromDiscardedPile(final PlayerBase player, final Card card)
	{
		
		for(GameListener listener : listeners)
			listener.onDrawCardFromDiscardedPile(player, card);
	}

	@Override
	public void onDrawJoker(final PlayerBase player, final Card card, final MeldBase meld)
	{
		
		for(GameListener listener : listeners)
			listener.onDrawJoker(player, card, meld);
	}

	@Override
	public void onFinishGame()
	{
		
		for(GameListener listener : listeners)
			listener.onFinishGame();
	}

	/**
	 * The same scoreboard list object goes to every listener, so a listener that changes it
	 * changes what the later listeners see.
	 */
	@Override
	public void onFinishRound(final ArrayList<ScoreBoard> scoreBoard)
	{
		
		for(GameListener listener : listeners)
			listener.onFinishRound(scoreBoard);
	}

	@Override
	public void onInstallMeld(final PlayerBase player, final ArrayList<MeldBase> melds, boolean isHand)
	{
		
		for(GameListener listener : listeners)
			listener.onInstallMeld(player, melds, isHand);
	}

	@Override
	public void onReady(PlayerBase player)
	{
		
		for(GameListener listener : listeners)
			listener.onReady(player);
	}

	@Override
	public void onRenderDeck(final Deck deck)
	{
		
		for(GameListener listener : listeners)
			listener.onRenderDeck(deck);
	}

	@Override
	public void onSortCards(final PlayerBase player)
	{
		
		for(GameListener listener : listeners)
			listener.onSortCards(player);
	}

	@Override
	public void onStartGame(final ArrayList<PlayerBase> players, final PolicyBase policy)
	{
		
		// Listeners receive the static PlayerSelectionFragment.policy rather than the policy
		// argument, and that argument is not used here.
		for(GameListener listener : listeners)
			listener.onStartGame(players, PlayerSelectionFragment.policy);
	}

	@Override
	public void onStartRound()
	{
		
		for(GameListener listener : listeners)
			listener.onStartRound();
	}

	@Override
	public void onThrowCardToDiscardedPile(final PlayerBase player, final Card card, boolean bringToFront)
	{
		
		for(GameListener listener : listeners)
			listener.onThrowCardToDiscardedPile(player, card, bringToFront);
	}

	@Override
	public void postDelayed(Runnable runnable, int delay)
	{
	}

	@Override
	public void shocking(Card card)
	{
		for(GameListener listener : listeners)
			listener.shocking(card);
	}
	
}
