package com.brateto.hand.settings;

/**
 * Process-wide settings held in a lazily created singleton. Values are not persisted here.
 */
public class Settings {
	private String playerName = "أنا";
	/**
	 * The default speed does not go through setGameSpeed, so delayMs stays 250 until
	 * setGameSpeed is called.
	 */
	int gameSpeed = 3;
	private int smartHelper = 1;
	private int mute = 0;
	private int throwByDragging = 1;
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

	public int getGameSpeed() {
		return gameSpeed;
	}

	public void setMute(int mute) {
		this.mute = mute;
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

	public void setSmartHelper(int smartHelper) {
		this.smartHelper = smartHelper;
	}

	public int getMute() {
		return mute;
	}

	public void setGameSpeed(int gameSpeed) {
		this.gameSpeed = gameSpeed;
		// Adds 100 ms per step. For example, speed 3 gives 250 + 300 = 550 ms.
		delayMs = 250 + gameSpeed * 100;
	}

	public int getDelayMs() {
		return this.delayMs;
	}

	public void setThrowByDragging(int throwByDragging) {
		this.throwByDragging = throwByDragging;
	}

	public boolean isSmartHelperEnabled() {

		// Only the value 1 counts as enabled. Any other value disables it.
		return smartHelper == 1;
	}

	public boolean isThrowByDragging() {

		return throwByDragging == 1;
	}

}
