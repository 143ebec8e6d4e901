/*
 * Shared base for a meld of cards. Subclasses store the cards and decide which cards fit, while
 * this class scores them, finds where they sit on screen, and orders and compares melds. getValue
 * drives compareTo and the blue channel of getHighlightedColor, so melds sort by descending score.
 * getRect builds a padded box around the cards' image views; isIntersected tests a dragged card's
 * centre against it, and getPutToPosition uses that test to pick which end to drop on. Subclass
 * canAdd rules read the installed and main-player flags, so setting them changes which cards fit
 * later.
 */
package com.brateto.hand.game.card;

import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.widget.ImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class MeldBase implements Comparable<MeldBase>, Cloneable, Serializable {
    static final long serialVersionUID = 1984L;

    /**
     * Orientation hints for addCard. A sequence treats NONE the same as TOP; only BOTTOM makes a
     * joker try below the lowest card first.
     */
    public static final int PUT_TO_POSITION_NONE = 0;
    public static final int PUT_TO_POSITION_TOP = 1;
    public static final int PUT_TO_POSITION_BOTTOM = 2;

    public boolean mMainPlayer;
    /**
     * The card the meld was created from; subclasses match suit or value against it.
     */
    public Card mCard = null;
    /**
     * Read by subclass canAdd rules: once installed, jokers and gaps are restricted.
     */
    public boolean installed = false;
    public int mHighlightedColor = 0;

    public MeldBase(Card card) {
        this.mCard = card;
    }

    public abstract boolean isClosed();

    public abstract boolean addCard(final Card card);

    public abstract boolean addCard(final Card card, final int orientation);

    public abstract ArrayList<Card> getCards();

    public abstract boolean canAdd(final Card card);

    public abstract boolean canAddInFuture(Card card);

    public abstract MeldBase copyObject();

    public abstract void replaceCards(final ArrayList<Card> allCards);

    public abstract boolean isReadyToInstall();

    public abstract Card drawJoker(final Card card);

    public abstract boolean canDrawJoker(final Card card);

    protected abstract int getJokerValue();

    public abstract void removeAll(final List<Card> cards);

    /**
     * Sums card scores in getCards order. A joker adds whatever the subclass says it stands for.
     */
    public int getValue() {

        int value = 0;

        for (Card tmpCard : getCards()) {
            if (tmpCard.isJoker()) {
                value += getJokerValue();
            } else {
                // An ace counts 1 only when it is scored first in a sequence, which is where a low
                // ace in slot 1 lands; anywhere else it uses its normal score.
                if (tmpCard.isAce() && this instanceof MeldSequence && value == 0)
                    value += 1;
                else
                    value += tmpCard.getScoreValue();
            }
        }

        return value;
    }

    public boolean isSequence() {
        return true;
    }

    /**
     * Returns true when the centre of the card's view lies strictly inside getRect; points on an
     * edge count as outside.
     */
    public boolean isIntersected(final Card targetCard) {

        Rect rect = getRect();

        int targetX = (int) (targetCard.getImageView().getX() + (targetCard.getImageView().getWidth() / 2));
        int targetY = (int) (targetCard.getImageView().getY() + (targetCard.getImageView().getHeight() / 2));

        Log.d("meld", "rect: (" + rect.left + ", " + rect.top + ", " + rect.right + ", " + rect.bottom + ").  card: (" + targetX + ", " + targetY + ")");

        if (rect.left < targetX && targetX < rect.right) {
            // getRect stores the larger y as top and the smaller as bottom, so the vertical test
            // reads top > y > bottom.
            if (rect.top > targetY && targetY > rect.bottom) {
                return true;
            }
        }

        return false;
    }

    public boolean hasJoker() {

        for (Card tempCard : getCards()) {
            if (tempCard.isJoker())
                return true;
        }

        return false;
    }

    /**
     * Defaults to TOP. It answers BOTTOM only when the card is over the meld and the first card it
     * touches lies in the lower half of getCards.
     */
    public int getPutToPosition(Card sourceCard) {

        int position = PUT_TO_POSITION_TOP;

        if (isIntersected(sourceCard)) {
            int i = 0;
            for (Card tempCard : getCards()) {
                if (tempCard.isIntersected(sourceCard)) {
                    break;
                }
                i++;
            }

            // Example: with 5 cards, a hit at index 1 gives 1 < 2 and so BOTTOM; a hit at index 2,
            // or no hit at all (i stays 5), keeps TOP.
            if (i < (this.getCards().size() / 2)) {
                position = PUT_TO_POSITION_BOTTOM;
            }
        }

        return position;
    }

    /**
     * Needs at least two cards, because it reads indices 0 and 1. The result is cached in
     * mHighlightedColor.
     */
    public int getHighlightedColor() {
        int color;
        // A red first card fixes red at 150. Otherwise red scales with the card value, e.g. value
        // 10 gives 255*10/25 = 102.
        int R = (this.getCards().get(0).getSuit() == Card.SUIT_HEART || this.getCards().get(0).getSuit() == Card.SUIT_DIAMOND) ? 150 : ((255 * this.getCards().get(0).getValue()) / 25);
        int G = (this.getCards().get(1).getSuit() == Card.SUIT_SPADE || this.getCards().get(1).getSuit() == Card.SUIT_CLUB) ? 150 : ((255 * this.getCards().get(1).getValue()) / 25);
        // 6.375 is 255/40, so a meld worth 40 or more gets full blue; a meld worth 20 gives 127.
        int B = (int) Math.min(255, (this.getValue() * 6.375));
        int A = 66;
        color = Color.argb(A, R, G, B);

        mHighlightedColor = color;
        return color;
    }

    /**
     * Bounding box of the card views' top-left corners. Every card is assumed to be the size of
     * the first, and the box is padded by half a card on each side.
     */
    public Rect getRect() {
        float minX = -1;
        float minY = -1;
        float maxX = -1;
        float maxY = -1;
        float width = -1;
        float height = -1;

        for (Card card : getCards()) {
            ImageView imageView = card.getImageView();

            // The first card seeds the min and max values and supplies the card size.
            if (minX == -1) {
                minX = imageView.getX();
                minY = imageView.getY();
                maxX = imageView.getX();
                maxY = imageView.getY();
                width = imageView.getWidth();
                height = imageView.getHeight();
            }

            if (minX > imageView.getX())
                minX = imageView.getX();

            if (minY > imageView.getY())
                minY = imageView.getY();

            if (maxX < imageView.getX())
                maxX = imageView.getX();

            if (maxY < imageView.getY())
                maxY = imageView.getY();

        }

        // Example: cards at x 100 and 160 with width 40 give left = 80 and right = 160 + 40 + 20 =
        // 220.
        int left = (int) (minX - (width / 2));
        int right = (int) (maxX + width + (width / 2));
        int top = (int) (maxY + height + (height / 2));
        int bottom = (int) (minY - (height / 2));

        return new Rect(left, top, right, bottom);
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;

        // Installing clears the highlight on every card; uninstalling leaves highlights as they
        // are.
        if (installed) {
            for (Card card : getCards()) {
                card.setHighlighted(0);
            }
        }
    }

    public boolean isMainPlayer() {
        return mMainPlayer;
    }

    public void setMainPlayer(boolean mainPlayer) {
        mMainPlayer = mainPlayer;
    }

    /**
     * Orders higher-valued melds first, so sorting a list of melds puts the best score at the
     * front.
     */
    @Override
    public int compareTo(MeldBase o) {
        if ((o.getValue()) > this.getValue())
            return 1;
        else if ((o.getValue()) < this.getValue())
            return -1;
        else
            return 0;
    }

    /**
     * Two melds are equal when they are the same concrete class and share at least one card by
     * Card.equals.
     */
    @Override
    public boolean equals(Object em) {

        MeldBase others = (MeldBase) em;

        if (others.getClass() == this.getClass()) {
            for (Card srcCard : others.getCards()) {
                if (getCards().contains(srcCard))
                    return true;
            }
        }

        return false;

    }
}
