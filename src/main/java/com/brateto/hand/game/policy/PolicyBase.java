/*
 * Rule set for one game variant: hand size, joker value, winner and loser scores, install minimum
 * and round limit, plus hooks that are called on a first install and at round start.
 */
package com.brateto.hand.game.policy;

import java.io.Serializable;

abstract public class PolicyBase
        implements Serializable
{
    public static final long serialVersionUID = 1984;

    abstract public int numberOfCardPerPlayer();

    abstract public int jokerValue();

    abstract public int winnerScore();

    abstract public int loserScore();

    abstract public int minScoreToInstall();

    abstract public int maxNumberOfRounds();

    abstract public void onInstall(int value);

    abstract public void onStart();

}
