/*
 * Computes one player's round score at construction, from the cards still in hand and the game
 * rules. Scores are ordered by player position.
 */
package com.brateto.hand.bluetooth.scoring;

import com.brateto.hand.game.player.PlayerBase;
import com.brateto.hand.game.policy.PolicyBase;

import java.io.Serializable;

public class PlayerScore implements Comparable<PlayerScore>, Serializable {
	public int score;
	public boolean winner;
	public PlayerBase player;

	public PlayerScore(PlayerBase player, boolean doubleForHand,
			PolicyBase rules) {
		super();
		this.setPlayer(player);
		int multiplier = doubleForHand ? 2 : 1;
		int cardsLeftScore = 0;
		boolean noCardsLeft = player.getCards().size() == 0;
		// a player with no cards left is the winner
		this.setWinner(noCardsLeft);
		// A player with no cards gets rules.winnerScore() instead of a card total. doubleForHand
		// doubles either value, so a remaining total of 30 becomes 60.
		if (this.isWinner()) 
			cardsLeftScore = rules.winnerScore() * multiplier;
		else 
			cardsLeftScore = player.getTotalForRemainingCards(rules)
					* multiplier;

		this.setScore(cardsLeftScore);

	}

	@Override
	public int compareTo(PlayerScore other) {

		// Sorts by descending position. For this at position 3 and other at position 1, the result
		// is -1, so position 3 comes first.
		if (other.getPlayer().getPosition() > this.getPlayer().getPosition())
			return 1;
		else if (other.getPlayer().getPosition() < this.getPlayer()
				.getPosition())
			return -1;
		else
			return 0;
	}

	public PlayerBase getPlayer() {
		return player;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setPlayer(PlayerBase player) {
		this.player = player;
	}

	public void setWinner(boolean winner) {
		this.winner = winner;
	}

	public int getScore() {
		return score;
	}

	public boolean isWinner() {
		return winner;
	}

	@Override
	public String toString() {
		return this.player.getName() + ":" + getScore();
	}
}
