/*
 * Callback that receives the player picked in the selection dialog, which may be null.
 */
package com.brateto.hand;

import com.brateto.hand.game.player.PlayerBase;

public interface PlayerSelectListener {
	void onPlayerSelected(PlayerBase player);
}
