/*
 * Holds cards of one value in distinct suits, up to four, with at most one joker, in a list kept
 * in insertion order. canAdd enforces these rules and addCard appends only when they pass;
 * drawJoker swaps the joker for the real card it stands for once the meld is full. Once installed,
 * a joker may only fill the fourth place, and isClosed reports a full, joker-free, installed set.
 */
package com.brateto.hand.game.card;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MeldValue extends MeldBase implements Serializable {

    static final long serialVersionUID = 1984L;

    public ArrayList<Card> mCards = new ArrayList<>();

    public MeldValue(Card card) {
        super(card);
        mCards.add(card);
    }

    @Override
    public boolean isClosed() {

        Card anyJoker = null;

        for (Card c : mCards) {
            if (c.isJoker()) {
                anyJoker = c;
                break;
            }
        }

        return isInstalled() && mCards.size() == 4 && anyJoker == null;
    }

    /**
     * Only one joker is allowed per meld.
     */
    @Override
    public boolean canAdd(final Card card) {

        if (card.isJoker() && hasJoker())
            return false;

        if (card.isJoker()) {
            // When installed, a joker may only join as the fourth card.
            if (isInstalled()) {
                return mCards.size() == 3;
            }
            else
                return true;
        }

        // A real card needs a free place, the start card's value and a suit no real card already
        // holds.
        if (mCards.size() < 4 && card.getValue() == this.mCard.getValue()) {
            boolean result = true;
            for (Card c : mCards) {
                if (!c.isJoker() && c.getSuit() == card.getSuit()) {
                    result = false;
                    break;
                }
            }
            return result;
        }

        return false;
    }

    @Override
    public boolean canAddInFuture(Card card) {
        return canAdd(card);
    }

    @Override
    public boolean addCard(final Card card) {
        if (canAdd(card)) {
            mCards.add(card);
            return true;
        }

        return false;
    }

    @Override
    public boolean addCard(final Card card, final int orientation) {
        return addCard(card);
    }

    /**
     * Needs the same value, no held card of that suit, a joker present and all four places filled.
     */
    @Override
    public boolean canDrawJoker(final Card card) {

        if (this.mCard.getValue() != card.getValue())
            return false;

        boolean jokerFound = false;
        for (Card c : mCards) {
            if (c.getSuit() == card.getSuit())
                return false;
            else if (c.isJoker()) {
                jokerFound = true;
            }
        }

        return jokerFound && getCards().size() == 4;
    }

    @Override
    public Card drawJoker(final Card card) {

        if (!canDrawJoker(card))
            return null;

        Card jokerCard = null;

        for (Card c : mCards) {
            if (c.isJoker()) {
                jokerCard = c;
                break;
            }
        }

        // The joker leaves the list and the real card is appended at the end, so card order
        // changes.
        mCards.remove(jokerCard);

        mCards.add(card);

        return jokerCard;
    }

    /**
     * Returns the live list, so callers that change it change the meld.
     */
    @Override
    public ArrayList<Card> getCards() {
        return mCards;
    }

    /**
     * A joker scores as the start card's score value.
     */
    @Override
    protected int getJokerValue() {
        return mCard.getScoreValue();
    }

    /**
     * Three or more cards make the set installable.
     */
    @Override
    public boolean isReadyToInstall() {
        return mCards.size() > 2;
    }

    @Override
    public void removeAll(List<Card> cards) {
        mCards.removeAll(cards);
    }

    /**
     * Builds a new list of the matching instances from allCards; every held card must be found
     * there, or get(-1) throws.
     */
    @Override
    public void replaceCards(final ArrayList<Card> allCards) {

        mCard = allCards.get(allCards.indexOf(mCard));

        ArrayList<Card> tempCards = new ArrayList<>();
        for (Card c : mCards) {
            tempCards.add(allCards.get(allCards.indexOf(c)));
        }

        mCards = tempCards;

    }

    /**
     * Rebuilds by replaying addCard with both flags still false, so a joker can rejoin whatever
     * the size. The flags are copied afterwards.
     */
    @Override
    public MeldBase copyObject() {

        Card src = this.mCard;
        MeldValue mv = new MeldValue(src);

        for (Card c : getCards()) {
            if (src == c)
                continue;

            mv.addCard(c);
        }

        mv.installed = isInstalled();
        mv.setMainPlayer(isMainPlayer());

        return mv;
    }

    @Override
    public String toString() {

        String text = "";
        for (Card c : getCards()) {
            text += c.toString() + "|";
        }

        return text + ", " + this.getValue();
    }
}
