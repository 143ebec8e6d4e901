/*
 * Plays a sound effect for each game event from assets under soundDirectory, through a lazily
 * created singleton. Each event has its own MediaPlayer field. playClip creates and prepares that
 * player on first use, and the returned player is stored back in the field. Later calls reuse the
 * stored player, and a clip that is already playing is not restarted.
 */
package com.brateto.hand.bluetooth.feedback;

import android.app.Activity;
import android.media.MediaPlayer;

import com.brateto.hand.game.card.Card;

public class AndroidSoundPlayer extends SoundPlayer {
	/**
	 * Asset folder put in front of every clip name. Changing it affects only clips whose player
	 * has not been created yet, because existing players keep the file they already loaded.
	 */
	public static String soundDirectory = "sounds/raw1/";
	MediaPlayer startPlayer = null;
	MediaPlayer shufflePlayer = null;
	MediaPlayer shuffleCardPlayer = null;
	MediaPlayer drawDeckPlayer = null;
	MediaPlayer drawDiscardedPlayer = null;
	MediaPlayer drawJokerPlayer = null;

	MediaPlayer throwPlayer = null;
	MediaPlayer meldPlayer = null;
	MediaPlayer handPlayer = null;
	MediaPlayer winPlayer = null;
	MediaPlayer losePlayer = null;
	MediaPlayer failPlayer = null;

	static SoundPlayer instance;

	/**
	 * Only the first call's Activity is used to load assets. Later calls return the existing
	 * instance and ignore their argument.
	 */
	public static SoundPlayer getInstance(Activity activity) {

		if (instance == null)
			instance = new AndroidSoundPlayer(activity);

		return instance;
	}

	private AndroidSoundPlayer(Activity activity) {
		super(activity);

	}

	@Override
	public void playDrawDeck(Card c) {
		drawDeckPlayer = playClip(drawDeckPlayer, soundDirectory + "draw_deck.wav");

	}

	@Override
	public void playMeldOrHand(boolean isHand) {
		if (isHand) handPlayer = playClip(handPlayer, soundDirectory + "hand.wav");
		else meldPlayer = playClip(meldPlayer, soundDirectory + "meld.wav");

	}

	@Override
	public void playShuffleCard() {
		shuffleCardPlayer = playClip(shuffleCardPlayer, soundDirectory + "shuffle_card.wav");

	}

	@Override
	public void playDrawDiscarded(Card c) {
		drawDiscardedPlayer = playClip(drawDiscardedPlayer, soundDirectory + "draw_discarded.wav");

	}

	@Override
	public void playFail() {
		failPlayer = playClip(failPlayer, soundDirectory + "fail.wav");

	}

	@Override
	public void playDrawJoker(Card c) {
		drawJokerPlayer = playClip(drawJokerPlayer, soundDirectory + "draw_joker.wav");

	}

	@Override
	public void playLose() {
		losePlayer = playClip(losePlayer, soundDirectory + "lose.wav");

	}

	@Override
	public void playThrow(Card c) {
		throwPlayer = playClip(throwPlayer, soundDirectory + "throw.wav");

	}

	@Override
	public void playShuffle() {
		shufflePlayer = playClip(shufflePlayer, soundDirectory + "shuffle.wav");

	}

	@Override
	public void playStart() {
		startPlayer = playClip(startPlayer, soundDirectory + "start.wav");

	}

	@Override
	public void playWin() {
		winPlayer = playClip(winPlayer, soundDirectory + "win.mp3");

	}

}
