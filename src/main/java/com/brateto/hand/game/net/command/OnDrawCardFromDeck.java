/*
 * Marker command; its type alone tells the receiver which action happened.
 */
package com.brateto.hand.game.net.command;

public class OnDrawCardFromDeck extends CommandBase {

	static final long serialVersionUID = 1984L;
}
