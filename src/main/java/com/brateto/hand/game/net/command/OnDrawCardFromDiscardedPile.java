/*
 * Marker command; the inherited card field carries the drawn card.
 */
package com.brateto.hand.game.net.command;

public class OnDrawCardFromDiscardedPile extends CommandBase {

	static final long serialVersionUID = 1984L;
}
