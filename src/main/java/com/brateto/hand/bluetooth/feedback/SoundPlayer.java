package com.brateto.hand.bluetooth.feedback;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.brateto.hand.game.card.Card;
import com.brateto.hand.settings.Settings;

public abstract class SoundPlayer {
	Activity activity;

	protected SoundPlayer(Activity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Loads the asset and prepares the player synchronously when none is given, and returns the
	 * player for the caller to keep. Any failure, such as a missing asset, is silently ignored and
	 * nothing plays.
	 */
	public MediaPlayer playClip(MediaPlayer player, String filename) {
		AssetFileDescriptor afd;
		try {
			if (player == null) {
				player = new MediaPlayer();

				afd = activity.getAssets().openFd(filename);
				player.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				afd.close();
				player.prepare();

			}
			// A clip already playing is not restarted, and nothing starts while sound counts as
			// disabled.
			if (!player.isPlaying() && !isSoundDisabled())
				player.start();
		} catch (Exception e) {

		}
		return player;
	}

	public abstract void playDrawDeck(Card c);

	/**
	 * Sound counts as disabled exactly when Settings mute equals 1.
	 */
	public boolean isSoundDisabled() {

		return Settings.getInstance().getMute() == 1;
	}

	public abstract void playMeldOrHand(boolean isHand);

	public abstract void playShuffleCard();

	public abstract void playDrawDiscarded(Card c);

	public abstract void playFail();

	public abstract void playDrawJoker(Card c);

	public abstract void playLose();

	public abstract void playThrow(Card c);

	public abstract void playShuffle();

	public abstract void playStart();

	public abstract void playWin();

}
