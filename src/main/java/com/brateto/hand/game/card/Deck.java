/*
 * Holds a pack of two cover colours that is dealt from the front of cards, while fixedCards keeps
 * the full set of Card objects so later rounds reuse the same instances. shuffle(Context) must run
 * before shuffle() or any deal, because cards is null until then.
 */
package com.brateto.hand.game.card;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

public class Deck implements Serializable {
	static final long serialVersionUID = 1984;

	public ArrayList<Card> fixedCards;
	public Vector<Card> cards;
	
	/**
	 * The first build makes 2 cover types × 4 suits × 13 values = 104 cards, plus two jokers for
	 * 106 in all. Later builds refill cards from those same instances.
	 */
	private void createCards(Context context) {
		if(fixedCards != null) {
			cards = new Vector<>();
			cards.addAll(fixedCards);
		} else {
			cards = new Vector<>();
			fixedCards = new ArrayList<>();
			for(int coverType = 0; coverType < 2; coverType++)
			for(int suit = Card.SUIT_HEART; suit <= Card.SUIT_CLUB; suit++)
			for(int value = Card.VALUE_TWO; value <= Card.VALUE_ACE; value++){
				cards.add(new Card(context, suit, value, true, coverType == 0 ? Card.COVER_BLACK : Card.COVER_RED));
			}

			cards.add(new Card(context, Card.SUIT_JOKER_BLACK, Card.VALUE_JOKER, true, Card.COVER_BLACK));
			cards.add(new Card(context, Card.SUIT_JOKER_RED  , Card.VALUE_JOKER, true, Card.COVER_RED));

			fixedCards.addAll(cards);
		}
	}


	public void dispose() {
		try {
			if (fixedCards != null) {
				for (Card card : fixedCards) {
					card.dispose();
				}
			}
		} catch (Exception e) { }
	}

	public Vector<Card> getCards() {
		return cards;
	}

	/**
	 * Returns the stored instance equal to card by suit, value and cover type. For a card not in
	 * the set, indexOf returns -1 and get throws.
	 */
	public Card getRealCard(Card card) {
		return fixedCards.get(fixedCards.indexOf(card));
	}

	public Card peek() {
		if(cards == null || cards.size() == 0) return null;
		return cards.get(0);
	}

	/**
	 * Returns null on an empty or unbuilt deck instead of throwing.
	 */
	public Card pop() {
		if(cards == null || cards.size() == 0) return null;
		Card card = cards.get(0);
		cards.remove(card);
		return card;
	}

	public void shuffle() {
		Collections.shuffle(cards);
	}

	public void shuffle(Context context) {
		createCards(context);
		shuffle();
	}

}
