/*
 * Command for adding a card to a meld; putJokerToTop starts true.
 */
package com.brateto.hand.game.net.command;

public class OnAddCardToMeld extends CommandBase {

	static final long serialVersionUID = 1984L;
	public boolean putJokerToTop = true;

}
