/*
 * Carries a player's display name and avatar asset path, with defaults.
 */
package com.brateto.hand.game.net.command;

public class PlayerInformation extends CommandBase {

	static final long serialVersionUID = 1984L;
	public String name = "لاعب";
	public String icon = "avatars/client.png";
}
