/*
 * Marker command with no extra state; its class is the message.
 */
package com.brateto.hand.game.net.command;

public class OnSortCards extends CommandBase {

	static final long serialVersionUID = 1984L;
}
