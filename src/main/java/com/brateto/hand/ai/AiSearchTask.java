/*
 * Plans one computer-player turn from the hand. Each card seeds a sequence meld and a same-value
 * meld, and every card is scored by how many of these melds accept it. A backtracking search then
 * picks the card-disjoint set of ready melds with the highest total value, with more cards
 * breaking ties. Cards in that set get large bonuses, and cards that fit table melds or help get
 * smaller ones. The lowest-scoring non-joker becomes the discard, and the finish listener is
 * called once, including after an exception.
 */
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

public class AiSearchTask  extends AiTaskBase {

    public AiSearchTask(PlayerBase player, AiFinishListener finishListener) {
        super(player, finishListener);
    }

    private ArrayList<Card> copyPlayerCards() {
        ArrayList<Card> cards = new ArrayList<>();
        for(Card c: player.getCards())
            cards.add(c);
        return cards;
    }

    private void addScore(Hashtable<String,Integer> scores, Card c, int delta){
        Integer cs = (scores.containsKey(c.toString()))?scores.get(c.toString()):0;
        cs+=delta;
        scores.put(c.toString(),cs);
    }

    /**
     * Returns {card count, summed getValue()} for a list. An empty list gives {0, 0}, which is the
     * baseline in searchMelds.
     */
    private int []sumMelds(ArrayList<MeldBase> melds){
        int []stats = {0, 0};
        for(MeldBase m:melds){
            stats[0] += m.getCards().size();
            stats[1] += m.getValue();
        }
        return stats;
    }

    /**
     * Starts the search from an empty selection and logs the chosen melds.
     */
    public ArrayList<MeldBase> findBestMelds(ArrayList<MeldBase> melds){

        ArrayList<MeldBase>  result = searchMelds(melds, null);
        for(MeldBase m: result)
            Log.d("AI-SEARCH",m.toString());
        return  result;
    }

    /**
     * Depth-first backtracking. Each meld compatible with the current selection is added, the
     * search recurses, and the result is kept if it beats the best so far. The meld is then
     * removed again. A set is reached once for every order its melds can be added in, so the work
     * grows quickly with the number of candidates.
     */
    public ArrayList<MeldBase> searchMelds(ArrayList<MeldBase> all_melds, ArrayList<MeldBase> selected_melds) {

        if (selected_melds == null)
            selected_melds = new ArrayList<>();

        // With no compatible meld, the caller's own selection list is returned. The caller sums it
        // before removing m, so it is read while it still holds that selection.
        ArrayList<MeldBase> final_melds = selected_melds;
        int[] valueSum = {0, 0};//cards#, value

        for (MeldBase m : all_melds) {
            if (isCompatible(m, selected_melds)) {
                selected_melds.add(m);
                ArrayList<MeldBase> melds = searchMelds(all_melds, selected_melds);
                int[] sum = sumMelds(melds);
                // Value decides first, then card count. A best of {5, 30} is replaced by {6, 30}
                // but not by {7, 25}.
                if (valueSum[1] < sum[1] ||
                        (valueSum[1] == sum[1] &&
                        valueSum[0] < sum[0])) {
                    // Copies the result, because melds may be the shared selection list that later
                    // removals change.
                    final_melds = new ArrayList<>();
                    final_melds.addAll(melds);
                    Log.d("AI-SEARCH", "count of cards in melds is " + sum[0]+ " value: "+sum[1]);
                    valueSum = sum;
                }
                // Undoes the addition so the next meld is tried from the same selection.
                selected_melds.remove(m);
            }
        }

        return final_melds;
    }

    /**
     * Rejects a meld that is not ready, or that shares any card with a meld already selected. This
     * keeps every card in at most one chosen meld.
     */
    public boolean isCompatible(MeldBase m, ArrayList<MeldBase> list){
        if(!m.isReadyToInstall())
            return false;
        for(MeldBase lm: list){
            for(Card c:m.getCards())
                if(lm.getCards().contains(c))
                    return false;
        }
        return true;
    }

    @Override
    public void run() {
        try {


            // Scores are keyed by Card.toString(), so cards with equal strings share one entry.
            Hashtable<String, Integer> scores = new Hashtable<>();

            ArrayList<Card> cards = copyPlayerCards();

            //find all possible melds
            ArrayList<MeldBase> melds = new ArrayList<>();

            // With three cards or fewer no melds are built, and only the discard scoring below
            // applies.
            if (cards.size() > 3) {

                for (int i = 0; i < cards.size(); i++) {

                    Card c = cards.get(i);

                    Log.i("AI", "--------------------" + (c.getSuitName()) + "-" + c.getValue() + "------------------");

                    MeldValue mv = new MeldValue(c);
                    MeldSequence ms = new MeldSequence(c);
                    Card joker = null;

                    // Every card in the hand, including c itself, is offered to both melds. Each
                    // accepted offer adds 1 to that card's score, so a card taken by both melds
                    // gets 2.
                    for (int j = 0; j < cards.size(); j++) {

                        Card c2 = cards.get(j);

                        int delta = 0;

                        // Jokers are never offered here. The last one seen is kept to fill a gap
                        // below and is scored +1.
                        if (c2.isJoker()) {
                            joker = c2;
                            delta++;
                        } else {
                            if (ms.addCard(c2))
                                delta++;
                            if (mv.addCard(c2))
                                delta++;
                        }


                        // A zero delta is written only when the card has no entry yet, so every
                        // scanned card ends with at least 0.
                        if (delta > 0 || !scores.containsKey(c2.toString())) {
                            addScore(scores, c2, delta);
                        }
                    }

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
                        // A partial sequence of two or more cards is retried with the remembered
                        // joker and kept if that makes it ready. It earns the seed card a point
                        // either way.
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
                        // Same joker retry for the value meld.
                        if (mv.isReadyToInstall())
                            melds.add(mv);
                    }

                    //update the main card score with the final score of meld matching state
                    addScore(scores, c, card_meld_score);
                }
            }

            //remove common matches in melds
            Collections.sort(melds);
            for (MeldBase m : melds)
                Log.d("AI", "before filtering: " + m.toString());

            // The search result never uses a card twice, because isCompatible rejects overlaps.
            ArrayList<MeldBase> final_melds = findBestMelds(melds);

            int total_melded_cards = 0;
            //collect a list of player cards after removing installed ones
            ArrayList<Card> remaining_cards = copyPlayerCards();
            for (MeldBase m : final_melds) {
                if (!m.isReadyToInstall()) {
                    Log.e("AI", "tere is an error catched here");
                    continue;
                }
                // Counted so the rule below can hold back a first install.
                total_melded_cards+=m.getCards().size();
                remaining_cards.removeAll(m.getCards());
                // The +100 bonus keeps melded cards from being chosen as the discard. For example,
                // a card accepted by both melds ends with 102.
                for (Card c : m.getCards())
                    addScore(scores, c, 100);
            }

            //find positive discard cards
            ArrayList<Card> final_discards = new ArrayList<>();
            // Before installing, no cards are queued to add. Cards that fit any table meld, or
            // that help, only get +1 so they are kept longer.
            if (!player.isInstalled()) {
                for (Card c : remaining_cards) {
                    if (player.getEnvironmentPlayerActionListener().canAddToMeld(null, c)
                            || player.getEnvironmentPlayerActionListener().isHelpfulCard(player, c)) {
                        addScore(scores, c, 1);
                    }
                }
            } else {
                for (Card c : remaining_cards) {

                    // After installing, jokers are kept while the hand has more than three cards.
                    // Cards that fit the player's melds are queued to add and get +50, and helpful
                    // ones get +10.
                    if (c.isJoker() && player.getCards().size() > 3)//don't discard a joker card.... except low hand
                        continue;

                    if (player.getEnvironmentPlayerActionListener().canAddToMeld(player, c)) {
                        final_discards.add(c);
                        addScore(scores, c, 50);
                    } else if (player.getEnvironmentPlayerActionListener().isHelpfulCard(player, c)) {
                        addScore(scores, c, 10);
                    }
                }
            }


            //find lowest score card
            Card lowest_card = null;
            Integer lowest_card_score = 0;
            // Scans the whole hand but skips jokers, so an all-joker hand leaves lowest_card null.
            for (Card c : player.getCards()) {

                if (c.isJoker()) continue; //don't select joker card for discards

                Integer c_score = scores.get(c.toString());
                if (c_score == null) c_score = 0;

                if (lowest_card == null || c_score < lowest_card_score) {
                    lowest_card = c;
                    lowest_card_score = c_score;
                } else if (c_score.intValue() == lowest_card_score.intValue()) {
                    // Ties go to the higher value once installed and to the lower value before
                    // that. For example, installed cards of value 3 and 9 with equal scores give
                    // 9.
                    if ((player.isInstalled() && c.getValue() > lowest_card.getValue()) ||
                            (!player.isInstalled() && c.getValue() < lowest_card.getValue())) {
                        lowest_card = c;
                    }
                }
            }

            // The discard must not also be queued for adding to a meld.
            final_discards.remove(lowest_card);
            // do not install while not installed yet and the melds hold 12 or 13 cards
            if(!player.isInstalled() && total_melded_cards >11 && total_melded_cards <14)
                finishListener.onAIfinish(new ArrayList<MeldBase>(), final_discards, lowest_card);
            else
                finishListener.onAIfinish(final_melds, final_discards, lowest_card);
        }catch(Exception ex){
            // Fallback is no melds, no additions, and the first card as discard. An empty hand
            // makes get(0) throw out of run.
            ex.printStackTrace();
            //just discard first card.
            finishListener.onAIfinish(new ArrayList<MeldBase>(),new ArrayList<Card>(), player.getCards().get(0));
        }
    }


}
