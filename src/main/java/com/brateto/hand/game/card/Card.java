/*
 * Models one playing card with its suit, value, cover and display state, and draws it into a
 * lazily created ImageView using bitmaps from the app assets. The setters that change what is
 * shown (covered, zoom, context) call invalidateImage, which picks the asset name from the current
 * state and redraws. Context and view are transient, so a deserialized card needs setContext
 * before it can draw. Ordering goes by suit then value, while equality also counts the cover type.
 */
package com.brateto.hand.game.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.util.Log;
import android.widget.ImageView;

import com.brateto.hand.R;
import com.brateto.hand.settings.DisplayUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;

public class Card implements Comparable<Card> , Serializable{
	static final long serialVersionUID = 1984;

	public static int SUIT_HEART = 1;
	public static int SUIT_SPADE = 2;
	public static int SUIT_DIAMOND = 3;
	public static int SUIT_CLUB = 4;
	public static int SUIT_JOKER_RED = 5;
	public static int SUIT_JOKER_BLACK = 6;

	public static int VALUE_JOKER= 15;
	public static int VALUE_ACE = 14;
	public static int VALUE_KING = 13;
	public static int VALUE_QUEEN = 12;
	public static int VALUE_JACK = 11;
	public static int VALUE_TEN = 10;
	public static int VALUE_NINE = 9;
	public static int VALUE_EIGHT = 8;
	public static int VALUE_SEVEN = 7;
	public static int VALUE_SIX = 6;
	public static int VALUE_FIVE = 5;
	public static int VALUE_FOUR = 4;
	public static int VALUE_THREE = 3;
	public static int VALUE_TWO = 2;

	transient public static int COVER_RED = 1;
	transient public static int COVER_BLACK = 2;

	public int mSuit;
	public int mValue;
	public int mCoverType;
	public boolean mCovered = false;
	public int mHighlighted = 0;
	public boolean mZoom = false;
	transient ImageView imageView;

	/**
	 * Keyed by asset name, with a "-cropped" suffix for zoomed images.
	 */
	transient static HashMap<String, Bitmap> bitmapCache = new HashMap<>();

	private transient Context mContext;

	public Card(){


	}
	/**
	 * Cover type is set before setCovered because setCovered redraws at once, and the image name
	 * depends on all the earlier fields.
	 */
	public Card(Context context, int suit, int value, boolean covered, int coverType) {
		mContext = context;
		setSuit(suit);
		setValue(value);
		setCoverType(coverType);
		setCovered(covered);
	}

	/**
	 * A covered card uses a back image only for the black or red cover type; any other cover type
	 * falls through to the face. Face examples: value 12 with suit heart gives
	 * "cards/queen_of_hearts.png", and the black joker gives "cards/black_joker.png".
	 */
	private String getImageName() {
		if(isCovered()){
            if (getCoverType() == Card.COVER_BLACK)
                return "cards/back_black.png";
            else if (getCoverType() == Card.COVER_RED)
                return "cards/back_red.png";
		}


		String imageFileName = "cards/"+
                ((!isJoker() && getValueName().length() > 0)?getValueName() + "_of_":"") +
                getSuitName() + ".png";
		Log.d("hand", "name of file is " +imageFileName);
		return imageFileName;
	}

	/**
	 * Uses the cached bitmap for the name when one is present, otherwise decodes the asset. Errors
	 * such as a missing asset or a null context are printed and leave the view as it was.
	 */
	private void invalidateImage() {
		InputStream is = null;
		try {
			Bitmap bm = bitmapCache.get(getImageName());
			if(bm == null) {
				is = getContext().getAssets().open(getImageName());
				bm = BitmapFactory.decodeStream(is);
			}
			if(isZoom()) {
				// zoomed cards show only the top-left quarter of the image
				Bitmap cachedBitmap = bitmapCache.get(getImageName() + "-cropped");
				if(cachedBitmap == null)
					cachedBitmap = Bitmap.createBitmap(bm, 0, 0, 2 * bm.getWidth()/4, 2 * bm.getHeight()/4);
				getImageView().setImageBitmap(cachedBitmap);
			} else {
				getImageView().setImageBitmap(bm);
			}
			getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
			getImageView().setBackgroundResource(R.drawable.myrect);

			int padding = DisplayUtils.dpToPx(this.getContext(), isZoom() ? 2 : 6);
			getImageView().setPadding(padding, padding, padding, padding);

		}catch(Exception e) { e.printStackTrace();}
		finally {
			try { if(is != null) is.close();} catch(Exception e) {}
		}
	}


	@Override
	public int compareTo(Card card2) {
		if(card2.getSuit() > this.getSuit()) return -1;
		if(card2.getSuit() < this.getSuit()) return  1;
		if(card2.getValue() > this.getValue()) return -1;
		if(card2.getValue() < this.getValue()) return  1;
		return 0;
	}

	/**
	 * Drops the view and context references; setContext must run again before the card can draw.
	 */
	public void dispose() {
		imageView = null;
		mContext  = null;
	}

	@Override
	public boolean equals(Object c) {
		if(!(c instanceof Card)) return false;
		Card card = (Card)c;
		return ((card.getSuit() == this.getSuit()) && (card.getValue() == this.getValue()) && (card.getCoverType() == this.getCoverType()));
	}

	public Context getContext() {
		return mContext;
	}

	public int getCoverType() {
		return mCoverType;
	}


	public ImageView getImageView() {
		if(imageView == null) {
			imageView = new ImageView(getContext());
			// The tag lets code that holds only the view get back to its card.
			imageView.setTag(this);
		}
		return imageView;
	}

	/**
	 * Like getScoreValue, except jokers count 15 instead of 10. Examples: seven gives 7, queen 10,
	 * ace 11, either joker 15.
	 */
	public int getRemainingScoreValue() {
		if(this.getValue() < VALUE_JACK) {
			return this.getValue();
		}

		if(this.getValue() == VALUE_ACE)
			return 11;

		if(this.getSuit() == SUIT_JOKER_BLACK || this.getSuit() == SUIT_JOKER_RED)
			return 15;

		return 10;
	}

	public int getScoreValue() {
		if(this.getValue() < VALUE_JACK)
			return this.getValue();

		if(this.getValue() == VALUE_ACE)
			return 11;

		return 10;
	}


	public int getSuit() {
		return mSuit;
	}

	public String getSuitName() {
		if(getSuit() == Card.SUIT_CLUB)
			return "clubs";
		if(getSuit() == Card.SUIT_DIAMOND)
			return "diamonds";
		if(getSuit() == Card.SUIT_HEART)
			return "hearts";
		if(getSuit() == Card.SUIT_SPADE)
			return "spades";
		if(getSuit() == Card.SUIT_JOKER_BLACK)
			return "black_joker";
		if(getSuit() == Card.SUIT_JOKER_RED)
			return "red_joker";

		return "back";
	}

	public int getValue() {
		return mValue;
	}

	public String getValueName() {
		if(getValue() == Card.VALUE_ACE)
			return "ace";
		if(getValue() == Card.VALUE_JACK)
			return "jack";
		if(getValue() == Card.VALUE_QUEEN)
			return "queen";
		if(getValue() == Card.VALUE_KING)
			return "king";
		if(getValue() == Card.VALUE_JOKER)
			return "";
		return ""+getValue();
	}

	public boolean isAce() {
		return (getValue() == Card.VALUE_ACE);
	}

	public boolean isCovered() {
		return mCovered;
	}

	public boolean isHighlighted() {
		return mHighlighted != 0;
	}

	/**
	 * True when the centre of the other card's view lies strictly inside this card's view bounds.
	 * Example: the other card at x 100 with width 80 has centre x 140; this card at x 120 with
	 * width 60 spans 120 to 180, so the x test passes.
	 */
	public boolean isIntersected(Card card) {
		int middleX = (int) (card.getImageView().getX() + card.getImageView().getWidth()/2);
		int middleY = (int) (card.getImageView().getY() + card.getImageView().getHeight()/2);

		if(getImageView().getX() < middleX && middleX < getImageView().getX() + getImageView().getWidth()) {
			if(getImageView().getY() < middleY && middleY < getImageView().getY() + getImageView().getHeight()){
				return true;
			}
		}
		return false;
	}

	public boolean isJoker() {
		return (getSuit() == SUIT_JOKER_BLACK || getSuit() == SUIT_JOKER_RED);
	}

	public boolean isZoom() {
		return mZoom;
	}

	public void setContext(Context context) {
		mContext = context;
		invalidateImage();
	}

	public void setCoverType(int coverType) {
		mCoverType = coverType;
	}

	public void setCovered(boolean covered) {
		mCovered = covered;
		invalidateImage();
	}
	
	/**
	 * The int is a colour. A value of 0 removes the filter; any other value lightens the image
	 * toward that colour.
	 */
	public void setHighlighted(int color) {
		try {
			mHighlighted = color;
			if (isHighlighted())
				getImageView().setColorFilter(mHighlighted, PorterDuff.Mode.LIGHTEN);
			else
				getImageView().setColorFilter(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setSuit(int suit) { mSuit = suit; }

	public void setValue(int value) {
		mValue =value;
	}
	
	public void setZoom(boolean zoom) {
		mZoom = zoom;
		invalidateImage();
	}

	@Override
	public String toString() {
		// Example: queen of hearts with cover 1 gives "queen_of_hearts1". A joker has an empty
		// value name, so the value part is left out.
		return ((getValueName().length() > 0 ? getValueName() + "_of_" : "") +
				getSuitName()) + getCoverType();
	}

}
