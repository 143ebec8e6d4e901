package com.brateto.hand.bluetooth.feedback;

import android.app.Activity;
import android.media.MediaPlayer;

import com.brateto.hand.game.card.Card;

/**
 * Plays each game event from a clip under soundDirectory, a path relative to the app assets.
 */
public class AndroidSoundPlayer extends SoundPlayer {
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

	/**
	 * Singleton: only the activity from the first getInstance call is kept, and later arguments
	 * are ignored.
	 */
	static SoundPlayer instance;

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
		playClip(drawDeckPlayer, soundDirectory + "draw_deck.wav");

	}

	@Override
	public void playMeldOrHand(boolean isHand) {
		// The hand and meld clips use separate player fields and files.
		playClip(isHand ? handPlayer : meldPlayer,isHand? (soundDirectory + "hand.wav"):(soundDirectory +"meld.wav"));

	}

	@Override
	public void playShuffleCard() {
		playClip(shuffleCardPlayer, soundDirectory + "shuffle_card.wav");

	}

	@Override
	public void playDrawDiscarded(Card c) {
		playClip(drawDiscardedPlayer, soundDirectory + "draw_discarded.wav");

	}

	@Override
	public void playFail() {
		playClip(failPlayer, soundDirectory + "fail.wav");

	}

	@Override
	public void playDrawJoker(Card c) {
		playClip(drawJokerPlayer, soundDirectory + "draw_joker.wav");

	}

	@Override
	public void playLose() {
		playClip(losePlayer, soundDirectory + "lose.wav");

	}

	@Override
	public void playThrow(Card c) {
		playClip(throwPlayer, soundDirectory + "throw.wav");

	}

	@Override
	public void playShuffle() {
		playClip(shufflePlayer, soundDirectory + "shuffle.wav");

	}

	@Override
	public void playStart() {
		playClip(startPlayer, soundDirectory + "start.wav");

	}

	@Override
	public void playWin() {
		// This clip is an mp3, while every other clip here is a wav.
		playClip(winPlayer, soundDirectory + "win.mp3");

	}

}
