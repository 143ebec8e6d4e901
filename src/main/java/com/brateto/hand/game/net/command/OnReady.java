/*
 * Marker command carrying only inherited fields; the class is the signal.
 */
package com.brateto.hand.game.net.command;

public class OnReady extends CommandBase {

	static final long serialVersionUID = 1984L;
}
