/*
 * Bridges a remote device into the local game. Outgoing game events are packed into command
 * objects and queued for a writer thread that starts on first use. A listener thread reads objects
 * from the peer and replays them into the local GameListener or, lacking one, the PlayerActions
 * environment. Subclasses supply the streams, the connection test, close and startGame. Both
 * directions use one Java object stream per message, so every object travels with its own stream
 * header.
 */
package com.brateto.hand.game.player;

import android.util.Log;

import com.brateto.hand.BluetoothFragment;
import com.brateto.hand.PlayerSelectionFragment;
import com.brateto.hand.bluetooth.PlayerActions;
import com.brateto.hand.events.GameEventMarker;
import com.brateto.hand.events.GameListener;
import com.brateto.hand.bluetooth.scoring.ScoreBoard;
import com.brateto.hand.game.card.Card;
import com.brateto.hand.game.card.Deck;
import com.brateto.hand.game.card.MeldBase;
import com.brateto.hand.game.net.command.CommandBase;
import com.brateto.hand.game.net.command.OnAddCardToMeld;
import com.brateto.hand.game.net.command.OnBackDiscardedPile;
import com.brateto.hand.game.net.command.OnChangePlayerTurn;
import com.brateto.hand.game.net.command.OnDistributeCard;
import com.brateto.hand.game.net.command.OnDrawCardFromDeck;
import com.brateto.hand.game.net.command.OnDrawCardFromDiscardedPile;
import com.brateto.hand.game.net.command.OnDrawJoker;
import com.brateto.hand.game.net.command.OnFinishRound;
import com.brateto.hand.game.net.command.OnInstallMeld;
import com.brateto.hand.game.net.command.OnReady;
import com.brateto.hand.game.net.command.OnRenderDeck;
import com.brateto.hand.game.net.command.OnSortCards;
import com.brateto.hand.game.net.command.OnStartGame;
import com.brateto.hand.game.net.command.OnThrowCardToDiscardedPile;
import com.brateto.hand.game.net.command.PlayerInformation;
import com.brateto.hand.game.policy.PolicyBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

public abstract class PlayerNetBase extends PlayerBase implements GameListener, GameEventMarker, Runnable {
	static final long serialVersionUID = 1984;

	/**
	 * Last identity the peer announced; its name and icon are copied onto this player when it
	 * arrives.
	 */
	PlayerInformation playerInformation;
	transient Thread listenerThread = null, writerThread;
	transient BluetoothFragment bluetoothFragment;
	/**
	 * Objects waiting to be sent, oldest first; every access locks on the vector itself so callers
	 * and the writer thread never interleave add and remove.
	 */
	transient Vector<Object> outbox = new Vector<Object>();

	public PlayerNetBase(int position, long playerID, String name, String image, PlayerActions environmentPlayerActionListener) {
		super(position, playerID, name, image, environmentPlayerActionListener);
	}


	/**
	 * Queues the object and returns at once, starting the writer thread if none is running; the
	 * writer sends at most one object per 50 ms poll, in queue order.
	 */
	private void write(Object object) {
		synchronized (outbox) {
			outbox.add(object);
		}
		if (writerThread == null) {
			// Polls the outbox and sends queued objects until the stream fails or is closed
			writerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (isConnected()) {
						try {
							Thread.sleep(50L);
						} catch (Exception e) {
						}
						Object toWrite = null;
						synchronized (outbox) {
							if (outbox.size() > 0) {
								toWrite = outbox.get(0);
								outbox.remove(0);
							}
						}
						if (toWrite != null) {
							try {
								Log.i("hand-bluetooth", "write: " + toWrite.toString());
							} catch (Exception e1) {
							}
							try {
								// A fresh ObjectOutputStream per message writes a new stream
								// header, matching the new ObjectInputStream the reader builds for
								// each object; both sides must keep this pairing.
								ObjectOutputStream oos = new ObjectOutputStream(getOutputStream());
								oos.writeObject(toWrite);
								oos.flush();
								// dispose is called only after the flush, so whoever calls write
								// gives up the command object.
								if (toWrite instanceof CommandBase) {
									((CommandBase) toWrite).dispose();
								}
							} catch (IOException e) {
								// Clearing the field lets the next write start a new thread; the
								// message that failed is dropped, not re-queued.
								writerThread = null;
								e.printStackTrace();
								break;
							}
						}
					}
				}
			});
			writerThread.start();
		}
	}

	/**
	 * Null when the environment is not a GameListener; most handlers below then fall back to the
	 * matching PlayerActions request.
	 */
	GameListener getGameListener() {
		if (getEnvironmentPlayerActionListener() instanceof GameListener)
			return (GameListener) getEnvironmentPlayerActionListener();
		else
			return null;
	}

	public abstract void close();

	protected abstract InputStream getInputStream() throws IOException;

	protected abstract OutputStream getOutputStream() throws IOException;

	/**
	 * Plain strings name events without arguments, PlayerInformation renames this player, and each
	 * command is replayed through the GameListener or turned into a PlayerActions call. Strings
	 * and types not listed here are ignored.
	 */
	public void handleIncomingObject(Object o) {
		if (o instanceof String) {
			String cmd = (String) o;
			if (cmd.equalsIgnoreCase("onStartRound")) {
				if (getGameListener() != null)
					getGameListener().onStartRound();
				else
					Log.e("hand-bluetooth", "oooops no environment found");
			} else if (cmd.equalsIgnoreCase("onFinishGame")) {
				if (getGameListener() != null) {
					getGameListener().onFinishGame();
				} else {
					Log.e("hand-bluetooth", "oooops no environment found");
				}
			}
		} else if (o instanceof PlayerInformation) {
			playerInformation = (PlayerInformation) o;
			setName(playerInformation.name);
			setImage(playerInformation.icon);
		} else if (o instanceof OnStartGame) {
			// Rebuilds the sender's seat list for this device: the sender's own PlayerMain becomes
			// this connection, the entry whose ID matches cmd.player is kept as received, empty
			// seats get fresh PlayerNone objects and every other seat becomes a PlayerRemote.
			OnStartGame cmd = (OnStartGame) o;
			ArrayList<PlayerBase> players = cmd.players;
			ArrayList<PlayerBase> newPlayerList = new ArrayList<PlayerBase>();
			for (PlayerBase player : players) {
				if (player instanceof PlayerMain) {
					newPlayerList.add(this);
					setName(player.getName());
					setPlayerID(player.getPlayerID());
				} else if (player.getPlayerID() == cmd.player.getPlayerID()) {
					newPlayerList.add(player);
				} else if (player instanceof PlayerNone) {
					newPlayerList.add(new PlayerNone());
				} else {
					newPlayerList.add(new PlayerRemote(player, getEnvironmentPlayerActionListener()));
				}
			}
			// The sender's policy replaces the shared static one before startGame runs.
			PlayerSelectionFragment.policy = cmd.policy;
			startGame(newPlayerList);
		} else if (o instanceof OnDistributeCard) {
			OnDistributeCard info = (OnDistributeCard) o;
			if (getGameListener() != null) {
				getGameListener().onDistributeCard(info.player, info.card);
			}
		} else if (o instanceof OnRenderDeck) {
			OnRenderDeck info = (OnRenderDeck) o;
			if (getGameListener() != null) {
				getGameListener().onRenderDeck(info.deck);
			} else {
				Log.e("hand-bluetooth", "oooops no environment found");
			}
		} else if (o instanceof OnDrawCardFromDeck) {
			OnDrawCardFromDeck info = (OnDrawCardFromDeck) o;
			if (getGameListener() != null) {
				getGameListener().onDrawCardFromDeck(info.player, info.card);
			} else {
				getEnvironmentPlayerActionListener().drawFromDeck(info.player);
			}
		} else if (o instanceof OnThrowCardToDiscardedPile) {
			OnThrowCardToDiscardedPile info = (OnThrowCardToDiscardedPile) o;
			if (getGameListener() != null) {
				getGameListener().onThrowCardToDiscardedPile(info.player, info.card, info.bringToFront);
			} else {
				getEnvironmentPlayerActionListener().throwCard(info.player, info.card);
			}
		} else if (o instanceof OnChangePlayerTurn) {
			OnChangePlayerTurn info = (OnChangePlayerTurn) o;
			if (getGameListener() != null) {
				getGameListener().onChangePlayerTurn(info.player);
			}
		} else if (o instanceof OnInstallMeld) {
			OnInstallMeld info = (OnInstallMeld) o;
			if (getGameListener() != null) {
				getGameListener().onInstallMeld(info.player, info.melds, info.isHand);
			} else {
				getEnvironmentPlayerActionListener().installMelds(info.player, info.melds);
			}
		} else if (o instanceof OnDrawCardFromDiscardedPile) {
			OnDrawCardFromDiscardedPile info = (OnDrawCardFromDiscardedPile) o;
			if (getGameListener() != null) {
				getGameListener().onDrawCardFromDiscardedPile(info.player, info.card);
			} else {
				getEnvironmentPlayerActionListener().drawFromDiscard(info.player);
			}
		} else if (o instanceof OnFinishRound) {
			OnFinishRound info = (OnFinishRound) o;
			if (getGameListener() != null) {
				getGameListener().onFinishRound(info.rounds);
			}
		} else if (o instanceof OnAddCardToMeld) {
			OnAddCardToMeld info = (OnAddCardToMeld) o;
			if (getGameListener() != null) {
				getGameListener().onAddCardToMeld(info.player, info.meld, info.card, info.putJokerToTop);
			} else {
				// PlayerActions takes an int in place of the flag: true becomes 1, false becomes
				// 2.
				getEnvironmentPlayerActionListener().addCardToMeld(info.player, info.card, info.meld, info.putJokerToTop ? 1 : 2);
			}
		} else if (o instanceof OnDrawJoker) {
			OnDrawJoker info = (OnDrawJoker) o;
			if (getGameListener() != null) {
				getGameListener().onDrawJoker(info.player, info.card, info.meld);
			} else {
				getEnvironmentPlayerActionListener().drawJoker(info.player, info.card);
			}
		} else if (o instanceof OnBackDiscardedPile) {
			OnBackDiscardedPile info = (OnBackDiscardedPile) o;
			if (getGameListener() != null) {
				getGameListener().onBackDiscardedPile(info.player, info.card);
			} else {
				getEnvironmentPlayerActionListener().returnToDiscard(info.player, info.card);
			}
		} else if (o instanceof OnReady) {
			OnReady info = (OnReady) o;
			getEnvironmentPlayerActionListener().onReady(info.player);
		} else if (o instanceof OnSortCards) {
			OnSortCards info = (OnSortCards) o;
			if (getGameListener() != null) {
				getGameListener().onSortCards(info.player);
			} else {
				getEnvironmentPlayerActionListener().syncCards(info.player, true);
			}
		}
	}

	/**
	 * Keeps reading while connected and hands each object to postDelayed with zero delay, so
	 * handling runs wherever the environment runs posted work while this thread reads on.
	 */
	public void handleIncomingStream() {
		while (isConnected()) {
			try {
				final ObjectInputStream ois = new ObjectInputStream(getInputStream()) {
					// Only the game's own classes, and the lists that hold them, are built from
					// what the other device sends.
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// Array names are cut to their element name before the check:
						// "[Lcom.brateto.hand.game.card.Card;" becomes
						// "com.brateto.hand.game.card.Card;", which passes the prefix test, while
						// a primitive array such as "[I" is refused.
						String name = desc.getName().replaceFirst("^\\[+L", "");
						if (name.startsWith("com.brateto.hand.game.") || name.startsWith("com.brateto.hand.bluetooth.scoring.")
								|| name.equals("java.util.ArrayList") || name.equals("java.util.Vector") || name.equals("java.util.Stack"))
							return super.resolveClass(desc);
						// InvalidClassException is an IOException, so a refused class ends the
						// read loop instead of skipping one message.
						throw new InvalidClassException(desc.getName(), "not a game class");
					}
				};
				final Object received = ois.readObject();
				try {
					Log.i("hand-bluetooth", "read: " + received.toString());
				} catch (Exception e1) {
				}
				try {
					postDelayed(new Runnable() {
						public void run() {
							try {
								handleIncomingObject(received);
							} catch (Exception e) {
								Log.e("hand-bluetooth", e.toString());
								e.printStackTrace();
							}
						}
					}, 0);
				} catch (Exception e) {
					Log.e("hand-bluetooth", e.toString());
					e.printStackTrace();
				}
			} catch (IOException e) {
				Log.e("hand-bluetooth", e.toString());
				e.printStackTrace();
				break;
			} catch (Exception e) {
				Log.e("hand-bluetooth", e.toString());
				e.printStackTrace();
			}
		}
	}

	protected abstract boolean isConnected();

	/**
	 * Each callback below copies its arguments into the matching command and queues it;
	 * handleIncomingObject on the peer reads the same fields back.
	 */
	@Override
	public void onAddCardToMeld(PlayerBase player, MeldBase meld, Card card, boolean putJokerToTop) {
		OnAddCardToMeld s = new OnAddCardToMeld();
		s.setPlayer(player);
		s.setMeld(meld);
		s.setCard(card);
		s.putJokerToTop = putJokerToTop;
		write(s);
	}

	@Override
	public void onBackDiscardedPile(PlayerBase player, Card card) {
		CommandBase c = new OnBackDiscardedPile();
		c.setPlayer(player);
		c.setCard(card);
		write(c);
	}

	@Override
	public void onChangePlayerTurn(PlayerBase player) {
		CommandBase s = new OnChangePlayerTurn();
		s.setPlayer(player);
		write(s);
	}

	public void onConnect(PlayerInformation playerInformation) {
		write(playerInformation);
	}

	@Override
	public void onDistributeCard(PlayerBase player, Card card) {
		CommandBase s = new OnDistributeCard();
		s.setPlayer(player);
		s.setCard(card);
		write(s);
	}

	@Override
	public void onDrawCardFromDeck(PlayerBase player, Card card) {
		CommandBase s = new OnDrawCardFromDeck();
		s.setPlayer(player);
		s.setCard(card);
		write(s);
	}

	@Override
	public void onDrawCardFromDiscardedPile(PlayerBase player, Card card) {
		CommandBase s = new OnDrawCardFromDiscardedPile();
		s.setPlayer(player);
		s.setCard(card);
		write(s);
	}

	@Override
	public void onDrawJoker(PlayerBase player, Card card, MeldBase meld) {
		CommandBase s = new OnDrawJoker();
		s.setPlayer(player);
		s.setCard(card);
		s.setMeld(meld);
		write(s);
	}

	@Override
	public void onFinishGame() {
		// Events without arguments travel as plain strings that the receiver matches ignoring
		// case.
		write("onFinishGame");
	}

	@Override
	public void onFinishRound(ArrayList<ScoreBoard> rounds) {
		CommandBase c = new OnFinishRound();
		c.setRounds(rounds);
		write(c);
	}

	@Override
	public void onInstallMeld(PlayerBase player, ArrayList<MeldBase> melds, boolean isHand) {
		OnInstallMeld s = new OnInstallMeld();
		s.setPlayer(player);
		s.setMelds(melds);
		s.isHand = isHand;
		write(s);
	}

	@Override
	public void onReady(PlayerBase player) {
		CommandBase s = new OnReady();
		s.setPlayer(player);
		write(s);
	}

	@Override
	public void onRenderDeck(Deck deck) {
		CommandBase c = new OnRenderDeck();
		c.setDeck(deck);
		write(c);
	}

	@Override
	public void onSortCards(PlayerBase player) {
		CommandBase s = new OnSortCards();
		s.setPlayer(player);
		write(s);
	}

	/**
	 * Sends the seat list rotated to start just after this connection, which therefore ends up
	 * last. With this at index 1 of four, the order sent is 2, 3, 0, 1. If this is absent, indexOf
	 * gives -1 and the list goes unrotated. Four entries are always read, so a shorter list throws
	 * IndexOutOfBoundsException.
	 */
	@Override
	public void onStartGame(ArrayList<PlayerBase> players, PolicyBase policy) {
		ArrayList<PlayerBase> newPlayerList = new ArrayList<PlayerBase>();
		int newPlayerIndex = players.indexOf(this) + 1;
		for (int i = 0; i < 4; i++) {
			int newplayerindex1 = newPlayerIndex % 4;
			newPlayerList.add(players.get(newplayerindex1));
			newPlayerIndex = newplayerindex1 + 1;
		}
		OnStartGame s = new OnStartGame();
		s.players = newPlayerList;
		s.policy = policy;
		s.setPlayer(this);
		write(s);
	}

	@Override
	public void onStartRound() {
		write("onStartRound");
	}

	@Override
	public void onThrowCardToDiscardedPile(PlayerBase player, Card card, boolean bringToFront) {
		OnThrowCardToDiscardedPile c = new OnThrowCardToDiscardedPile();
		c.setPlayer(player);
		c.setCard(card);
		c.bringToFront = bringToFront;
		write(c);
	}

	@Override
	public void play() {

	}

	/**
	 * Uses the GameListener if there is one, else the environment's postDelayedRun; with neither,
	 * the task runs at once on the calling thread, for incoming messages the listener thread.
	 */
	@Override
	public void postDelayed(Runnable run, int delay) {
		if (getGameListener() != null)
			getGameListener().postDelayed(run, delay);
		else if (getEnvironmentPlayerActionListener() != null)
			getEnvironmentPlayerActionListener().postDelayedRun(run, delay);
		else
			run.run();
	}

	/**
	 * Body of the listener thread; anything escaping the read loop is logged and the thread ends.
	 */
	@Override
	public void run() {
		try {
			handleIncomingStream();
		} catch (Exception e) {
			Log.e("hand-bluetooth", e.toString());
			e.printStackTrace();
		}
	}

	public void setBluetoothFragment(BluetoothFragment fragment) {
		bluetoothFragment = fragment;
	}

	/**
	 * Two separate messages, the marker string and then the card, share one queue, so they are
	 * sent in this order.
	 */
	@Override
	public void shocking(Card c) {
		write("shocking");
		write(c);
	}

	protected abstract void startGame(ArrayList<PlayerBase> newPlayerList);

	/**
	 * Each call starts a new thread running run(), and so handleIncomingStream.
	 */
	protected void startListening() {
		listenerThread = new Thread(this);
		listenerThread.start();
	}


}
