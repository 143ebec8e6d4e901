/*
 * Callback that receives an AI turn's melds to lay down, cards to add to melds, and the discard.
 */
package com.brateto.hand.ai;

import com.brateto.hand.game.card.Card;
import com.brateto.hand.game.card.MeldBase;

import java.util.ArrayList;

public interface AiFinishListener {
    void onAIfinish(ArrayList<MeldBase> melds, ArrayList<Card> discards,Card discard_card);
}
