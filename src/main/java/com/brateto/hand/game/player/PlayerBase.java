/*
 * Abstract game participant that holds its cards, melds, round flags and turn state, plus lazily
 * built Android views that show its avatar, name and score. The views and the action listener are
 * transient, so after deserialization or a listener change they are rebuilt by getImageView and
 * getInfoView. setMyTurn, updateCurrentMeldsScore and updateScore write into those views, so
 * getInfoView must have run first; if it has not, setMyTurn and updateCurrentMeldsScore only print
 * the caught exception. copy produces a listener-free snapshot of the same concrete type for
 * network commands.
 */
package com.brateto.hand.game.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.brateto.hand.R;
import com.brateto.hand.bluetooth.PlayerActions;
import com.brateto.hand.bluetooth.scoring.ScoreBoard;
import com.brateto.hand.game.card.Card;
import com.brateto.hand.game.card.MeldBase;
import com.brateto.hand.game.policy.PolicyBase;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;

public abstract class PlayerBase implements Comparable, Serializable {

	static final long serialVersionUID = 1984L;

	/**
	 * Seat codes used as the position value: bottom 1, right 2, top 3, left 4.
	 */
	public static int POSITION_LEFT = 4;
	public static int POSITION_RIGHT = 2;
	public static int POSITION_TOP = 3;
	public static int POSITION_BOTTOM = 1;

	/**
	 * Seeded from the clock at class load and advanced by 99 on every construction, so IDs
	 * generated in one process differ.
	 */
	static long playerIdSeed = Calendar.getInstance().getTimeInMillis();

	public String name;
	public String image;
	public long playerID;
	public ArrayList<Card> cards = new ArrayList<Card>();
	public ArrayList<MeldBase> melds = new ArrayList<MeldBase>();
	public int position;
	public boolean installed = false;
	public boolean hand = false;
	public boolean firstCard = false;
	private transient ImageView mImageView;
	private transient LinearLayout mInfoLL;
	private boolean mMyTurn = false;
	public transient Card mDiscardedCard = null;
	private int mLevel = 1;
	/**
	 * -1000 means that no round total has been computed yet; the score text omits the total in
	 * that case.
	 */
	int totalScore = -1000;
	/**
	 * A soft reference: the listener may be gone, and getEnvironmentPlayerActionListener can then
	 * return null.
	 */
	transient SoftReference<PlayerActions> listenerRef;
	transient TextView nameView;
	transient TextView scoreView;

	public PlayerBase(int position, long playerID, String name, String image, PlayerActions playerActionListener) {
		setPosition(position);
		// The seed moves on even when the caller's ID is kept.
		playerIdSeed += 99;
		// IDs below 1000 are replaced by a generated one
		setPlayerID(playerID < 1000 ? playerIdSeed : playerID);
		setName(name);
		setImage(image);
		listenerRef = new SoftReference<PlayerActions>(playerActionListener);
	}

	public void addCard(Card card) {
		getCards().add(card);
	}

	public void addMeld(MeldBase meld) {
		getMelds().add(meld);
	}

	public boolean canDraw() {
		return isMyTurn();
	}

	/**
	 * Resets the per-round state; firstCard becomes true, while a newly built player starts with
	 * false.
	 */
	public void clean() {
		this.getMelds().clear();
		this.getCards().clear();
		setInstalled(false);
		setHand(false);
		setFirstCard(true);
	}

	/**
	 * Builds a new object of the same concrete type with the same position, ID, name and image,
	 * with level copied only for bots. The listener and socket are null, and the flags, turn and
	 * total score take their defaults. The new card and meld lists hold the same Card and MeldBase
	 * objects, not copies.
	 */
	public PlayerBase copy() {
		PlayerBase playerBase = null;
		if (this instanceof PlayerMain) {
			playerBase = new PlayerMain(getPosition(), getPlayerID(), getName(), null);
		} else if (this instanceof PlayerBot) {
			playerBase = new PlayerBot(getPosition(), getPlayerID(), getName(), getImage(), getLevel(), null);
		} else if (this instanceof PlayerBluetoothClient) {
			playerBase = new PlayerBluetoothClient(getPosition(), getPlayerID(), getName(), getImage(), null, null);
		} else if (this instanceof PlayerBluetoothServer) {
			playerBase = new PlayerBluetoothServer(getPosition(), getPlayerID(), getName(), getImage(), null, null);
		} else if (this instanceof PlayerClient) {
			playerBase = new PlayerClient(getPosition(), getPlayerID(), getName(), getImage(), null, null);
		} else if (this instanceof PlayerServer) {
			playerBase = new PlayerServer(getPosition(), getPlayerID(), getName(), getImage(), null, null);
		}

		playerBase.getCards().addAll(getCards());
		playerBase.getMelds().addAll(getMelds());
		return playerBase;
	}

	/**
	 * Recreates the list if deserialization or an assignment left it null, so callers never get
	 * null.
	 */
	public ArrayList<Card> getCards() {
		if (cards == null) {
			cards = new ArrayList<Card>();
		}
		return cards;
	}

	public Card getDiscardedCard() {
		return mDiscardedCard;
	}

	public PlayerActions getEnvironmentPlayerActionListener() {
		return listenerRef.get();
	}

	/**
	 * @return the image
	 */
	public Bitmap getImage(Context context) {
		InputStream ims = null;
		try {
			ims = context.getAssets().open(getImage());
			return BitmapFactory.decodeStream(ims);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ims != null) {
					ims.close();
				}
			} catch (Exception e) {

			}
		}
		return null;
	}

	/**
	 * @return the image
	 */
	public String getImage() {
		return image;
	}

	/**
	 * Built once and then cached; later calls ignore their context until
	 * setEnvironmentPlayerActionListener clears the cache.
	 */
	public ImageView getImageView(Context context) {
		try {
			if (mImageView == null) {
				mImageView = new ImageView(context);
				mImageView.setImageBitmap(getImage(context));
				mImageView.setScaleType(ScaleType.FIT_XY);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mImageView;
	}

	/**
	 * Builds the name and score column once. nameView and scoreView are stored here for setMyTurn
	 * and the score methods, and the score text starts empty.
	 */
	public LinearLayout getInfoView(Context context) {
		try {
			if (mInfoLL == null) {
				mInfoLL = new LinearLayout(context);
				mInfoLL.setOrientation(LinearLayout.VERTICAL);
				mInfoLL.setGravity(Gravity.CENTER);
				mInfoLL.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				nameView = new TextView(context);
				nameView.setText(getName());
				nameView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
				nameView.setGravity(Gravity.CENTER);
				nameView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				mInfoLL.addView(nameView);

				scoreView = new TextView(context);
				scoreView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
				scoreView.setGravity(Gravity.CENTER);
				scoreView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				mInfoLL.addView(scoreView);
				scoreView.setText("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mInfoLL;
	}

	public int getLevel() {
		return mLevel;
	}

	public ArrayList<MeldBase> getMelds() {
		if (melds == null) {
			melds = new ArrayList<MeldBase>();
		}
		return melds;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the playerID
	 */
	public long getPlayerID() {
		return playerID;
	}

	/**
	 * @return the position
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * More than 13 cards left scores the policy's flat loser value. Otherwise the cards are
	 * summed, with jokers counted by getRemainingScoreValue. Example: 14 cards give loserScore(),
	 * while cards worth 5 and 10 give 15.
	 */
	public int getTotalForRemainingCards(PolicyBase policy) {
		int result = 0;
		if (getCards().size() > 13) {
			return policy.loserScore();
		} else {
			for (Card card : getCards()) {
				result += card.isJoker() ? card.getRemainingScoreValue() : card.getScoreValue();
			}
		}
		return result;
	}

	/**
	 * @return the firstCard
	 */
	public boolean isFirstCard() {
		return firstCard;
	}

	/**
	 * @return the hand
	 */
	public boolean isHand() {
		return hand;
	}

	/**
	 * @return the installed
	 */
	public boolean isInstalled() {
		return installed;
	}

	public boolean isMyTurn() {
		return mMyTurn;
	}

	public abstract void play();

	/**
	 * Clears all cached views so the next getInfoView or getImageView builds them again for the
	 * new environment.
	 */
	public void setEnvironmentPlayerActionListener(PlayerActions playerActionListener) {
		listenerRef = new SoftReference<PlayerActions>(playerActionListener);
		mImageView = null;
		mInfoLL = null;
		nameView = null;
		scoreView = null;
	}

	/**
	 * @param firstCard
	 *            the firstCard to set
	 */
	public void setFirstCard(boolean firstCard) {
		this.firstCard = firstCard;
	}

	/**
	 * @param hand
	 *            the hand to set
	 */
	public void setHand(boolean hand) {
		this.hand = hand;
	}

	/**
	 * @param image
	 *            the image to set
	 */
	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * @param installed
	 *            the installed to set
	 */
	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public void setLevel(int level) {
		// Caps only the upper end: 7 becomes 5, and 0 or negative values are kept.
		mLevel = level > 5 ? 5 : level;
	}

	public void setMyTurn(boolean myTurn) {

		// The flag is assigned before the view is touched, so the turn state still changes when
		// nameView is null and the exception is caught.
		try {
			this.mMyTurn = myTurn;
			if (myTurn) {
				nameView.setBackgroundResource(R.drawable.myturn);
			} else {
				nameView.setBackgroundColor(Color.TRANSPARENT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param playerID
	 *            the playerID to set
	 */
	public void setPlayerID(long playerID) {
		this.playerID = playerID;
	}

	/**
	 * @param position
	 *            the position to set
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Name: " + getName() + " ID: " + getPlayerID();
	}

	/**
	 * Before installing, the view shows the total above the current meld score: totalScore 40 and
	 * currentScore 25 give "(40)\n25", and with no total yet just "25". After installing, only
	 * "(40)" is shown, or an empty text.
	 */
	public void updateCurrentMeldsScore(int currentScore) {
		try {

			if (!isInstalled()) {
				String total = totalScore != -1000 ? ("(" + totalScore + ")\n") : "";
				scoreView.setText(total + currentScore);
			} else {
				scoreView.setText(totalScore != -1000 ? ("(" + totalScore + ")") : "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sums this player's entry from each round's board: rounds worth 30 and -10 give "(20)".
	 * scoreView must already exist, because this method has no try block.
	 */
	public void updateScore(ArrayList<ScoreBoard> rounds) {
		int score = 0;
		for (ScoreBoard sb : rounds) {
			score += sb.findEntry(this).getScore();
		}
		totalScore = score;
		scoreView.setText("(" + totalScore + ")");
	}
}
