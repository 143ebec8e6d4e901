/*
 * Command for throwing a card to the pile; bringToFront starts true.
 */
package com.brateto.hand.game.net.command;

public class OnThrowCardToDiscardedPile extends CommandBase {

	static final long serialVersionUID = 1984L;
	public boolean bringToFront = true;
}
