package com.brateto.hand.settings;

/**
 * Process-wide settings held in a lazily created singleton. Values are not persisted here.
 */
public class Settings {
	private String playerName = "أنا";
	/**
	 * The default level does not go through setLevel, so delayMs stays 250 until setLevel is
	 * called.
	 */
	int level = 3;
	private int soundEnabled = 1;
	private int mode = 0;
	private int animationEnabled = 1;
	int delayMs = 250;
	static Settings instance = null; // instance created lazily

	private Settings() {
	}

	public static Settings getInstance() {

		if (instance == null) {
			instance = new Settings();
		}
		return instance;
	}

	public int getLevel() {
		return level;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setPlayerName(String playerName) {
		this.playerName = playerName;
	}

	/**
	 * A null or empty name falls back to the default name.
	 */
	public String getPlayerName() {
		if (playerName == null || playerName.length() == 0)
			return "أنا";
		return playerName;
	}

	public void setSoundEnabled(int soundEnabled) {
		this.soundEnabled = soundEnabled;
	}

	public int getMode() {
		return mode;
	}

	public void setLevel(int level) {
		this.level = level;
		// Adds 100 ms per level. For example, level 3 gives 250 + 300 = 550 ms.
		delayMs = 250 + level * 100;
	}

	public int getDelayMs() {
		return this.delayMs;
	}

	public void setAnimationEnabled(int animationEnabled) {
		this.animationEnabled = animationEnabled;
	}

	public boolean isSoundEnabled() {

		// Only the value 1 counts as enabled. Any other value disables it.
		return soundEnabled == 1;
	}

	public boolean isAnimationEnabled() {

		return animationEnabled == 1;
	}

}
