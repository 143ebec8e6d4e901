/*
 * Connects a peer over a TCP socket, taking streams, connection test and close from that socket.
 * Both constructors store the socket before starting the listener thread, so reading begins as
 * soon as the object exists. Only moves by the local PlayerMain are forwarded; turn changes,
 * dealing, deck rendering and round or game start and finish are not sent at all, while inherited
 * messages such as ready, sort and discard-return go out unchanged. The peer's OnStartGame shows
 * the rebuilt seat list in the fragment.
 */
package com.brateto.hand.game.player;

import com.brateto.hand.InternetGameFragment;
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
import java.net.Socket;
import java.util.ArrayList;

public class PlayerServer extends PlayerNetBase implements Serializable {

	static final long serialVersionUID = 1984;
	private InternetGameFragment fragment;
	transient Socket socket;

	public PlayerServer(int position, long playerID, String name, String image,
			PlayerActions environmentPlayerActionListener, Socket socket) {
		super(position, playerID, name, image, environmentPlayerActionListener);
		// Set before startListening because the listener thread reads through this socket at once.
		this.socket = socket;
		startListening();
	}

	/**
	 * With no environment listener, postDelayed in PlayerNetBase runs each received object
	 * directly on the listener thread.
	 */
	public PlayerServer(String name, Socket socket) {
		super(-1, -1, name, "avatars/server.png", null);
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
		// Turns false once the socket is closed, which ends both the read loop and the writer's
		// polling.
		return socket.isConnected() && !socket.isClosed();
	}

	@Override
	public void onAddCardToMeld(PlayerBase player, MeldBase meld, Card card,
			boolean putJokerToTop) {
		// Only the local player's own moves go out; events about other seats are left out.
		if (player instanceof PlayerMain)
			super.onAddCardToMeld(player, meld, card, putJokerToTop);
	}

	@Override
	public void onChangePlayerTurn(PlayerBase player) {

	}

	@Override
	public void onDistributeCard(PlayerBase player, Card card) {

	}

	@Override
	public void onDrawCardFromDeck(PlayerBase player, Card card) {
		if (player instanceof PlayerMain)
			super.onDrawCardFromDeck(player, card);
	}

	@Override
	public void onDrawCardFromDiscardedPile(PlayerBase player, Card card) {
		if (player instanceof PlayerMain)
			super.onDrawCardFromDiscardedPile(player, card);
	}

	@Override
	public void onDrawJoker(PlayerBase player, Card card, MeldBase meld) {
		if (player instanceof PlayerMain)
			super.onDrawJoker(player, card, meld);
	}

	@Override
	public void onFinishGame() {

	}

	@Override
	public void onFinishRound(ArrayList<ScoreBoard> rounds) {

	}

	@Override
	public void onInstallMeld(PlayerBase player, ArrayList<MeldBase> melds,
			boolean isHand) {
		if (player instanceof PlayerMain)
			super.onInstallMeld(player, melds, isHand);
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
	public void onThrowCardToDiscardedPile(PlayerBase player, Card card,
			boolean bringToFront) {
		if (player instanceof PlayerMain)
			super.onThrowCardToDiscardedPile(player, card, bringToFront);
	}

	public void setFragment(InternetGameFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	protected void startGame(ArrayList<PlayerBase> newPlayerList) {
		// setFragment must have been called before the peer's OnStartGame arrives, otherwise this
		// throws NullPointerException.
		fragment.showPlayerList(newPlayerList);
	}

}
