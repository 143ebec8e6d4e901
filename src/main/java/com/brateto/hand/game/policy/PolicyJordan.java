/*
 * Fixed rules: 14 cards per hand, joker worth 0, winner -30 and loser 100, an install minimum of
 * 51 and 9 rounds. Both hooks do nothing, so the minimum never changes.
 */
package com.brateto.hand.game.policy;

public class PolicyJordan
        extends PolicyBase
{
    @Override
    public int numberOfCardPerPlayer()
    {
        return 14;
    }

    @Override
    public int jokerValue()
    {
        return 0;
    }

    @Override
    public int winnerScore()
    {
        return -30;
    }

    @Override
    public int loserScore()
    {
        return 100;
    }

    @Override
    public int minScoreToInstall()
    {
        return 51;
    }

    @Override
    public int maxNumberOfRounds()
    {
        return 9;
    }



    @Override
    public void onInstall(int value)
    {

    }

    @Override
    public void onStart()
    {

    }
}
