/*
 * Relays a round's moves through the listener returned by getEvents() and applies the matching
 * listener callbacks to local game state. The outgoing methods, such as throwCard, drawFromDeck
 * and installMelds, only report the move. The onXxx callbacks then change hands, deck, discard
 * pile and melds. Each callback first maps the incoming player to the local PlayerBase with
 * resolveLocalPlayer and incoming cards to the deck's own instances, because hands, piles and
 * melds are searched by equals. Most callbacks run through postDelayed and end by asking the
 * GameRenderer to redraw. deck and discardedPile are recreated in onStartRound, and deck is set to
 * null in onFinishRound.
 */
package com.brateto.hand.bluetooth;

import android.app.Activity;
import android.util.Log;

import com.brateto.hand.events.GameListener;
import com.brateto.hand.bluetooth.scoring.PlayerScore;
import com.brateto.hand.bluetooth.scoring.ScoreBoard;
import com.brateto.hand.game.card.Card;
import com.brateto.hand.game.card.Deck;
import com.brateto.hand.game.card.DiscardedPile;
import com.brateto.hand.game.card.MeldBase;
import com.brateto.hand.game.player.PlayerBase;
import com.brateto.hand.game.player.PlayerMain;
import com.brateto.hand.game.policy.PolicyBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BluetoothGameHandler extends RoundController implements GameListener {

    public BluetoothGameHandler(GameRenderer view, PlayerBase right, PlayerBase top, PlayerBase left,
                                PolicyBase policy) {
        super(view, right, top, left, policy);
    }

    /**
     * Depends on deck, which onFinishRound sets to null and onStartRound recreates, so a call
     * between those two throws a NullPointerException.
     */
    public Card toRealCard(Card card) {
        return deck.getRealCard(card);

    }
    
    /**
     * Keeps the order of remote's cards, using player's own instance for each card it holds by
     * equals and otherwise giving the remote card this controller's context; if player holds A and
     * remote lists A then B, the result is player's A followed by remote's B.
     */
    public ArrayList<Card> resolveCards (PlayerBase player, PlayerBase remote) {
        ArrayList<Card> cards = new ArrayList<>();
        for (Card c : remote.getCards()) {
            Card original = findCardInHand(player, c);
            if (original == null) {
                c.setContext(getContext());
            } else {
                c = original;
            }
            cards.add(c);
        }
        return cards;
    }

    @Override
    public void startRound (Activity activity) {
        // The activity is not used; starting only reports the main player as ready, while
        // onStartRound does the local setup.
        getEvents().onReady(getMainPlayer());
    }
    
    @Override
    public void throwCard(PlayerBase player, Card card) {
        // Only reports the throw; hand and pile change when onThrowCardToDiscardedPile runs.
        getEvents().onThrowCardToDiscardedPile(player, card, true);
    }
    
    @Override
    public void addCardToMeld(PlayerBase player, Card card, MeldBase meld, int corner) {
        // Corner 1 becomes left = true and any other value false; onAddCardToMeld maps that back
        // to 1 or 2, so a corner of 3 arrives as 2.
        getEvents().onAddCardToMeld(player, meld, card, corner == 1);
    }
    
    @Override
    public void installMelds(PlayerBase player, List<MeldBase> melds) {
        // Validation uses the local player instance; only a set that passes is sent, as a copy of
        // the list, with allMeldsReady as the isHand flag.
        PlayerBase installed = resolveLocalPlayer(player);
        if (canInstallMelds(installed, melds)) {
            getEvents().onInstallMeld(installed, new ArrayList<>(melds), allMeldsReady(player, melds));
        }
    }
    
    @Override
    public Card drawFromDiscard(PlayerBase player) {
        // Reports the draw with no card and returns null; the hand changes when
        // onDrawCardFromDiscardedPile runs with a card.
        getEvents().onDrawCardFromDiscardedPile(player, null);
        return null;
    }
    
    @Override
    public void returnToDiscard(PlayerBase player, Card card) {
        getEvents().onBackDiscardedPile(player, card);
    }
    
    @Override
    public Card drawFromDeck(PlayerBase player) {
        // Same pattern as drawFromDiscard: null is returned, and onDrawCardFromDeck moves the
        // card.
        getEvents().onDrawCardFromDeck(player, null);
        return null;
    }
    
    @Override
    public void drawJoker(PlayerBase player, Card card) {
        getEvents().onDrawJoker(player, card, null);
    }

    // Returns the player's own instance of the card, or null when the player does not hold it
    public Card findCardInHand (PlayerBase player, Card card) {
        // Matching is by equals, so the returned object can be a different instance that compares
        // equal to card.
        int index = player.getCards().indexOf(card);
        if (index < 0) {
            return null;
        }
        return player.getCards().get(index);
    }

    @Override
    public void onAddCardToMeld(final PlayerBase player, final MeldBase meld, final Card card, final boolean left) {

        postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    PlayerBase p = resolveLocalPlayer(player);
                    // The deck's instance is what goes into the meld, so it is the one uncovered.
                    Card realCard = deck.getRealCard(card);
                    realCard.setCovered(false);
                    int corner = left ? 1 : 2;
                    PlayerBase installed = null;
                    // This loop variable shadows the player parameter; p, resolved above, is the
                    // player whose hand loses the card.
                    for (PlayerBase player : getPlayers()) {
                        if (player.isInstalled()) {
                            // With no meld given, the card is added to the first meld of an
                            // installed player that accepts it.
                            if (meld == null) {
                                for (MeldBase m : player.getMelds()) {
                                    if (installed == null && m.canAdd(realCard)) {
                                        m.addCard(realCard, corner);
                                        installed = player;
                                    }
                                }
                            }
                            else {
                                // A given meld is found by equals among each installed player's
                                // melds, and the search stops at the first owner.
                                int index = player.getMelds().indexOf(meld);
                                if (index > -1) {
                                    player.getMelds().get(index).addCard(realCard, corner);
                                    installed = player;
                                    break;
                                }
                            }


                        }
                    }
                    // Removed by equals even when no meld took the card; installed then stays
                    // null, which showMelds accepts.
                    p.getCards().remove(realCard);
                    view.refreshPlayer(p);
                    view.showMelds(installed, null, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0);
    }

    @Override
    public void onBackDiscardedPile(final PlayerBase player, final Card card) {
        postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    PlayerBase p = resolveLocalPlayer(player);
                    Card realCard = toRealCard(card);
                    // The incoming card is removed by equals while the deck instance goes onto the
                    // pile; mDiscardedCard, which onDrawCardFromDiscardedPile sets for the main
                    // player, is cleared.
                    p.getCards().remove(card);
                    p.mDiscardedCard = null;
                    discardedPile.getCards().push(realCard);
                    realCard.setCovered(false);
                    view.refreshPlayer(p);
                    view.showThrownCard(p, realCard, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0);
    }

    @Override
    public void onChangePlayerTurn(final PlayerBase player) {
        postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    PlayerBase p = resolveLocalPlayer(player);
                    // All turn flags are cleared before one is set, so only p holds the turn, and
                    // currentIndex is moved to p's position before play() starts its move.
                    for (PlayerBase player : getPlayers()) {
                        player.setMyTurn(false);
                    }
                    p.setMyTurn(true);
                    currentIndex = getPlayers().indexOf(p);
                    p.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0);

    }

    @Override
    public void onDistributeCard(PlayerBase player, Card card) {
        try {
            // Runs at once rather than through postDelayed; the card always leaves the deck but
            // enters the hand only if the deck's instance has a context, after which the hand is
            // sorted and passed to syncCards.
            PlayerBase p = resolveLocalPlayer(player);
            Card realCard = toRealCard(card);
            deck.getCards().remove(realCard);
            if (realCard.getContext() != null) {
                p.addCard(realCard);
                Collections.sort(p.cards);
                syncCards(p, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDrawCardFromDeck(final PlayerBase player, final Card card) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    PlayerBase p = resolveLocalPlayer(player);
                    Card realCard = toRealCard(card);
                    // The deck instance moves from deck to hand; the main player also keeps it in
                    // mCardDeck before re-rendering its cards.
                    deck.getCards().remove(realCard);
                    p.getCards().add(realCard);
                    if (p instanceof PlayerMain) {
                        PlayerMain pm = (PlayerMain) p;
                        pm.mCardDeck = realCard;
                        pm.renderCards();
                    }
                    view.refreshPlayer(p);
                    recycleDiscardPile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0);
    }

    @Override
    public void onDrawCardFromDiscardedPile(final PlayerBase player, final Card card) {

        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    PlayerBase p = resolveLocalPlayer(player);
                    Card realCard = toRealCard(card);
                    // Mirrors the deck draw, with the main player keeping the card in
                    // mDiscardedCard, which onBackDiscardedPile clears.
                    discardedPile.getCards().remove(realCard);
                    p.getCards().add(realCard);
                    if (p instanceof PlayerMain) {
                        PlayerMain pm = (PlayerMain) p;
                        pm.mDiscardedCard = realCard;
                        pm.renderCards();
                    }
                    view.refreshPlayer(p);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0);
    }

    @Override
    public void onDrawJoker(final PlayerBase player, final Card card, final MeldBase meld) {

        postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    PlayerBase p = resolveLocalPlayer(player);
                    Card realCard = deck.getRealCard(card);
                    realCard.setCovered(false);
                    MeldBase meldBase = null;
                    PlayerBase installed = null;
                    // The meld is searched by equals among installed players only; when none
                    // matches, nothing changes.
                    for (PlayerBase player : getPlayers()) {
                        if (player.isInstalled()) {
                            int index = player.getMelds().indexOf(meld);
                            if (index > -1) {
                                meldBase = player.getMelds().get(index);
                                installed = player;
                                break;
                            }
                        }
                    }
                    if (meldBase != null) {
                        // The player gives realCard to the meld and receives the card drawJoker
                        // returns, so the hand gains that card and loses realCard.
                        Card picked = meldBase.drawJoker(realCard);
                        p.getCards().add(picked);
                        p.getCards().remove(realCard);
                        view.refreshPlayer(p);
                        view.showMelds(installed, realCard, false);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0);
    }

    @Override
    public void onFinishGame() {
        // After 1000 ms every player's action listener is removed before the game-over screen is
        // shown.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                for (PlayerBase player : getPlayers()) {
                    player.setEnvironmentPlayerActionListener(null);
                }
                view.showGameOver();
            }
        }, 1000);
    }

    @Override
    public void onFinishRound(final ArrayList<ScoreBoard> boards) {
        postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    // deck stays null until the next onStartRound; the players in the incoming
                    // boards are replaced by local ones before the results are stored and shown.
                    deck = null;
                    for (ScoreBoard scoreBoard : boards) {
                        for (PlayerScore playerScore : scoreBoard.getEntries()) {
                            playerScore.player = resolveLocalPlayer(playerScore.player);
                        }
                    }
                    roundResults = boards;
                    view.showRoundResults(roundResults);
                    getCurrentPlayer().setMyTurn(false);
                    for (PlayerBase player : players) {
                        player.clean();
                    }
                } catch (Exception e) {

                }
            }
        }, 0);
    }

    @Override
    public void onInstallMeld(final PlayerBase player, final ArrayList<MeldBase> melds, final boolean isHand) {

        postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    PlayerBase installed = resolveLocalPlayer(player);
                    // The policy gets a score only on a player's first install, summed from the
                    // incoming player's melds, so melds worth 30 and 21 report 51; the new minimum
                    // is then shown.
                    if (!installed.isInstalled()) {
                        int score = 0;
                        for (MeldBase meld : player.getMelds()) {
                            score += meld.getValue();
                        }
                        policy.onInstall(score);
                        view.showMinScore(policy.minScoreToInstall());
                    }

                    installed.setInstalled(true);

                    // Resolved before the local hand is cleared, because resolveCards looks cards
                    // up in that hand; afterwards the hand holds exactly the incoming list, with
                    // local instances where they exist.
                    ArrayList<Card> cards = resolveCards (installed, player);
                    installed.getCards().clear();
                    installed.getMelds().clear();
                    installed.getCards().addAll(cards);
                    for (MeldBase meld : player.getMelds()) {
                        // Each incoming meld gets its cards replaced through deck.fixedCards and
                        // then becomes one of the local player's melds, which replace all earlier
                        // ones.
                        meld.replaceCards (deck.fixedCards);
                        installed.getMelds().add (meld);
                    }

                    // Every meld card is uncovered and removed from any hand holding an equal
                    // card; a player is added once per removed card, so it may be redrawn more
                    // than once.
                    ArrayList<PlayerBase> affected = new ArrayList<>();
                    for (MeldBase meld : installed.getMelds()) {
                        for (Card card : meld.getCards()) {
                            card.setCovered(false);
                            for (PlayerBase other : getPlayers()) {
                                if (other.getCards().contains(card)) {
                                    other.getCards().remove(card);
                                    affected.add(other);
                                }
                            }
                        }
                    }
                    view.refreshPlayer(installed);
                    view.showMelds(installed, null, false);
                    for (PlayerBase other : affected) {
                        view.refreshPlayer(other);
                        view.showMelds(other, null, false);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, 0);
    }

    @Override
    public void onRenderDeck(Deck d) {

    }

    @Override
    public void onSortCards(final PlayerBase player) {
        try {
            PlayerBase p = resolveLocalPlayer(player);
            // The main player's hand is left as is; another player's hand becomes the deck
            // instances of the incoming cards, in the incoming order.
            if (p != getMainPlayer()) {
                ArrayList<Card> cards = new ArrayList<>();
                for (Card card : player.getCards()) {
                    cards.add(toRealCard(card));
                }

                p.getCards().clear();
                p.getCards().addAll(cards);

                view.refreshPlayer(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onStartGame(ArrayList<PlayerBase> players, PolicyBase policy) {
        // Only logs the incoming and the local player lists; no state changes.
        for (PlayerBase player : players) {
            Log.d("hand-bluetooth", "params: " + player.toString());
        }
        for (PlayerBase player : getPlayers()) {
            Log.d("hand-bluetooth", "in: " + player.toString());
        }

    }

    @Override
    public void onStartRound() {
        // Policy and minimum score are reset first, then a freshly shuffled deck and an empty pile
        // replace the old ones and every player is cleaned.
        policy.onStart();
        view.showMinScore(policy.minScoreToInstall());
        deck = new Deck();
        deck.shuffle(getContext());

        view.resetTable();
        discardedPile = new DiscardedPile();

        for (PlayerBase player : getPlayers()) {
            player.clean();
        }
    }

    @Override
    public void onThrowCardToDiscardedPile(final PlayerBase player, final Card card, final boolean bringToFront) {
        postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    PlayerBase p = resolveLocalPlayer(player);
                    Card realCard = toRealCard(card);
                    // Removal is by equals on the incoming card, while the deck instance is
                    // pushed; bringToFront passes straight to showThrownCard.
                    p.getCards().remove(card);
                    discardedPile.getCards().push(realCard);
                    realCard.setCovered(false);
                    view.refreshPlayer(p);
                    view.showThrownCard(p, realCard, bringToFront);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0);
    }

    @Override
    public void postDelayed (final Runnable runnable, final int delay){
        try {
            super.postDelayedRun(runnable, delay);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
