/*
 * Command for installing melds. isHand marks a hand install and starts false, and toString prints
 * player, meld, melds and the flag.
 */
package com.brateto.hand.game.net.command;

public class OnInstallMeld extends CommandBase {

	static final long serialVersionUID = 1984L;
	public boolean isHand = false;
	
	/**
	 * This method returns the string representation of the command class.
	 * 
	 */
	@Override
	public String toString() {
		// player must be set before this is called, because it is dereferenced directly, unlike
		// the null checks in CommandBase.toString.
		return "OnInstallMeld: " + player.toString() +  " MELD: " + meld + " MELDS: " + melds + " isHand: " + isHand;
	}

}
