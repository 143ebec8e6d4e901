/*
 * Marker command; round scores travel in the inherited rounds field.
 */
package com.brateto.hand.game.net.command;

public class OnFinishRound extends CommandBase {

	static final long serialVersionUID = 1984L;
}
