/*
 * Keeps a same-suit run in a fixed array indexed by card value, so getCards, gap checks and
 * scoring all follow slot order. Slot 1 holds an ace played low. An ace or joker that started the
 * meld has no slot until a second card arrives, and then canAdd and addCard decide where it goes.
 * canAdd tries a placement in the array, checks the gaps and undoes it; addCard makes the
 * placement for real and re-adds any joker it displaces. The installed and main-player flags
 * tighten the allowed gap, and canAddInFuture and copyObject clear them while testing or replaying
 * cards.
 */
package com.brateto.hand.game.card;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MeldSequence extends MeldBase implements Serializable {

    static final long serialVersionUID = 1984L;

    /**
     * Slot index equals card value, except that slot 1 holds a low ace. Empty slots are null.
     */
    public Card[] mSeqCards = new Card[20];

    public MeldSequence(Card card) {
        super(card);

        // An ace or joker start card is left out of the array: an ace's slot depends on the next
        // card, and a joker's slot depends on the run around it.
        if (!card.isAce() && !card.isJoker()) {
            mSeqCards[card.getValue()] = card;
        }
    }

    @Override
    public boolean isSequence() {
        return true;
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public boolean canAdd(final Card card) {


        boolean result = true;
        int temp_index = 0;

        // A sequence holds at most one joker.
        if (card.isJoker()) {
            if (hasJoker()) {
                return false;
            }

            // Once installed, a joker may only join a meld of at least two cards.
            if (this.isInstalled())
                return (getCards().size() >= 2);
            else
                return true;
        }

        //In case of sequence, the suit must be the same
        if (card.getSuit() != this.mCard.getSuit())
            return false;

        //res - this.seqCards[card.getValue()] - is either a Joker, which is available for exchange, or a card already in place
        Card res = this.mSeqCards[card.getValue()];

        // An occupied slot accepts the card only if the occupant is a joker, which addCard then
        // displaces and re-adds.
        if (res != null) {
            if (res.isJoker())
                result = true;
            else
                result = false;
        } else {
            // A start ace gets a trial slot: low (slot 1) when the new card is THREE or below,
            // otherwise its own high slot.
            if (this.getCards().size() == 0 && this.mCard.isAce()) {

                if (card.getValue() <= Card.VALUE_THREE) {
                    this.mSeqCards[1] = this.mCard;
                    temp_index = 1;
                } else {
                    this.mSeqCards[this.mCard.getValue()] = this.mCard;
                    temp_index = this.mCard.getValue();
                }
            }

            // A new ace goes low when the lowest held card is FOUR or below.
            if (card.isAce() && getCards().size() > 0 && this.getCards().get(0).getValue() <= Card.VALUE_FOUR) {
                this.mSeqCards[1] = card;
                temp_index = 1;
            } else {
                // A second ace cannot share the slot the start ace was just given.
                if (this.mSeqCards[card.getValue()] != null)
                    result = false;
                this.mSeqCards[card.getValue()] = card;
            }

            // Walks the filled slots in order and rejects the card if any two neighbours are
            // further apart than threshold.
            int last = -1;
            for (int i = 0; i < mSeqCards.length; ++i) {


                if (mSeqCards[i] != null && last == -1) {
                    last = i;
                    continue;
                }

                if (mSeqCards[i] == null) {
                    continue;
                }

                //Threshold - the largest allowed distance between two neighbouring cards of the sequence.
                // for example a distance of 2 leaves one empty spot to be filled later.
                int threshold = 2;

                //An installed meld or a meld of the main player allows no empty spots
                if (this.isInstalled() || this.isMainPlayer()) {
                    threshold = 1;
                }


                // Example: 5 and 6 held and 8 added gives slots 5, 6 and 8. The gap 8 - 6 = 2
                // passes normally but fails for an installed or main-player meld.
                if (i - last > threshold) {
                    result = false;
                    break;
                }

                last = i;
            }

            // Undoes the trial placements so canAdd leaves the array as it found it.
            mSeqCards[card.getValue()] = null;
            mSeqCards[temp_index] = null;
        }

        return result;
    }

    /**
     * Tests against the loosest rules (one gap allowed, joker always allowed) by clearing both
     * flags for the call and then restoring them.
     */
    @Override
    public boolean canAddInFuture(Card card) {
        boolean main = isMainPlayer();
        boolean ins = isInstalled();

        mMainPlayer = false;
        installed = false;

        boolean result = canAdd(card);
        mMainPlayer = main;
        installed = ins;

        return result;
    }

    @Override
    public boolean addCard(final Card card) {
        return addCard(card, PUT_TO_POSITION_NONE);
    }

    @Override
    public boolean addCard(final Card card, final int orientation) {

        Card toCard;
        int bottom_index = -1;
        int top_index = -1;

        if (this.canAdd(card)) {


            if (card.isJoker()) {

                // A start ace with no slot yet is put low, so the joker can extend the run from
                // it.
                if (getCards().size() == 0) {
                    if (this.mCard.isAce()) {
                        mSeqCards[1] = this.mCard;
                    } else if (this.mCard.isJoker()) {
                        Card c = this.mCard;
                        mCard = card;
                        mSeqCards[this.mCard.getValue()] = this.mCard;
                        return addCard(c, orientation);
                    }
                }

                // The first single-slot gap between filled slots gets the joker, e.g. 5 and 7 held
                // puts it in 6.
                for (int i = 0; i < mSeqCards.length; ++i) {

                    if (mSeqCards[i] != null) {
                        if (top_index != -1 && i - top_index == 2) {
                            mSeqCards[i - 1] = card;
                            return true;
                        } else if (bottom_index == -1) {
                            bottom_index = i;
                        }

                        top_index = i;
                    }
                }

                // With no gap, the joker extends above the top unless the top is already the ace
                // slot or BOTTOM was asked for; otherwise it goes below the lowest card.
                if (top_index < Card.VALUE_ACE && orientation != PUT_TO_POSITION_BOTTOM) {
                    mSeqCards[1 + top_index] = card;
                } else {
                    // Slot 1 is the lowest slot, so a run that already starts there cannot extend
                    // downward.
                    if (bottom_index > 1)
                        mSeqCards[-1 + bottom_index] = card;
                    else
                        return false;
                }

                return true;
            }

            // A real card replaces a joker start card; the joker is re-added, preferring the low
            // end.
            if (this.mCard.isJoker()) {
                Card c = this.mCard;
                mCard = card;
                mSeqCards[this.mCard.getValue()] = this.mCard;
                return addCard(c, PUT_TO_POSITION_BOTTOM);
            }

            // Any joker sitting in the target slot; canAdd lets only a joker be displaced.
            toCard = this.mSeqCards[card.getValue()];

            if (this.getCards().size() == 0 && mCard.isAce()) {
                if (card.getValue() <= Card.VALUE_THREE) {
                    mSeqCards[1] = this.mCard;
                } else {
                    mSeqCards[mCard.getValue()] = this.mCard;
                }
            }

            if (card.isAce() && getCards().size() > 0 && this.getCards().get(0).getValue() <= Card.VALUE_FOUR) {
                mSeqCards[1] = card;
            } else {
                mSeqCards[card.getValue()] = card;
            }

            // The displaced joker is placed again, filling a gap or extending an end.
            if (toCard != null) {
                addCard(toCard, orientation);
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean canDrawJoker(final Card card) {

        if (this.mCard.getSuit() != card.getSuit())
            return false;

        int i = 0;
        for (Card c : this.mSeqCards) {

            if (c != null && c.isJoker() && card.getValue() == i)
                return true;

            ++i;
        }
        return false;
    }

    @Override
    public Card drawJoker(final Card card) {

        if (!this.canDrawJoker(card))
            return null;

        Card joker = null;

        int i = 0;
        for (Card c : this.mSeqCards) {

            if (c != null && c.isJoker() && card.getValue() == i) {
                joker = c;
                // Swaps in place: the real card takes the joker's slot and the joker is returned
                // to the caller.
                mSeqCards[i] = card;
                break;
            }

            ++i;
        }

        return joker;
    }

    /**
     * Builds a new list in ascending slot order, so changing the returned list does not change the
     * meld.
     */
    @Override
    public ArrayList<Card> getCards() {
        ArrayList<Card> result = new ArrayList<>();

        for (int i = 0; i < mSeqCards.length; ++i) {
            if (mSeqCards[i] != null) {
                result.add(mSeqCards[i]);
            }
        }

        return result;
    }

    /**
     * Swaps each held reference for the equal instance in allCards. Every held card must be found
     * there, or get(-1) throws.
     */
    @Override
    public void replaceCards(final ArrayList<Card> allCards) {

        mCard = allCards.get(allCards.indexOf(mCard));

        for (int i = 0; i < mSeqCards.length; i++) {
            if (mSeqCards[i] != null) {
                mSeqCards[i] = allCards.get(allCards.indexOf(mSeqCards[i]));
            }
        }

    }

    @Override
    public String toString() {
        String seq = "";
        for (int i = 0; i < mSeqCards.length; ++i) {
            if (mSeqCards[i] != null) {
                seq += mSeqCards[i].toString() + "|";
            }
        }
        return seq + ", " + this.getValue();
    }

    /**
     * A joker scores by the slot it fills: the ace slot gives 11, slots above NINE and below ACE
     * give 10, and any other slot gives its number, e.g. slot 7 gives 7.
     */
    @Override
    protected int getJokerValue() {
        for (int i = 0; i < mSeqCards.length; ++i) {
            if (mSeqCards[i] != null && mSeqCards[i].isJoker()) {
                if (i == Card.VALUE_ACE)
                    return 11;
                if (i > Card.VALUE_NINE && i < Card.VALUE_ACE)
                    return 10;

                return i;
            }
        }

        return 0;
    }

    /**
     * Ready when at least three cards sit in consecutive slots with no gap between any two.
     */
    @Override
    public boolean isReadyToInstall() {

        int count = 0;
        int top_index = -1;
        if (isSequence()) {
            for (int i = 0; i < mSeqCards.length; ++i) {
                if (mSeqCards[i] != null) {

                    if (top_index != -1 && (i - top_index) > 1)
                        return false;

                    ++count;
                    top_index = i;
                }
            }

            return count >= 3;
        }

        return false;
    }

    /**
     * Clears every slot holding a card equal to one in the list.
     */
    @Override
    public void removeAll(List<Card> cards) {

        for (Card card : cards) {
            for (int i = 0; i < mSeqCards.length; ++i) {
                if (mSeqCards[i] != null && mSeqCards[i].equals(card)) {
                    mSeqCards[i] = null;
                }
            }
        }

    }

    /**
     * Rebuilds by replaying addCard, so every real card passes canAdd again. The start card is
     * skipped by identity. A joker, and a start ace that no real card placed, keep their slots,
     * which replaying them would not always give them.
     */
    @Override
    public MeldBase copyObject() {

        Card src = this.mCard;
        MeldSequence ms = new MeldSequence(src);

        for (Card c : getCards()) {
            if (src == c || c.isJoker())
                continue;

            ms.addCard(c);
        }
        for (int i = 0; i < mSeqCards.length; ++i) {
            if (mSeqCards[i] != null && !ms.getCards().contains(mSeqCards[i]))
                ms.mSeqCards[i] = mSeqCards[i];
        }

        // Flags are copied only after the replay, so replayed cards were checked under the loose
        // default rules and were not rejected for gaps.
        ms.installed = isInstalled();
        ms.setMainPlayer(isMainPlayer());

        return ms;
    }
}
