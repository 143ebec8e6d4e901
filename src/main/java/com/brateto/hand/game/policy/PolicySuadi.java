/*
 * Same fixed values as the other 14-card policy except for the install minimum, which onStart sets
 * back to 51 every round and onInstall raises after a player's first install.
 */
package com.brateto.hand.game.policy;

public class PolicySuadi
        extends PolicyBase
{
    public int mMinInstallValue = 51;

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
        return mMinInstallValue;
    }

    @Override
    public int maxNumberOfRounds()
    {
        return 9;
    }



    @Override
    public void onInstall(int value)
    {
        // Whoever installs next must beat this install's value; for example, a first install worth
        // 60 sets the minimum to 61.
        mMinInstallValue = value + 1;
    }

    @Override
    public void onStart()
    {
        mMinInstallValue = 51;
    }

}
