/*
 * Marker command whose inherited fields, usually the player, carry the data.
 */
package com.brateto.hand.game.net.command;

public class OnChangePlayerTurn extends CommandBase {

	static final long serialVersionUID = 1984L;
}
