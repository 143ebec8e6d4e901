/*
 * Stands for another seat on this device: it copies position, ID, name and image from a given
 * player, ignores every game event and compares equal to anything.
 */
package com.brateto.hand.game.player;

import com.brateto.hand.bluetooth.PlayerActions;
import com.brateto.hand.game.card.Card;
import com.brateto.hand.game.card.MeldBase;

public class PlayerRemote extends PlayerRemoteBase {
	static final long serialVersionUID = 1984;
	
	public PlayerRemote(PlayerBase player, PlayerActions environmentPlayerActionListener) {
		super(player.getPosition(), player.getPlayerID(), player.getName(), player.getImage(), environmentPlayerActionListener);
	}

	@Override
	public int compareTo(Object another) {
		return 0;
	}

	@Override
	public void onDrawJoker(PlayerBase player, Card card, MeldBase meld) {

	}

	@Override
	public void play() {

	}

}
