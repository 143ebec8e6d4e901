/*
 * Base for runnable AI turn tasks, holding the player whose hand is read and the listener that
 * receives the result.
 */
package com.brateto.hand.ai;

import com.brateto.hand.game.player.PlayerBase;

public abstract class AiTaskBase implements Runnable {

    PlayerBase player;
    AiFinishListener finishListener;

    public AiTaskBase(PlayerBase player, AiFinishListener finishListener){
        this.player=player;
        this.finishListener = finishListener;
    }
}
