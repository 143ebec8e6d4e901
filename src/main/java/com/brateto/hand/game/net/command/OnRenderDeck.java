/*
 * Marker command; the inherited deck field is available for its payload.
 */
package com.brateto.hand.game.net.command;

public class OnRenderDeck extends CommandBase {

	static final long serialVersionUID = 1984L;
}
