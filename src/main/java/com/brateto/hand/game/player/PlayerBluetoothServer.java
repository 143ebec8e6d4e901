package com.brateto.hand.game.player;

import android.bluetooth.BluetoothSocket;

import com.brateto.hand.bluetooth.PlayerActions;
import com.brateto.hand.bluetooth.scoring.ScoreBoard;
import com.brateto.hand.game.card.Card;
import com.brateto.hand.game.card.Deck;
import com.brateto.hand.game.card.MeldBase;
import com.brateto.hand.game.policy.PolicyBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Bluetooth peer seen from the server side, which reads and writes over a BluetoothSocket through
 * the PlayerNetBase hooks and calls startListening in every constructor. Of the game-event
 * callbacks, only those triggered by a PlayerMain are passed on to the PlayerNetBase handling. The
 * rest are empty, so only the local main player's actions go through this object. startGame hands
 * the player list to the inherited bluetoothFragment.
 */
public class PlayerBluetoothServer extends PlayerNetBase implements Serializable {

	static final long serialVersionUID = 1984L;
	transient BluetoothSocket socket;

	public PlayerBluetoothServer(int position, long playerID, String name, String image, PlayerActions playerActionListener, BluetoothSocket socket) {
		super(position, playerID, name, image, playerActionListener);
		this.socket = socket;
		// Unlike the client, this starts listening without checking the socket.
		startListening();
	}

	public PlayerBluetoothServer(String name, BluetoothSocket socket) {
		// The -1 ID is below 1000, so the base constructor assigns a generated ID.
		super(-1, -1, name, "avatars/bluetoothuser.png", null);
		this.socket = socket;
		startListening();
	}

	@Override
	public void close() {
		try {
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int compareTo(Object another) {
		return 0;
	}

	@Override
	protected InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	@Override
	protected OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	@Override
	protected boolean isConnected() {
		return socket.isConnected();
	}

	@Override
	public void onAddCardToMeld(PlayerBase whosTurn, MeldBase whosMeld, Card card, boolean putJokerToTop) {
		// Only the local main player's meld additions are handed to PlayerNetBase; the other
		// players' additions are dropped here.
		if (whosTurn instanceof PlayerMain) {
			super.onAddCardToMeld(whosTurn, whosMeld, card, putJokerToTop);
		}
	}

	@Override
	public void onChangePlayerTurn(PlayerBase whosTurn) {
	}

	@Override
	public void onDistributeCard(PlayerBase whosTurn, Card card) {
	}

	@Override
	public void onDrawCardFromDeck(PlayerBase whosTurn, Card card) {
		// The same PlayerMain filter as above applies to deck draws.
		if (whosTurn instanceof PlayerMain) {
			super.onDrawCardFromDeck(whosTurn, card);
		}
	}

	@Override
	public void onDrawCardFromDiscardedPile(PlayerBase whosTurn, Card card) {
		if (whosTurn instanceof PlayerMain) {
			super.onDrawCardFromDiscardedPile(whosTurn, card);
		}
	}

	@Override
	public void onDrawJoker(PlayerBase who, Card joker, MeldBase meld) {
		if (who instanceof PlayerMain) {
			super.onDrawJoker(who, joker, meld);
		}
	}

	@Override
	public void onFinishGame() {
	}

	@Override
	public void onFinishRound(ArrayList<ScoreBoard> roundScoreBoards) {
	}

	@Override
	public void onInstallMeld(PlayerBase whosTurn, ArrayList<MeldBase> melds, boolean hand) {
		if (whosTurn instanceof PlayerMain) {
			super.onInstallMeld(whosTurn, melds, hand);
		}
	}

	@Override
	public void onRenderDeck(Deck deck) {
	}

	@Override
	public void onStartGame(ArrayList<PlayerBase> players, PolicyBase policy) {
	}

	@Override
	public void onStartRound() {
	}

	@Override
	public void onThrowCardToDiscardedPile(PlayerBase whosTurn, Card card, boolean bringToFront) {
		// Discards go on only for PlayerMain, with bringToFront kept as given.
		if (whosTurn instanceof PlayerMain) {
			super.onThrowCardToDiscardedPile(whosTurn, card, bringToFront);
		}
	}

	@Override
	protected void startGame(ArrayList<PlayerBase> players) {
		// bluetoothFragment is inherited from PlayerNetBase and shows the received player list.
		bluetoothFragment.showPlayerList(players);
	}
}
