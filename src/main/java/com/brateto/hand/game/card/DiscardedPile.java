/*
 * Stack of discarded cards with the last pushed card on top. peek throws on an empty pile, while
 * pop returns null in that case.
 */
package com.brateto.hand.game.card;

import java.io.Serializable;
import java.util.Stack;

public class DiscardedPile implements Serializable{

	public static final long serialVersionUID = 1984;

	public Stack<Card> mCards;
	
	public DiscardedPile() {
		mCards = new Stack<Card>();
	}


	public void clean() {
		mCards.clear();
	}


	public boolean contains(Card card){
		return mCards.contains(card);
	}

	public Stack<Card> getCards() {
		return mCards;
	}
	
	public Card peek(){
		return mCards.peek();
	}
	
	public Card pop() {
		if(mCards == null || mCards.size() == 0) return null;
		return mCards.pop();
	}
	
	public void push(Card card){
		mCards.push(card);
	}
}
