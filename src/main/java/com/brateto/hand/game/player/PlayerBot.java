/*
 * Runs a computer-controlled player's turn. play() takes either the top discard card or a deck
 * card, then starts the AI strategy on a new thread; the strategy was built with this bot as its
 * finish listener, and onAIfinish then commits the draw, installs or groups melds, lays off cards
 * and throws one. The two methods share mDiscardedCard: when the AI result leaves the picked
 * discard card unused, onAIfinish posts play() again with the field still set, and that second
 * call drops the card from the hand and draws from the deck instead. Pacing comes from
 * Thread.sleep and postDelayedRun with the delay held in Settings.
 */
package com.brateto.hand.game.player;

import android.util.Log;

import com.brateto.hand.bluetooth.PlayerActions;
import com.brateto.hand.ai.AiFinishListener;
import com.brateto.hand.ai.AiGreedyTask;
import com.brateto.hand.ai.AiPeriodicTask;
import com.brateto.hand.ai.AiSearchTask;
import com.brateto.hand.ai.AiTaskBase;
import com.brateto.hand.game.card.Card;
import com.brateto.hand.game.card.MeldBase;
import com.brateto.hand.settings.Settings;

import java.io.Serializable;
import java.util.ArrayList;

public class PlayerBot extends PlayerBase implements AiFinishListener ,Serializable {
    static final long serialVersionUID = 1984;
    /**
     * Counts every call to play(), including the replay that swaps an unused discard pick for a
     * deck draw.
     */
    int turnCount = 0;
    /**
     * Chosen by level in the seated constructor; being transient, it is not written out when the
     * bot is serialized.
     */
    transient AiTaskBase aiStrategy;

    /**
     * Builds a roster bot with no seat (-1), no ID (-1) and no action listener; it always gets the
     * periodic strategy, whatever its level.
     */
    public PlayerBot(String name, String imageResource,int level) {
        super(-1,-1,name, imageResource,null);
        aiStrategy = new AiPeriodicTask(this, this);
        setLevel(level);

    }

    public PlayerBot(int position, long playerID, String name,String imageResource, int level, PlayerActions environmentPlayerActionListener) {
        super(position, playerID, name, imageResource,environmentPlayerActionListener);
        setLevel(level);
        // Level 5 selects the search strategy, level 4 the greedy one, and any other level the
        // periodic one.
        aiStrategy =level==5?new AiSearchTask(this,this):level==4?new AiGreedyTask(this,this): new AiPeriodicTask(this, this);
    }

    /**
     * Only an installed bot swaps: the first hand card that the listener accepts is traded for a
     * table joker. Returns true when a swap happened, so callers skip their own sync and wait
     * three delays instead of one.
     */
    private boolean handleJoker() {

        if(isInstalled()) {
            Card swapCard = null;
            for (Card card : getCards())
                if (getEnvironmentPlayerActionListener().canDrawJoker(this, card)) {
                    swapCard = card;
                    break;
                }

            if (swapCard != null) {
                getEnvironmentPlayerActionListener().drawJoker(this, swapCard);
                return true;
            }
        }
        return false;

    }

    /**
     * Orders bots by level, highest first, then by name in reverse order; e.g. this bot at level 5
     * against one at level 4 gives -1, so this bot comes first. Against any object that is not a
     * PlayerBot it returns -1, so the bot sorts ahead.
     */
    @Override
    public int compareTo(Object b) {
        if (b instanceof PlayerBot) {
            PlayerBase playerB = (PlayerBot) b;
            if (playerB.getLevel() > getLevel())
                return 1;
            else if (playerB.getLevel() < getLevel())
                return -1;
            else
                return playerB.getName().compareTo(getName());
        } else return -1;
    }

    @Override
    public void onAIfinish(ArrayList<MeldBase> melds, ArrayList<Card> closedCards, Card _throwCard) {

        // False on the first card or with null melds, and in those cases the listener is never
        // asked.
        boolean canInstall = !isFirstCard() && (melds != null) && getEnvironmentPlayerActionListener().canInstallMelds(this, melds);
        if (mDiscardedCard != null) {
            boolean discardedIsInMelds = false;

            // The picked card counts as used only if it sits in a meld that is ready to install
            // and the whole set of melds can be installed.
            if (melds != null && canInstall)
                for (MeldBase meldBase : melds) {
                    if (meldBase.isReadyToInstall() && meldBase.getCards().contains(mDiscardedCard)) {
                        discardedIsInMelds = true;
                        break;
                    }
                }
            // the picked discarded card is not used: replay the turn, which draws from the deck instead
            if (isInstalled() && !discardedIsInMelds ? !closedCards.contains(mDiscardedCard) : !discardedIsInMelds) {
                // The post to the card's view runs play() on the UI thread; the return means
                // nothing is installed or thrown on this pass.
                mDiscardedCard.getImageView().post(new Runnable() {
                    @Override
                    public void run() {
                        PlayerBot.this.play();
                    }
                });
                return;
            }
            // Otherwise the discard draw is committed on the UI thread, and the pause lets it show
            // before melds appear.
            mDiscardedCard.getImageView().post(new Runnable() {
                @Override
                public void run() {
                    getEnvironmentPlayerActionListener().drawFromDiscard(PlayerBot.this);
                    getEnvironmentPlayerActionListener().syncCards(PlayerBot.this, false);
                }
            });
            try {
                Thread.sleep(Settings.getInstance().getDelayMs());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            Thread.sleep(Settings.getInstance().getDelayMs());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (melds != null && canInstall) {
            getEnvironmentPlayerActionListener().installMelds(this, melds);

            try {
                Thread.sleep(Settings.getInstance().getDelayMs());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }else if (melds != null) {
            for (MeldBase meldBase : melds){
                getCards().removeAll(meldBase.getCards());
                getCards().addAll(0,meldBase.getCards());
            }
        }

        // Each pass lays off at most one card and then restarts the scan, because the hand has
        // changed; visited stops a card from being offered twice, and the loop ends after a pass
        // that adds nothing. Jokers are held back unless three or fewer cards remain.
        if (isInstalled()) {
            ArrayList<Card> visited = new ArrayList<>();
            boolean putCard = true;
            while (putCard) {
                putCard = false;
                try {
                    Thread.sleep(Settings.getInstance().getDelayMs());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                for (Card card : getCards()) {
                    if (!visited.contains(card) && (!card.isJoker() || getCards().size() <= 3)) {

                        if (getEnvironmentPlayerActionListener().canAddToMeld(this, card)) {
                            putCard = true;
                            getEnvironmentPlayerActionListener().addCardToMeld(this, card, null, 1);
                            visited.add(card);
                            break;
                        }
                    }
                }
            }
        }

        try {
            Thread.sleep(Settings.getInstance().getDelayMs() * 2);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The picked card should have left the hand by now, so its presence is logged; the field
        // is cleared either way so the next play() takes the normal path.
        if (mDiscardedCard != null) {
            if (getCards().contains(mDiscardedCard))
                Log.e("AI", "the discardec card is still with the player's card " + mDiscardedCard.toString());
            mDiscardedCard = null;
        }
        if (isFirstCard())
            setFirstCard(false);
        // Throws the AI's chosen card if it is still held, otherwise the first card in the hand,
        // for instance when the chosen card went into a meld.
        if (getCards().contains(_throwCard)) {
            getEnvironmentPlayerActionListener().throwCard(this, _throwCard);
        } else {
            getEnvironmentPlayerActionListener().throwCard(this, getCards().get(0));
        }
    }

    @Override
    public void play() {
        turnCount++;
        setMyTurn(true);
        // Set only on the replay that onAIfinish posts: the unused discard pick is dropped and a
        // deck card drawn instead.
        if (mDiscardedCard != null) {
            getCards().remove(mDiscardedCard);
            mDiscardedCard = null;
            getEnvironmentPlayerActionListener().drawFromDeck(this);
            boolean joker = handleJoker();
            if (!joker)
                getEnvironmentPlayerActionListener().syncCards(this, false);

            // The AI starts after one delay, or three when a joker swap has to play out.
            getEnvironmentPlayerActionListener().postDelayedRun(new Runnable() {
                @Override
                public void run() {
                    new Thread(aiStrategy).start();
                }
            }, joker?  Settings.getInstance().getDelayMs()*3: Settings.getInstance().getDelayMs());

        } else {
            // pickCard may return null, which leads to the deck draw below.
            mDiscardedCard = getEnvironmentPlayerActionListener().pickCard(this);
            if (mDiscardedCard != null) {
                // The card joins the hand at once, but the draw from the discard pile is committed
                // only in onAIfinish, once the AI has shown it is used.
                getCards().add(mDiscardedCard);

                new Thread(aiStrategy).start();
            } else {
                getEnvironmentPlayerActionListener().drawFromDeck(this);
                    boolean joker= handleJoker();
                    if (!joker)
                        getEnvironmentPlayerActionListener().syncCards(this, false);
                getEnvironmentPlayerActionListener().postDelayedRun(new Runnable() {
                    @Override
                    public void run() {
                        new Thread(aiStrategy).start();
                    }
                }, joker?  Settings.getInstance().getDelayMs()*3: Settings.getInstance().getDelayMs());
            }
        }


    }


}
