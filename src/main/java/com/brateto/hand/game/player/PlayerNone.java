/*
 * Placeholder for an empty seat: fixed name and avatar, position and ID -1, no environment
 * listener.
 */
package com.brateto.hand.game.player;

public class PlayerNone extends PlayerBase {
	static final long serialVersionUID = 1984;

	public PlayerNone() {
		super(-1, -1, "بدون لاعب", "avatars/noplayer.jpg", null);
	}

	@Override
	public int compareTo(Object another) {
		return 1;
	}

	@Override
	public void play() {

	}

}
