/*
 * Marker command; the inherited card and player fields describe the event.
 */
package com.brateto.hand.game.net.command;

public class OnDistributeCard extends CommandBase {

	static final long serialVersionUID = 1984L;
}
