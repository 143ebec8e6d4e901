/*
 * Serializable message passed between peers to describe one game event: the subclass names the
 * event and the public fields carry its data. The setters store snapshots, such as a new Card,
 * copied melds or a copied player, so later changes to the live game objects leave an already
 * built command unchanged. rounds is kept by reference, and the deck setter stores nothing.
 * toString reports only the fields that are set, and dispose drops the references once the command
 * has been handled.
 */
package com.brateto.hand.game.net.command;

import com.brateto.hand.bluetooth.scoring.ScoreBoard;
import com.brateto.hand.game.card.Card;
import com.brateto.hand.game.card.Deck;
import com.brateto.hand.game.card.MeldBase;
import com.brateto.hand.game.player.PlayerBase;

import java.io.Serializable;
import java.util.ArrayList;

public class CommandBase implements Serializable {

	static final long serialVersionUID = 1984L;

	public Card card;
	public Deck deck;
	public MeldBase meld;
	public ArrayList<MeldBase> melds;
	public PlayerBase player;
	public ArrayList<ScoreBoard> rounds;

	/**
	 * Releases the payload. melds is cleared before being dropped because setMelds gives the
	 * command its own list; rounds keeps its value.
	 */
	public void dispose() {
		try {

			player = null;
			card = null;
			meld = null;

			if (melds != null) {
				melds.clear();
			}
			melds = null;

			deck = null;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the card
	 */
	public Card getCard() {
		return card;
	}

	/**
	 * @return the deck
	 */
	public Deck getDeck() {
		return deck;
	}

	/**
	 * @return the meld
	 */
	public MeldBase getMeld() {
		return meld;
	}

	/**
	 * @return the player
	 */
	public PlayerBase getPlayer() {
		return player;
	}

	/**
	 * @param card
	 *            the card to set
	 */
	public void setCard(Card card) {
		// A null card leaves any earlier card in place. Otherwise a new Card receives the six
		// fields one by one, so changes to the caller's card later on do not reach the command.
		if (card != null) {
			Card c = new Card();
			c.mSuit = card.mSuit;
			c.mValue = card.mValue;
			c.mCovered = card.mCovered;
			c.mCoverType = card.mCoverType;
			c.mHighlighted = card.mHighlighted;
			c.mZoom = card.mZoom;
			this.card = c;
		}
	}

	/**
	 * The deck is not stored.
	 * 
	 * @param deck
	 *            ignored
	 */
	public void setDeck(Deck deck) {

	}

	/**
	 * @param meld
	 *            the meld to set
	 */
	public void setMeld(MeldBase meld) {
		if (meld != null) {
			this.meld = meld.copyObject();
		}
	}

	/**
	 * @param melds
	 *            the melds to set
	 */
	public void setMelds(ArrayList<MeldBase> melds) {
		// Each meld goes through copyObject into a fresh list; a null list keeps the previous
		// value.
		if (melds != null) {
			this.melds = new ArrayList<MeldBase>();
			for (MeldBase m : melds) {
				this.melds.add(m.copyObject());
			}
		}
	}

	/**
	 * @param player
	 *            the player to set
	 */
	public void setPlayer(PlayerBase player) {
		// Stores the snapshot from PlayerBase.copy, which carries identity, cards and melds but no
		// listener, socket or views.
		if (player != null) {
			this.player = player.copy();
		}
	}

	/**
	 * @param rounds
	 *            the rounds to set
	 */
	public void setRounds(ArrayList<ScoreBoard> rounds) {
		// Unlike the other setters, this keeps the caller's list itself, so later changes to that
		// list show in the command.
		this.rounds = rounds;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Starts with the runtime class so each subclass reports its own event type, then appends
		// each non-null field in a fixed order.
		String commandKey = getClass().toString() + " - ";
		if (player != null) {
			commandKey += " player: " + player;
		}
		if (deck != null) {
			commandKey += " deck: " + deck;
		}
		if (meld != null) {
			commandKey += " meld: " + meld;
		}
		if (melds != null) {
			commandKey += " melds: " + melds;
		}
		if (rounds != null) {
			commandKey += " rounds: " + rounds;
		}
		if (card != null) {
			commandKey += " card: " + card;
		}
		return commandKey;
	}
}
