/*
 * Start-of-game command that adds the player list and policy to the inherited fields, assigned
 * directly with no copying.
 */
package com.brateto.hand.game.net.command;

import com.brateto.hand.game.player.PlayerBase;
import com.brateto.hand.game.policy.PolicyBase;

import java.util.ArrayList;

public class OnStartGame extends CommandBase {

	static final long serialVersionUID = 1984L;
	public ArrayList<PlayerBase> players;	
	public PolicyBase policy;
}
