/*
 * Represents the person at the device. play() opens a turn, and the UI callbacks
 * didDrawCardFromDeck, didDrawCardFromDiscardedPile and didMoveCard route each gesture to the
 * PlayerActions listener; a throw to the table ends the turn. turnActive, mCardDeck and
 * mDiscardedCard form the shared turn state: a turn allows one draw, and a card taken from the
 * discard pile must leave the hand before a throw is accepted. getSortedMelds finds melds in hand
 * order, and checkInstallation uses it to highlight them, report their score and enable the
 * install control.
 */
package com.brateto.hand.game.player;

import com.brateto.hand.bluetooth.PlayerActions;
import com.brateto.hand.game.card.Card;
import com.brateto.hand.game.card.MeldBase;
import com.brateto.hand.game.card.MeldSequence;
import com.brateto.hand.game.card.MeldValue;
import com.brateto.hand.settings.Settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class PlayerMain extends PlayerBase implements Serializable {
    static final long serialVersionUID = 1984;

    /**
     * Set by play() and cleared only when a card is thrown.
     */
    boolean turnActive;
    /**
     * The card drawn from the deck this turn, null until then.
     */
    public Card mCardDeck;

    public PlayerMain(int position, long playerID, String name, PlayerActions environmentPlayerActionListener) {
        // The displayed name is read from Settings, and no image is set.
        super(position, playerID, Settings.getInstance().getPlayerName(), null, environmentPlayerActionListener);
    }

    @Override
    public boolean canDraw() {
        // Allows one draw per turn: it turns false as soon as either pick is recorded.
        return turnActive && mCardDeck == null && mDiscardedCard == null;
    }

    /**
     * Unlike checkInstallation, this ignores the first-card state.
     */
    public boolean canInstall() {
        if (turnActive) {
            ArrayList<MeldBase> installableMelds = getSortedMelds();

            if (getEnvironmentPlayerActionListener().canInstallMelds(this, installableMelds)) {
                return true;
            }
        }
        return false;

    }

    public void checkCards() {
        // After one delay, asks the listener to check the hand for melds, passing null as the
        // meld.
        getEnvironmentPlayerActionListener().postDelayedRun(new Runnable() {
            @Override
            public void run() {
                PlayerMain.this.getEnvironmentPlayerActionListener().canMeldCards(PlayerMain.this,null);
            }
        },Settings.getInstance().getDelayMs() );
    }

    /**
     * Highlights are cleared first so that cards no longer in a meld lose their color.
     */
    public void checkInstallation() {
        for (Card card : getCards()) {
            card.setHighlighted(0);
        }

        ArrayList<MeldBase> installableMelds = getSortedMelds();
        int score = 0;
        for (MeldBase meld : installableMelds) {
            for (Card card : meld.getCards()) {
                card.setHighlighted(meld.getHighlightedColor());
            }
            score += meld.getValue();
        }


        updateCurrentMeldsScore(score);


        // The control is enabled only off the first card, during the turn, and when the listener
        // accepts the melds found.
        getEnvironmentPlayerActionListener().setEnabled(!isFirstCard() && turnActive && getEnvironmentPlayerActionListener().canInstallMelds(this, installableMelds));
    }

    @Override
    public int compareTo(Object o) {
        return 0;
    }


    /**
     * Draws only while canDraw allows; the listener supplies the card, and the hand is redrawn
     * after 250 ms.
     */
    public void didDrawCardFromDeck(Card card) {

        if (canDraw()) {
            mCardDeck = getEnvironmentPlayerActionListener().drawFromDeck(PlayerMain.this);
            if (mCardDeck != null)
                getEnvironmentPlayerActionListener().postDelayedRun(new Runnable() {
                    @Override
                    public void run() {
                        PlayerMain.this.renderCards();
                    }
                }, 250);
        }
    }


    /**
     * The picked card is remembered because it must be used, or dropped back, before a throw is
     * accepted.
     */
    public void didDrawCardFromDiscardedPile(Card card) {
        if (canDraw()) {
            mDiscardedCard = getEnvironmentPlayerActionListener().drawFromDiscard(PlayerMain.this);
            if (mDiscardedCard != null)
                getEnvironmentPlayerActionListener().postDelayedRun(new Runnable() {
                    @Override
                    public void run() {
                        PlayerMain.this.renderCards();
                    }
                }, 250);
        }
    }

    public void didMoveCard(Card card, boolean toTable, MeldBase meld) {

        // A joker swap is tried before an add. If the swap is refused, only
        // syncCards(false) is called and the move goes no further.
        if (meld != null && meld.canDrawJoker(card) && turnActive) {
            if (getEnvironmentPlayerActionListener().canDrawJoker(this, card)) {
                getEnvironmentPlayerActionListener().drawJoker(this, card);
                return;
            }
            getEnvironmentPlayerActionListener().syncCards(PlayerMain.this, false);
            return;
        } else if (meld != null && meld.canAdd(card) && turnActive) {
            getEnvironmentPlayerActionListener().addCardToMeld(this, card, meld, meld.getPutToPosition(card));
            return;
        }


        if (toTable && turnActive) {

            // Dropping the just-picked discard card back returns it and clears the pick, so
            // canDraw becomes true again.
            if (mDiscardedCard == card) {
                getEnvironmentPlayerActionListener().returnToDiscard(PlayerMain.this, card);
                mDiscardedCard = null;
                return;
            }
            // Not drawn yet gives a reminder; still holding the discard pick shows a message and
            // shakes that card; otherwise the card is thrown and the turn ends.
            if (canDraw()) {
                getEnvironmentPlayerActionListener().remindToDraw();
            } else if (getCards().contains(mDiscardedCard)) {
                getEnvironmentPlayerActionListener().showMessage(null);
                getEnvironmentPlayerActionListener().shocking(mDiscardedCard);
            } else {

                getEnvironmentPlayerActionListener().throwCard(PlayerMain.this, card);
                getEnvironmentPlayerActionListener().setEnabled(false);
                turnActive = false;

                if (isFirstCard())
                    setFirstCard(false);

                return;
            }
            // Snaps the card back into the hand after a refused table drop.
            getEnvironmentPlayerActionListener().syncCards(PlayerMain.this, false);
            return;
        }

        // Any other move, such as reordering within the hand, just redraws.
        renderCards();

    }

    /**
     * Scans the hand left to right: from each card not already in a meld, it grows one sequence
     * meld and one value meld over the following cards, keeps whichever is ready to install (the
     * sequence first), and resumes past the cards taken.
     */
    public ArrayList<MeldBase> getSortedMelds() {
        ArrayList<MeldBase> allMelds = new ArrayList<>();
        int startPos = 0;
        for (int j = 0; j < getCards().size(); j++) {
            Card c = getCards().get(j);
            boolean found = false;
            for (MeldBase meld : allMelds) {
                if (meld.getCards().contains(c)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                MeldSequence sequenceMeld = new MeldSequence(getCards().get(j));
                sequenceMeld.setMainPlayer(true);
                MeldValue valueMeld = new MeldValue(getCards().get(j));
                valueMeld.setMainPlayer(true);
                // Off the first card, the scan starts after j and not before startPos; on the
                // first card it starts at 0 and never stops early.
                int i = isFirstCard() ? 0 : Math.max(j + 1, startPos);
                for (; i < getCards().size(); i++) {

                    Card c2 = getCards().get(i);
                    boolean seqLoaded = sequenceMeld.addCard(c2);
                    boolean valueLoaded = valueMeld.addCard(c2);

                    if (!isFirstCard() && !seqLoaded && !valueLoaded)
                        break;
                }
                // startPos becomes j plus the meld size; e.g. a 3-card meld found at j=2 gives 5.
                if (sequenceMeld.isReadyToInstall()) {
                    sequenceMeld.setInstalled(false);
                    allMelds.add(sequenceMeld);
                    startPos = j + sequenceMeld.getCards().size();
                } else if (valueMeld.isReadyToInstall()) {
                    valueMeld.setInstalled(false);
                    allMelds.add(valueMeld);
                    startPos = j + sequenceMeld.getCards().size();
                }


            }


        }
        // Sorted by MeldBase's own ordering.
        Collections.sort(allMelds);

        return allMelds;
    }

    public boolean installMelds() {

        if (turnActive) {
            // Both null means nothing has been drawn yet this turn.
            if (mCardDeck == mDiscardedCard && mCardDeck == null) {
                getEnvironmentPlayerActionListener().showMessage("يجب ان تسحب قبل التنزيل");
                getEnvironmentPlayerActionListener().remindToDraw();
                return false;
            } else {
                ArrayList<MeldBase> installableMelds = getSortedMelds();
                if (getEnvironmentPlayerActionListener().canInstallMelds(this, installableMelds)) {
                    getEnvironmentPlayerActionListener().installMelds(this, installableMelds);

                    // Disables the install control, then rechecks the hand after one delay.
                    getEnvironmentPlayerActionListener().setEnabled(false);
                    checkCards();
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void play() {
        // Clearing both picks makes canDraw true for the new turn.
        turnActive = true;
        mDiscardedCard = null;
        mCardDeck = null;

    }

    /**
     * The hand is refreshed at once; highlights and score follow after one delay. checkCards runs
     * only when installed and the smart helper is on.
     */
    public void renderCards() {
        getEnvironmentPlayerActionListener().syncCards(PlayerMain.this, true);
        getEnvironmentPlayerActionListener().postDelayedRun(new Runnable() {
            @Override
            public void run() {
                PlayerMain.this.checkInstallation();
                if (PlayerMain.this.isInstalled() && Settings.getInstance().isSmartHelperEnabled()) {
                    PlayerMain.this.checkCards();

                }
            }
        }, Settings.getInstance().getDelayMs());

    }


}
