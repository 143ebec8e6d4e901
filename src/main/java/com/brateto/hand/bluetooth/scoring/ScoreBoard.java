/*
 * Builds one PlayerScore per player for a finished round and keeps the entries sorted by
 * descending player position. The lookups scan the entries in that order.
 */
package com.brateto.hand.bluetooth.scoring;

import com.brateto.hand.game.player.PlayerBase;
import com.brateto.hand.game.player.PlayerMain;
import com.brateto.hand.game.policy.PolicyBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScoreBoard implements Serializable {

	public ArrayList<PlayerScore> entries = new ArrayList<PlayerScore>();

	public ScoreBoard(List<PlayerBase> players, boolean doubleForHand,
			PolicyBase rules) {

		for (PlayerBase player : players)
			entries.add(new PlayerScore(player, doubleForHand, rules));
		Collections.sort(entries);
	}

	public PlayerScore findEntry(PlayerBase player) {
		for (PlayerScore playerScore : entries) 
			if (playerScore.getPlayer() == player) {
				return playerScore;
			}
		return null;
	}

	public boolean hasHumanWinner() {
		return getWinner() instanceof PlayerMain;
	}

	public ArrayList<PlayerScore> getEntries() {
		return entries;
	}

	public PlayerBase getWinner() {
		// Returns the first entry marked as winner. If every player still has cards it returns
		// null, and hasHumanWinner is then false.
		for (PlayerScore score : entries) 
			if (score.isWinner()) {
				return score.getPlayer();
			}
		return null;
	}

	@Override
	public String toString() {
		String msg = "";
		for (PlayerScore playerScore : entries)  {
			// Joins the entries with "|", for example "A:10|B:0".
			msg += (msg.length() > 0 ? "|" : "") + playerScore.toString();
		}
		return msg;
	}


}
