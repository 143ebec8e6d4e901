package com.brateto.hand.ai;

import android.util.Log;

import com.brateto.hand.game.card.Card;
import com.brateto.hand.game.card.MeldBase;
import com.brateto.hand.game.card.MeldSequence;
import com.brateto.hand.game.card.MeldValue;
import com.brateto.hand.game.player.PlayerBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

/**
 * Turn AI that searches for melds only on some turns, scores every card, and discards the
 * lowest-scored one.
 */
public class AiPeriodicTask extends AiTaskBase {

    /**
     * Counts runs of this instance. With level L, melds are searched when the count is a multiple
     * of 5 - L, e.g. level 3 every 2nd run, level 4 every run. Level 5 also searches every run.
     */
    int turnCounter = 0;

    public AiPeriodicTask(PlayerBase player, AiFinishListener finishListener) {
        super(player, finishListener);
    }

    private ArrayList<Card> copyPlayerCards() {
        ArrayList<Card> cards = new ArrayList<>();
        for (Card c : player.getCards())
            cards.add(c);
        return cards;
    }

    /**
     * Scores are keyed by toString(), so cards that print the same text share one entry and one
     * score.
     */
    private void addScore(Hashtable<String, Integer> scores, Card c, int delta) {
        Integer cs = (scores.containsKey(c.toString())) ? scores.get(c.toString()) : 0;
        cs += delta;
        scores.put(c.toString(), cs);
    }

    @Override
    public void run() {
        try {

            turnCounter++;
            Hashtable<String, Integer> scores = new Hashtable<>();

            ArrayList<Card> cards = copyPlayerCards();

            //find all possible melds
            ArrayList<MeldBase> melds = new ArrayList<>();

            // melds are only searched every (5 - level) turns
            if (cards.size() > 3 && turnCounter % Math.max(1, 5 - player.getLevel()) == 0) {

                for (int i = 0; i < cards.size(); i++) {

                    Card c = cards.get(i);

                    Log.i("AI", "--------------------" + (c.getSuitName()) + "-" + c.getValue() + "------------------");

                    MeldValue mv = new MeldValue(c);
                    MeldSequence ms = new MeldSequence(c);
                    Card joker = null;

                    for (int j = 0; j < cards.size(); j++) {

                        Card c2 = cards.get(j);

                        int delta = 0;

                        // Jokers are never offered to the melds here. Only the last joker in the
                        // hand is remembered, for the completion attempt below.
                        if (c2.isJoker()) {
                            joker = c2;
                            delta++;
                        } else {
                            if (ms.addCard(c2))
                                delta++;
                            if (mv.addCard(c2))
                                delta++;
                        }


                        // A card that matches nothing still gets a zero entry, so every card has a
                        // key after the first outer pass.
                        if (delta > 0 || !scores.containsKey(c2.toString())) {
                            addScore(scores, c2, delta);
                        }
                    }

                    // Adds 1 for each of the sequence and value melds that is ready or holds at
                    // least two cards, so it ranges from 0 to 2.
                    int card_meld_score = 0;

                    //check if sequence has any possible meld or
                    //one card with a joker is a good match
                    if (ms.isReadyToInstall()) {
                        Log.i("AI", "DONE:" + ms.toString() + ", value: " + ms.getValue());
                        melds.add(ms);
                        card_meld_score++;
                    } else if (ms.getCards().size() > 1) {
                        //adding one card means there is a chance to match a joker
                        if (joker != null)
                            ms.addCard(joker);
                        if (ms.isReadyToInstall())
                            melds.add(ms);
                        card_meld_score++;
                    }

                    //check if value has any possible meld or
                    //one card with a joker is a good match
                    if (mv.isReadyToInstall()) {
                        Log.i("AI", "DONE:" + mv.toString() + ", value: " + mv.getValue());
                        melds.add(mv);
                        card_meld_score++;
                    } else if (mv.getCards().size() > 1) {
                        //adding one card means there is a chance to match a joker
                        card_meld_score++;
                        if (joker != null)
                            mv.addCard(joker);
                        if (mv.isReadyToInstall())
                            melds.add(mv);
                    }

                    //update the main card score with the final score of meld matching state
                    addScore(scores, c, card_meld_score);
                }
            }

            ArrayList<MeldBase> final_melds = new ArrayList<>();

            //remove common matches in melds
            Collections.sort(melds);
            for (MeldBase m : melds)
                Log.d("AI", "before filtering: " + m.toString());
            // Melds were sorted by their natural order and are walked from the end, so later melds
            // claim their cards first. Cards of a kept meld are stripped from every earlier meld,
            // which may then stop being ready and be skipped when it is reached.
            for (int i = melds.size() - 1; i >= 0; i--) {

                MeldBase m1 = melds.get(i);
                //keep melds that are ready to install
                if (m1.isReadyToInstall()) {
                    final_melds.add(m1);
                    for (int j = i - 1; j >= 0; j--) {
                        MeldBase m2 = melds.get(j);
                        if (m1 == m2)
                            continue;
                        Log.d("AI", "before remove: " + m2.toString());
                        m2.removeAll(m1.getCards());
                        Log.d("AI", "after remove: " + m2.toString());
                    }
                }
            }


            //collect a list of player cards after removing installed ones
            ArrayList<Card> remaining_cards = copyPlayerCards();
            for (MeldBase m : final_melds) {
                if (!m.isReadyToInstall()) {
                    Log.e("AI", "tere is an error catched here");
                    continue;
                }
                remaining_cards.removeAll(m.getCards());
                // The +100 weights melded cards heavily against being picked as the discard.
                for (Card c : m.getCards())
                    addScore(scores, c, 100);
            }

            //find positive discard cards
            ArrayList<Card> final_discards = new ArrayList<>();
            // Before installing, a leftover that could join a meld on the table (queried with
            // null) gets only +1 and is never offered as a lay-off.
            if (!player.isInstalled()) {
                for (Card c : remaining_cards) {
                    if (player.getEnvironmentPlayerActionListener().canAddToMeld(null, c)) {
                        addScore(scores, c, 1);
                    }
                }
            } else {
                for (Card c : remaining_cards) {

                    if (!c.isJoker() || player.getCards().size() <= 3) {//don't discard a joker card.... except low hand

                        // Lay-off candidates get +50 so the discard choice leans toward other
                        // cards. A joker is considered only once the hand is down to 3 cards.
                        if (player.getEnvironmentPlayerActionListener().canAddToMeld(player, c)) {
                            final_discards.add(c);
                            addScore(scores, c, 50);
                        }
                    }
                }
            }


            //find lowest score card
            Card lowest_card = null;
            // Lowest score wins. Ties go to the higher value when installed and to the lower value
            // when not. Jokers can be chosen here, and the first card always replaces the starting
            // 0.
            Integer lowest_card_score = 0;
            for (Card c : player.getCards()) {
                Integer c_score = scores.get(c.toString());
                if (c_score == null) c_score = 0;

                if (lowest_card == null || c_score < lowest_card_score) {
                    lowest_card = c;
                    lowest_card_score = c_score;
                } else if (c_score.intValue() == lowest_card_score.intValue()) {
                    if ((player.isInstalled() && c.getValue() > lowest_card.getValue()) ||
                            (!player.isInstalled() && c.getValue() < lowest_card.getValue())) {
                        lowest_card = c;
                    }
                }
            }

            // The chosen discard is dropped from the lay-off list so one card is not both laid off
            // and thrown.
            final_discards.remove(lowest_card);

            finishListener.onAIfinish(final_melds, final_discards, lowest_card);
        } catch (Exception ex) {
            // Any exception reports no melds, no lay-offs and the first card. An empty hand makes
            // get(0) throw out of run().
            ex.printStackTrace();
            //just discard first card.
            finishListener.onAIfinish(new ArrayList<MeldBase>(), new ArrayList<Card>(), player.getCards().get(0));
        }
    }
}
