/*
 * Runs a four-seat card game one round at a time, with the local main player at the bottom and
 * right, top and left seats that are either rebuilt as bots or kept as passed in. A round starts
 * only when readyCount reaches zero through onReady. startRound shuffles a fresh deck, and
 * dealCards then hands out cards one every 64 ms until each hand is full, after which the current
 * player plays. Player actions arrive through the PlayerActions methods and are mapped to this
 * controller's own player objects by resolveLocalPlayer. They update the model, then schedule view
 * refreshes and event dispatch on the fragment's handler through postDelayedRun. throwCard leads
 * to endTurn, which either records a ScoreBoard when a hand is empty or passes the turn on.
 */
package com.brateto.hand.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.brateto.hand.GameFragment;
import com.brateto.hand.events.EventDispatcher;
import com.brateto.hand.bluetooth.scoring.ScoreBoard;
import com.brateto.hand.game.card.Card;
import com.brateto.hand.game.card.Deck;
import com.brateto.hand.game.card.DiscardedPile;
import com.brateto.hand.game.card.MeldBase;
import com.brateto.hand.game.player.PlayerBase;
import com.brateto.hand.game.player.PlayerBluetoothClient;
import com.brateto.hand.game.player.PlayerBot;
import com.brateto.hand.game.player.PlayerClient;
import com.brateto.hand.game.player.PlayerMain;
import com.brateto.hand.game.player.PlayerNetBase;
import com.brateto.hand.game.player.PlayerNone;
import com.brateto.hand.game.policy.PolicyBase;
import com.brateto.hand.settings.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RoundController implements PlayerActions
{
    /**
     * Replaced by a new Deck in every startRound, and the old one is disposed first; it is also
     * refilled from the discard pile by recycleDiscardPile.
     */
    protected Deck deck;
    /**
     * A new pile is created in every startRound; its top card is what pickCard and drawFromDiscard
     * see.
     */
    protected DiscardedPile discardedPile;
    /**
     * Index into players of the seat whose turn it is, advanced modulo the seat count by
     * nextPlayer. startRound does not change it, so dealing ends with play starting at whatever
     * seat it already points to.
     */
    protected int currentIndex = 0;
    protected GameRenderer view;
    /**
     * One ScoreBoard is added per finished round; startRound compares its size with
     * policy.maxNumberOfRounds to decide on game over.
     */
    protected ArrayList<ScoreBoard> roundResults = new ArrayList<>();
    protected PolicyBase policy;
    /**
     * Set only by reset; once true, postDelayedRun refuses new tasks.
     */
    protected boolean disposed = false;
    /**
     * Number of participants that still have to report ready, and startRound does nothing unless
     * it is zero. The constructor counts each non-bot seat, endTurn sets it to 1 plus the client
     * players after a round, and removeEmptyPlayers recounts it from the PlayerNetBase seats.
     */
    public int readyCount = 0;

    /**
     * Player who last drew this turn. A second draw by the same player returns null until
     * throwCard or returnToDiscard clears the field.
     */
    private PlayerBase lastDrawPlayer = null;


    /**
     * Seat order is bottom, right, top, left, and this list order is also the turn order used by
     * nextPlayer and the dealing order used by dealCards.
     */
    protected ArrayList<PlayerBase> players = new ArrayList<>();

    protected EventDispatcher events;

    public RoundController(GameRenderer v, PlayerBase right, PlayerBase top, PlayerBase left, PolicyBase policy)
    {
        view = v;
        readyCount = 0;
        // The local player always gets index 0 and ID 1. resolveLocalPlayer and getMainPlayer rely
        // on this seat being a PlayerMain.
        players.add(new PlayerMain(PlayerBase.POSITION_BOTTOM, 1, "", this));
        // A bot seat is replaced by a new PlayerBot that copies name, image and level, taking IDs
        // 2, 3 and 4 by seat. Any other seat object is reused, moved to its position, given this
        // controller as its action listener and counted as one more participant to wait for.
        if ((right != null) && (right instanceof PlayerBot))
            players.add(new PlayerBot(PlayerBase.POSITION_RIGHT, 2, right.getName(), right.getImage(), right.getLevel(), this));
        else
        {
            right.setPosition(PlayerBase.POSITION_RIGHT);
            right.setEnvironmentPlayerActionListener(this);
            players.add(right);
            readyCount++;
        }
        if ((top != null) && (top instanceof PlayerBot))
            players.add(new PlayerBot(PlayerBase.POSITION_TOP, 3, top.getName(), top.getImage(), top.getLevel(), this));
        else
        {
            top.setPosition(PlayerBase.POSITION_TOP);
            top.setEnvironmentPlayerActionListener(this);
            players.add(top);
            readyCount++;
        }
        if ((left != null) && (left instanceof PlayerBot))
            players.add(new PlayerBot(PlayerBase.POSITION_LEFT, 4, left.getName(), left.getImage(), left.getLevel(), this));
        else
        {
            left.setPosition(PlayerBase.POSITION_LEFT);
            left.setEnvironmentPlayerActionListener(this);
            players.add(left);
            readyCount++;
        }
        this.policy = policy;
        // The dispatcher receives the same players list object that this controller keeps.
        events = new EventDispatcher(players);

    }

    /**
     * this method deal with cards between players
     *
     * @param cardIndex the card index that we want to deal to the player
     */
    private void dealCards(final int cardIndex)
    {
        try
        {
            //when we reach to the max number of the card for any player, we should start to play!
            if (cardIndex >= (this.policy.numberOfCardPerPlayer() * this.players.size()))
            {
                // The round is fully dealt at numberOfCardPerPlayer times the seat count, for
                // example 14 × 4 = 56 with PolicyJordan. At that point only the main player's hand
                // is sorted and redrawn before the current seat starts.
                if (this.getMainPlayer() != null)
                {
                    Collections.sort(this.getMainPlayer().getCards());
                    this.view.refreshPlayer(this.getMainPlayer());
                }

                this.getCurrentPlayer().play();
                this.getCurrentPlayer().setMyTurn(true);
                this.getEvents().onChangePlayerTurn(this.getCurrentPlayer());
            } else
            {

                // Cards go round-robin over the seat list, so with four seats cardIndex 5 goes to
                // index 1, the right seat.
                PlayerBase player = this.players.get(cardIndex % this.players.size());
                Card card = this.deck.pop();

                // If the hand already contains an equal card, that card goes back to the end of
                // the deck list and the next one is popped instead, with a single retry.
                if (player.getCards().contains(card))
                {
                    this.deck.getCards().add(card);
                    card = this.deck.pop();
                }
                player.addCard(card);
                //noinspection ConstantConditions
                this.view.showDealtCard(player, card);
                //noinspection Convert2Lambda
                this.postDelayedRun(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dealCards(cardIndex + 1);
                    }
                }, 64);


            }
        } catch (Exception ex)
        {
            // Any failure ends the dealing chain after printing the stack trace.
            ex.printStackTrace();
        }
    }

    /**
     * Starts dealing the cards to the players.
     *
     * @param activity the activity
     */
    private void startDealing(Activity activity)
    {
        this.dealCards(0);
    }

    private PlayerBase previousPlayer()
    {
        // Wraps at the start of the list, so currentIndex 0 gives the last seat (index 3 with four
        // seats); currentIndex itself is not changed.
        int index = this.currentIndex - 1;
        if (index < 0)
            index = this.players.size() - 1;
        return this.players.get(index);
    }


    private PlayerBase nextPlayer()
    {
        // This moves the turn as well as returning the new current player; with four seats index 3
        // goes to 0.
        this.currentIndex = (this.currentIndex + 1) % this.players.size();
        return this.players.get(this.currentIndex);
    }

    @Override
    public Card pickCard(PlayerBase player)
    {
        try
        {
            // The top card is only looked at, not removed, and any exception from peek gives null.
            return this.discardedPile.peek();
        } catch (Exception ex)
        {
            return null;
        }
    }

    @Override
    public void remindToDraw()
    {
        // Clears the failure display, then passes the deck's top card to view.shocking.
        view.showFailure(null, null);
        view.shocking(deck.peek());
    }

    public void startRound(final Activity activity)
    {
        // Waits until every counted participant has called onReady; onReady calls this method
        // again when the count reaches zero.
        if (readyCount != 0)
            return;

        // Start-of-round event is dispatched before the game-over check, so it also fires on the
        // call that ends the game.
        getEvents().onStartRound();

        // The game ends once the recorded rounds reach the policy limit, which is 9 for both
        // policies here.
        if (this.roundResults.size() >= this.policy.maxNumberOfRounds())
        {
            this.view.showGameOver();
        } else
        {
            // Resets per-round policy state before the minimum is shown; PolicySuadi goes back to
            // 51 here.
            this.policy.onStart();
            this.view.showMinScore(this.policy.minScoreToInstall());
            for (PlayerBase player : this.players)
                player.clean();

            this.discardedPile = new DiscardedPile();
            // The previous round's deck is disposed before it is replaced.
            if (this.deck != null)
                this.deck.dispose();
            this.deck = new Deck();
            this.deck.shuffle(activity);
            this.view.resetTable();


            //noinspection Convert2Lambda
            this.postDelayedRun(new Runnable()
            {
                @Override
                public void run()
                {
                    startDealing(activity);
                }
            }, Settings.getInstance().getDelayMs() * 2);
        }
    }


    public void handleClosedMeld(final MeldBase meld , final PlayerBase player)
    {
        // Nothing happens for a meld that is not closed; otherwise the cleanup runs 10 ms later on
        // the handler.
        if (meld.isClosed())
        {
            this.postDelayedRun(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        for (PlayerBase p : players)
                        {
                            // For each seat whose melds contain this meld, the meld is removed
                            // from the given player's melds. Its cards are shown and announced as
                            // thrown, but discardedPile itself is not changed.
                            if (p.getMelds().contains(meld))
                            {

                                player.getMelds().remove(meld);
                                for (Card ca : meld.getCards()) {
                                    view.showThrownCard(player, ca, false);
                                    getEvents().onThrowCardToDiscardedPile(player, ca, false);

                                }
                                getEvents().onInstallMeld(player,null, false);
                                view.showMelds(player, null, false);
                                // Brings the real top card's image back above the cards just drawn
                                // on the table.
                                if (discardedPile.getCards().size() > 0)
                                    discardedPile.peek().getImageView().bringToFront();
                            }
                        }
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            },10);
        }
    }

    @Override
    public void throwCard(PlayerBase player, Card card)
    {
        try
        {
            // The incoming player may be another copy of a seat, so it is swapped for this
            // controller's own object with the same ID.
            player = resolveLocalPlayer(player);
            // Uses the hand's own Card instance equal to card, so the later remove and push act on
            // the local object. indexOf gives -1 for a card that is not held, and the resulting
            // exception is caught below.
            final Card c = player.getCards().get(player.getCards().indexOf(card));
            final PlayerBase p = player;
            //noinspection Convert2Lambda
            c.getImageView().post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        p.getCards().remove(c);
                        c.setCovered(false);
                        discardedPile.push(c);
                        view.showThrownCard(p, c, true);
                        //noinspection ConstantConditions
                        getEvents().onThrowCardToDiscardedPile(p, c, true);
                        //noinspection ConstantConditions
                        view.refreshPlayer(p);
                        // Clearing the draw marker lets the next player draw.
                        lastDrawPlayer = null;

                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });

            //throwing back the card just taken from the discard pile does not end the turn
            if (p.mDiscardedCard != null && p.mDiscardedCard == c)
            {
                p.mDiscardedCard = null;
                return;
            }

            //noinspection Convert2Lambda,ConstantConditions
            postDelayedRun(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        endTurn(p);
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }, Settings.getInstance().getDelayMs());


        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The card goes to selectedMeld if one is given, otherwise to the first meld on the table that
     * accepts it. corner is only checked for == 1 when reporting the event.
     */
    @Override
    public void addCardToMeld(PlayerBase player, Card card, MeldBase selectedMeld, int corner)
    {
        try
        {
            player = resolveLocalPlayer(player);

            final PlayerBase p = player;
            // Works with the deck's own instance of the card, not the object that came in.
            Card c = deck.getRealCard(card);


            if (selectedMeld != null)
            {
                // Makes the selected meld hold the deck's card objects before it is compared
                // against the table's melds below.
                selectedMeld.replaceCards(deck.fixedCards);
            }


            // canAddToMeld decides first: for a real player it rejects the last card in hand and
            // players that have not installed.
            if (canAddToMeld(p,c) )
            {
                //the card goes to the selected meld, or to the first meld on the table that accepts it
                outer:
                for (PlayerBase player2 : players)
                {
                    for(final MeldBase m : player2.getMelds())
                    {
                        // With a selected meld, every other meld is skipped. Without one, the
                        // first meld in seat order whose canAdd accepts the card wins.
                        if (selectedMeld != null && m.equals(selectedMeld) == false)
                            continue;

                        if (m.canAdd(c) == true)
                        {

                            // The meld changes at once, while the hand removal, redraw and event
                            // run in a zero-delay handler post.
                            m.addCard(c,corner);

                            postDelayedRun(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        c.setCovered(false);
                                        p.getCards().remove(c);
                                        view.refreshPlayer(p);
                                        view.showMelds(player2, c, false);
                                        // The event reports whether the card was added at corner
                                        // 1.
                                        getEvents().onAddCardToMeld(p, m, c, corner == 1);
                                    } catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                }
                            },0);



                            // The labeled break makes sure only one meld receives the card.
                            break outer;
                        }

                    }
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void installMelds(PlayerBase player, List<MeldBase> melds)
    {
        ArrayList<MeldBase> finalCheckList = new ArrayList<>();
        PlayerBase original = player;
        player = resolveLocalPlayer(player);

        //melds coming from another copy of the player are rebuilt from the local player's cards
        if (player != original)
        {
            for (MeldBase m : melds)
            {
                // Each meld is rebuilt against the local hand so that later removals match the
                // hand's own Card objects.
                m.replaceCards(player.getCards());
                finalCheckList.add(m);
            }
        }else
            finalCheckList.addAll(melds);


        // canInstallMelds rejects the whole set if any meld is not ready, if the set is empty, or
        // if it would use the entire hand.
        if (canInstallMelds(player, finalCheckList) == true)
        {
            Log.d("ai","canInstallMelds is true");
            // The set counts as a full hand when every meld is ready and together they use exactly
            // numberOfCardPerPlayer cards, which is 14 with both policies shown.
            boolean readyToInstall = allMeldsReady(player, finalCheckList);
            if (readyToInstall == true)
                player.setHand(readyToInstall);

            // All melds are added to the player's list, but only ready ones add to value, are
            // marked installed and take their cards out of the hand.
            player.getMelds().addAll(finalCheckList);
            int value = 0;
            for (MeldBase m : finalCheckList)
            {
                if (m.isReadyToInstall() == false)
                    continue;

                value += m.getValue();

                Log.d("ai","install meld " + m.toString() + ", value: " + m.getValue());
                m.setInstalled(true);
                for (final Card c : m.getCards())
                {
                    player.getCards().remove(c);
                    postDelayedRun(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                c.setCovered(false);
                            } catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    },0);

                }

            }

            // The policy hears only about a player's first install, with that install's total
            // value; for example, a 60-point install under PolicySuadi raises the next minimum to
            // 61.
            if (player.isInstalled() == false)
                policy.onInstall(value);

            final PlayerBase p = player;
            postDelayedRun(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The installed flag is set inside the posted task, not before this method
                        // returns.
                        p.setInstalled(true);
                        view.showMelds(p, null, readyToInstall);
                        view.refreshPlayer(p);
                        // The minimum is shown again because onInstall may have changed it.
                        view.showMinScore(policy.minScoreToInstall());
                        getEvents().onInstallMeld(p, null, readyToInstall);

                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }, 0);

        }else
            Log.d("ai","canInstallMelds is false");
    }

    /**
     * Rebuilds the local player's hand from the given player's cards, each mapped through
     * getRealCard. sorted only decides whether a non-bot hand is announced as sorted.
     */
    @Override
    public void syncCards(PlayerBase player, boolean sorted)
    {
        try
        {

            PlayerBase localPlayer = resolveLocalPlayer(player);
            ArrayList<Card> temp = new ArrayList<Card>();
            for (Card card : player.getCards())
                temp.add(deck.getRealCard(card));

            // The hand list is cleared and refilled in place, so the same list object is kept.
            // Every card is the deck's instance from getRealCard.
            localPlayer.getCards().clear();
            localPlayer.getCards().addAll(temp);
            view.refreshPlayer(localPlayer);

            // Only non-bot hands are announced as sorted.
            if (sorted == true && localPlayer instanceof PlayerBot == false)
                getEvents().onSortCards(localPlayer);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        view.setTurnEnabled(enabled);
    }

    @Override
    public boolean postDelayedRun(final Runnable task, long delay)
    {
        try
        {
            if (disposed == true)
                return false;
            //noinspection Convert2Lambda
            ((GameFragment) view).getHandler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try {task.run();}catch (Exception ex) {ex.printStackTrace();}
                }
            }, delay);

        } catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public Card drawFromDiscard(PlayerBase player)
    {

        player = resolveLocalPlayer(player);
        // One draw per turn: a repeat draw by the same player returns null and changes nothing.
        if (player == lastDrawPlayer)
            return null;

        final PlayerBase p = player;
        final Card c = discardedPile.pop();
        // A card equal to one already held is still taken off the pile and returned, but it is not
        // added to the hand and the draw marker is not set. mDiscardedCard lets throwCard treat
        // throwing this card straight back as not ending the turn.
        if (p.getCards().contains(c) == false)
        {
            p.addCard(c);
            p.mDiscardedCard = c;
            lastDrawPlayer = player;
        }
        //noinspection Convert2Lambda,ConstantConditions

        postDelayedRun(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    view.shocking(c);
                    view.showDiscardDraw(p, c);

                    view.refreshPlayer(p);
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }, 0);

        return c;
    }

    @Override
    public void returnToDiscard(PlayerBase player, Card card)
    {

        player = resolveLocalPlayer(player);
        final PlayerBase p = player;
        // Every change happens in the posted task: the card leaves the hand, goes face up onto the
        // pile, and both the discard marker and the draw marker are cleared so the player may draw
        // again.
        final Card c = deck.getRealCard(card);
        //noinspection Convert2Lambda
        postDelayedRun(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    p.mDiscardedCard = null;
                    p.getCards().remove(c);
                    c.setCovered(false);
                    discardedPile.push(c);
                    view.showThrownCard(p, c, true);
                    //noinspection ConstantConditions
                    getEvents().onBackDiscardedPile(p, c);
                    view.refreshPlayer(p);

                    lastDrawPlayer = null;

                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }, 0);
    }

    @Override
    public boolean canMeldCards(PlayerBase player, List<Card> cards)
    {

        // Tests on copies of the installed players' melds, so the real melds stay unchanged.
        ArrayList<Card> finalCheckList = new ArrayList<>();
        ArrayList<MeldBase> temp = new ArrayList<>();
        for (PlayerBase p : players)
        {
            if (p.isInstalled() == false)
                continue;
            for (MeldBase m : p.getMelds())
            {
                temp.add(m.copyObject());
            }
        }
        boolean add = false;
        // Repeats full passes over the hand until a pass adds nothing, because one added card can
        // let another fit; for example, a 5 extending a run lets a 6 fit on the next pass. Each
        // card that fits is passed to view.shocking.
        do
        {
            add = false;
            for (Card card : player.getCards())
            {
                if (finalCheckList.contains(card) == true)
                    continue;

                for(MeldBase meld : temp)
                {
                    if (meld.addCard(card) == true)
                    {
                        finalCheckList.add(card);
                        add = true;
                        this.view.shocking(card);
                        break;
                    }
                }
            }

        } while (add == true);

        // True when all but at most one card fit, for example 13 of 14, which leaves one card to
        // throw.
        if (finalCheckList.size() >= player.getCards().size() - 1)
            return true;

        return false;
    }

    @Override
    public Card drawFromDeck(PlayerBase player)
    {


        // Keeps the incoming object so the view refreshes the hand only when the caller passed a
        // different copy of the seat.
        final PlayerBase base = player;
        player = resolveLocalPlayer(player);
        if (player == lastDrawPlayer)
            return null;

        // The card is added to the hand and the draw marker is set at once; the view update and
        // the refill of an emptied deck run later on the card image's UI queue.
        final Card c = this.getDeck().pop();
        final PlayerBase p = player;
        p.addCard(c);
        lastDrawPlayer = player;
        //noinspection Convert2Lambda,ConstantConditions
        c.getImageView().post(new Runnable()
        {
            public void run()
            {
                view.showDeckDraw(p, c);
                if (base != p)
                    view.refreshPlayer(p);
                //once the deck runs out, it is refilled from the discard pile.
                recycleDiscardPile();
            }
        });

        return c;
    }

    public EventDispatcher getEvents()
    {
        return events;
    }

    /**
     * Runs after one configured delay. Only the first installed meld that can give up the joker
     * swaps it for the card.
     */
    @Override
    public void drawJoker(final PlayerBase base, final Card card )
    {
        this.postDelayedRun(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The player and card are resolved inside the delayed task, one configured
                    // delay after the call.
                    PlayerBase player = resolveLocalPlayer(base);
                    Card joker = deck.getRealCard(card);
                    // canDrawJoker allows the swap only for an installed player and looks only at
                    // installed players' melds, the same set the loop below scans.
                    if (canDrawJoker(player, joker) == true)
                    {


                        for (PlayerBase player2 : players)
                        {
                            if (player2.isInstalled() == false)
                                continue;

                            for(final MeldBase m : player2.getMelds())
                            {

                                if (m.canDrawJoker(joker) == true)
                                {
                                    // m.drawJoker(joker) gives back a card c from the meld; the
                                    // hand then gives up joker and takes c.
                                    Card c = m.drawJoker(joker);
                                    joker.setCovered(false);
                                    player.getCards().remove(joker);
                                    player.getCards().add(c);
                                    view.shocking(joker);
                                    view.shocking(c);
                                    view.refreshPlayer(player);
                                    view.showMelds(player2, joker, false);
                                    getEvents().onDrawJoker(player, joker, m);
                                    // Returning here stops the search after the first meld that
                                    // allows the swap.
                                    return;
                                }

                            }
                        }
                    }


                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }, Settings.getInstance().getDelayMs());
    }

    @Override
    public boolean canInstallMelds(PlayerBase player, List<MeldBase> melds)
    {
        ArrayList<Card> cardsInMelds = new ArrayList<>();
        int count = 0;
        int value = 0;
        for (MeldBase m : melds)
        {
            // A single meld that is not ready rejects the whole set.
            if (m.isReadyToInstall() == false)
            {
                Log.e("ai","there is a bad meld that reached to canInstall, " + m.toString());
                return false;
            }
            count += m.getCards().size();
            value += m.getValue();
            cardsInMelds.addAll(m.getCards());
        }

        int countForMelds = 0;
        // For a player not yet installed, this also counts how many other hand cards could extend
        // copies of the installed players' melds, using the same repeat-until-nothing-fits passes
        // as canMeldCards.
        if (player.isInstalled() == false)
        {
            ArrayList<MeldBase> temp = new ArrayList<>();

            for (PlayerBase p : players)
            {
                if (p.isInstalled() == false)
                    continue;
                for (MeldBase tm : p.getMelds())
                {
                    temp.add(tm.copyObject());
                }
            }
            boolean add = false;
            do
            {
                add = false;
                for (Card card : player.getCards())
                {
                    if (cardsInMelds.contains(card) == true)
                        continue;

                    for(MeldBase meld : temp)
                    {
                        if (meld.addCard(card) == true)
                        {
                            countForMelds++;
                            cardsInMelds.add(card);
                            add = true;
                            break;
                        }
                    }
                }

            } while (add == true);
        }

        Log.d("ai","canInstallMelds count: " + count + ", value: " + value + ", countForMelds: " + countForMelds);
        // Rejects an empty set and a set that leaves no card to throw; for example, melds using 14
        // cards with 14 in hand fail.
        if (count == 0 || count >= player.getCards().size()  )
            return false;

        // A player not yet installed may go down when the melds plus the cards fitting others'
        // melds cover all but one card, for example 9 + 4 = 13 of 14.
        if (player.isInstalled() == false && countForMelds > 0 && (countForMelds + count) >= player.getCards().size() - 1)
            return true;

        // Otherwise the set passes if it uses exactly numberOfCardPerPlayer cards, if its value
        // reaches the minimum, or if the player is already installed. For example, value 45 with 9
        // cards and a 14-card hand fails against the minimum of 51.
        return count == policy.numberOfCardPerPlayer() || value >= policy.minScoreToInstall() || player.isInstalled() == true;
    }

    public Context getContext()
    {
        // Casts view to GameFragment; onReady casts the result to Activity.
        return ((GameFragment) view).getGameContext();
    }

    public PlayerBase resolveLocalPlayer(PlayerBase player)
    {
        // Matches by playerID, so an object from another copy of the game maps to this
        // controller's seat; an unknown ID falls back to the main player.
        for (PlayerBase p : getPlayers())
        {
            if (p.getPlayerID() == player.getPlayerID())
                return p;
        }

        return getMainPlayer();
    }

    @Override
    public void showMessage(String message)
    {
        this.view.showStatus(message);
        view.showFailure(null, null);
    }

    @Override
    public boolean isHelpfulCard(PlayerBase holder, Card card)
    {
        // True when any installed meld on the table could take the card later.
        for (PlayerBase player : this.players)
        {
            List<MeldBase> melds = player.getMelds();
            for (MeldBase meld : melds)
            {
                if (meld.isInstalled() == true && meld.canAddInFuture(card) == true)
                    return true;
            }
        }

        return false;
    }

    public boolean allMeldsReady(PlayerBase player, List<MeldBase> melds)
    {
        int count = 0;
        for (MeldBase m : melds)
        {
            if (m.isReadyToInstall() == false)
                return false;
            count += m.getCards().size();
        }

        // Exactly numberOfCardPerPlayer cards are required, so 13 or 15 cards give false even when
        // every meld is ready.
        return count == policy.numberOfCardPerPlayer();
    }
    @Override
    public boolean canAddToMeld(PlayerBase player, Card card)

    {
        try
        {
            // With no player, any meld on the table counts, installed or not.
            if (player == null)
            {
                for (PlayerBase player2 : this.players)
                {
                    List<MeldBase> melds = player2.getMelds();
                    for (MeldBase meld : melds)
                    {
                        if (meld.canAdd(card) == true)
                            return true;
                    }
                }
            } else
            {
                // The last card in hand can never go to a meld, because one card must remain to
                // throw.
                if (player.getCards().size() == 1)
                    return false;

                // A card just taken from the discard pile may go to a meld only if the previous
                // seat has installed.
                if (player.getDiscardedCard() == card)
                {
                    if (previousPlayer().isInstalled() == false)
                        return false;
                }

                // Otherwise only an installed player may add, and the melds of every seat are
                // checked.
                if (player.isInstalled() == true)
                {
                    for (PlayerBase player2 : this.players)
                    {
                        List<MeldBase> melds = player2.getMelds();
                        for (MeldBase meld : melds)
                        {
                            if (meld.canAdd(card) == true)
                                return true;
                        }
                    }
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }

        return false;
    }

    public PlayerBase getCurrentPlayer()
    {
        return getPlayers().get(this.currentIndex);
    }

    //ends the turn: either closes the round or passes play to the next player
    public void endTurn(PlayerBase player)
    {
        // An empty hand ends the round: a ScoreBoard is built from all seats and records whether
        // the finisher won by going hand.
        if (player.getCards().size() == 0)
        {
            this.roundResults.add(new ScoreBoard(players, player.isHand(),policy));
            this.view.showRoundResults(this.roundResults);
            this.getCurrentPlayer().setMyTurn(false);
            this.readyCount = 1; //for ourself

            // Each client player must also call onReady before the next round can start.
            for (PlayerBase p : getPlayers())
            {
                if (p instanceof PlayerBluetoothClient || p instanceof PlayerClient)
                    readyCount++;
            }

        } else
        {
            //now its another player Turn
            this.getCurrentPlayer().setMyTurn(false);
            boolean closed = false;
            // For an installed current player, the first closed meld goes to handleClosedMeld, and
            // the turn switch waits two configured delays so that the 10 ms cleanup shows first.
            if (this.getCurrentPlayer().isInstalled() == true)
            {
                for (MeldBase meld : this.getCurrentPlayer().getMelds())
                {
                    if (meld.isClosed())
                    {
                        handleClosedMeld(meld, this.getCurrentPlayer());
                        closed = true;
                        break;
                    }
                }

                if (closed == true)
                {
                    //noinspection Convert2Lambda
                    postDelayedRun(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {

                                nextPlayer().play();
                                getCurrentPlayer().setMyTurn(true);
                                getEvents().onChangePlayerTurn(getCurrentPlayer());
                            } catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }, Settings.getInstance().getDelayMs() * 2);
                    return;
                }
            }

            // Without a closed meld the turn passes at once: nextPlayer advances currentIndex, and
            // the new current seat plays.
            this.nextPlayer().play();
            this.getCurrentPlayer().setMyTurn(true);
            this.getEvents().onChangePlayerTurn(this.getCurrentPlayer());

        }
    }

    public Deck getDeck()
    {
        return deck;
    }

    @Override
    public boolean canDrawJoker(PlayerBase player, Card card)
    {
        // An uninstalled player can never swap, and only installed players' melds are considered.
        if (player.isInstalled() == true)
        {
            for (PlayerBase player2 : players)
            {
                if (player2.isInstalled() == false)
                    continue;

                for(MeldBase m : player2.getMelds())
                {
                    if (m.canDrawJoker(card) == true)
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public PlayerMain getMainPlayer()
    {
        // Returns the first PlayerMain found, or null if no seat is one.
        for (PlayerBase player : this.players)
        {
            if (player instanceof PlayerMain)
                return (PlayerMain) player;
        }

        return null;
    }

    public ArrayList<PlayerBase> getPlayers()
    {
        return players;
    }

    public ArrayList<ScoreBoard> getRoundResults()
    {
        return roundResults;
    }

    public void removeEmptyPlayers()
    {
        PlayerBase removedPlayer;
        // Removes every PlayerNone one at a time, rescanning after each removal so the list is
        // never changed while it is being iterated.
        do
        {
            removedPlayer = null;
            for (PlayerBase p : players)
            {
                if (p instanceof PlayerNone)
                {
                    removedPlayer = p;
                    break;
                }
            }
            if (removedPlayer != null)
                players.remove(removedPlayer);
        } while (removedPlayer != null);

        // After the removals, only PlayerNetBase seats are counted as participants to wait for.
        readyCount = 0;
        for (PlayerBase p : players)
        {
            if (p instanceof PlayerNetBase)
                readyCount++;
        }
    }

    public boolean recycleDiscardPile()
    {
        boolean state = this.getDeck().getCards().size() == 0;//when the deck is empty, the discard pile is shuffled back into it.
        if (state == true)
        {
            // Moves every discarded card back face down, detaching its image from its parent view,
            // and stops when pop returns null.
            Card c = this.discardedPile.pop();
            do
            {
                c.setCovered(true);
                ((ViewGroup) c.getImageView().getParent()).removeView(c.getImageView());
                this.getDeck().getCards().add(c);
                c = this.discardedPile.pop();
            } while (c != null);

            // The refilled deck is shuffled and the table redrawn; true is returned only when a
            // refill happened.
            this.getDeck().shuffle();
            this.view.resetTable();
        }

        return state;
    }


    @Override
    public void onReady(PlayerBase player)
    {
        // Each ready report lowers the count, and only the call that makes it exactly zero
        // schedules startRound, 100 ms later.
        readyCount--;

        if (readyCount == 0)
        {
            //noinspection Convert2Lambda
            postDelayedRun(new Runnable()
            {
                @Override
                public void run()
                {
                    startRound((Activity)  getContext());
                }
            }, 100);
        }

    }

    @Override
    public void shocking(Card card)
    {
        view.shocking(card);
    }

    public void reset()
    {

        // After this, postDelayedRun refuses new tasks and the controller's state is gone; tasks
        // that were already posted still run.
        this.disposed = true;
        this.players = null;
        this.roundResults = null;
        this.deck = null;
        this.discardedPile = null;

    }
}
