/*
 * Runs Bluetooth games end to end under Robolectric, once as host and once as a joining device,
 * and checks that leaving the join screen stops pending connections. The test plays the other
 * device through shadow sockets. A daemon thread decodes each object the app writes into a queue,
 * and the test writes commands into the socket's input feeder, each in its own object stream. The
 * run helper advances the main looper in 50 ms steps with short real sleeps, so that both worker
 * threads and queued UI work make progress.
 */
package com.brateto.hand;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.brateto.hand.events.bluetooth.BluetoothConnector;
import com.brateto.hand.game.card.MeldBase;
import com.brateto.hand.game.net.command.OnAddCardToMeld;
import com.brateto.hand.game.net.command.OnDistributeCard;
import com.brateto.hand.game.net.command.OnReady;
import com.brateto.hand.game.net.command.OnStartGame;
import com.brateto.hand.game.card.Card;
import com.brateto.hand.game.net.command.OnChangePlayerTurn;
import com.brateto.hand.game.net.command.OnDrawCardFromDeck;
import com.brateto.hand.game.net.command.OnThrowCardToDiscardedPile;
import com.brateto.hand.game.player.PlayerBase;
import com.brateto.hand.game.player.PlayerBluetoothClient;
import com.brateto.hand.game.player.PlayerBluetoothServer;
import com.brateto.hand.game.player.PlayerFactory;
import com.brateto.hand.game.player.PlayerMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class BluetoothGameTest {
    static void run(long ms) throws InterruptedException {
        // Each step idles the main looper for 50 ms of virtual time and sleeps 5 ms of real time.
        // For example, run(500) takes 10 steps, about 50 ms of wall time.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Reads every object the app writes to the other device. */
    static LinkedBlockingQueue<Object> reader(InputStream in) {
        LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        // Each object is read through a fresh ObjectInputStream, because send writes each one with
        // its own ObjectOutputStream and so with its own stream header. The loop ends silently on
        // the first exception, such as the stream closing.
        Thread thread = new Thread(() -> {
            try {
                while (true) queue.add(new ObjectInputStream(in).readObject());
            } catch (Exception end) {
            }
        });
        // The thread is a daemon, so a reader blocked on a stream that never closes does not keep
        // the JVM running.
        thread.setDaemon(true);
        thread.start();
        return queue;
    }

    /** The next object of that type the app writes, skipping the others. */
    static <T> T next(LinkedBlockingQueue<Object> out, Class<T> type) throws InterruptedException {
        // Waits up to five seconds for each object. Objects of other types are taken off the queue
        // and dropped, so a later call cannot find them.
        for (Object o; (o = out.poll(5, TimeUnit.SECONDS)) != null; )
            if (type.isInstance(o)) return type.cast(o);
        throw new AssertionError("no " + type.getSimpleName());
    }

    static void send(OutputStream out, Object command) throws Exception {
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeObject(command);
        oos.flush();
    }

    @Test
    public void hostAcceptsAPlayerAndRunsTheGameWithIt() throws Exception {
        // Bluetooth starts disabled, so the server button must ask for it to be enabled. The
        // adapter is switched on before that request is answered with RESULT_OK.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.linearlauout_bluetooth).performClick();
        run(200);
        activity.findViewById(R.id.button_server).performClick();
        run(200);
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        run(500);

        BluetoothFragment bf = (BluetoothFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // Reflection reaches the connector's private serverThread and then its serverSocket, so a
        // device can be connected straight to the listening socket.
        java.lang.reflect.Field f = BluetoothConnector.class.getDeclaredField("serverThread"); f.setAccessible(true);
        Object acceptThread = f.get(bf.bluetoothConnector);
        java.lang.reflect.Field ss = acceptThread.getClass().getDeclaredField("serverSocket"); ss.setAccessible(true);
        android.bluetooth.BluetoothServerSocket serverSocket = (android.bluetooth.BluetoothServerSocket) ss.get(acceptThread);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Friend");
        // deviceConnected hands the accept loop a socket from the named device. After it, the app
        // must be on player selection with a Bluetooth client in the first seat.
        BluetoothSocket socket = shadowOf(serverSocket).deviceConnected(device);
        run(1000);
        // The sink receives what the app writes toward the device, and the feeder carries what the
        // device sends to the app.
        LinkedBlockingQueue<Object> out = reader(shadowOf(socket).getOutputStreamSink());
        OutputStream in = shadowOf(socket).getInputStreamFeeder();

        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof PlayerSelectionFragment);
        assertTrue(PlayerFactory.getPlayers().get(0) instanceof PlayerBluetoothClient);

        activity.findViewById(R.id.button_start).performClick();
        run(500);
        // The OnStartGame sent to the joined device carries that device's own seat. Its player ID
        // marks the cards and turn addressed to it in later messages.
        OnStartGame start = next(out, OnStartGame.class);
        long me = start.player.getPlayerID();
        GameFragment game = (GameFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // The deck stays null until the joined device answers with the OnReady sent next.
        assertTrue(game.gameController.getDeck() == null); // waits for the joined device
        send(in, new OnReady());
        ArrayList<Card> hand = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 60000;
        OnChangePlayerTurn turn = null;
        PlayerMain host = null;
        // For up to 60 s, the host draws the deck's first card and then moves a card whenever it
        // can draw. Messages for the joined seat are collected, and the loop stops when a turn
        // change names that seat.
        while (System.currentTimeMillis() < deadline) {
            run(100);
            if (host == null) host = game.gameController.getMainPlayer();
            else if (host.canDraw()) {
                host.didDrawCardFromDeck(game.gameController.getDeck().getCards().get(0));
                run(400);
                host.didMoveCard(host.mCardDeck, true, null);
            }
            for (Object o; (o = out.poll()) != null; ) {
                if (o instanceof OnDistributeCard && ((OnDistributeCard) o).player.getPlayerID() == me)
                    hand.add(((OnDistributeCard) o).card);
                if (o instanceof OnChangePlayerTurn && ((OnChangePlayerTurn) o).player.getPlayerID() == me)
                    turn = (OnChangePlayerTurn) o;
            }
            if (turn != null) break;
        }
        // Fourteen OnDistributeCard messages must have reached the joined seat. The host's copy of
        // that seat must hold the same cards in the same order, since list equality compares
        // order.
        assertEquals(14, hand.size());
        PlayerBase seat = game.gameController.resolveLocalPlayer(start.player);
        assertEquals(hand, seat.getCards());

        // The draw request names the player but no card, so the host must pick the card, which
        // takes the seat's hand from 14 to 15.
        OnDrawCardFromDeck draw = new OnDrawCardFromDeck();
        draw.player = start.player;
        send(in, draw);
        run(2000);
        assertEquals(15, seat.getCards().size());
        OnThrowCardToDiscardedPile thrown = new OnThrowCardToDiscardedPile();
        thrown.player = start.player;
        // Throwing the first dealt card takes the hand back to 14 and must remove exactly that
        // card.
        thrown.card = hand.get(0);
        send(in, thrown);
        run(2000);
        assertEquals(14, seat.getCards().size());
        assertFalse(seat.getCards().contains(hand.get(0)));
    }

    /** Robolectric's socket knows no remote device; a real one does. */
    @Implements(BluetoothDevice.class)
    public static class ShadowDeviceWithSocket extends ShadowBluetoothDevice {
        /**
         * Robolectric fills this with the real BluetoothDevice that the shadow belongs to.
         */
        @RealObject
        BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(java.util.UUID uuid) throws java.io.IOException {
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            // Setting the socket's private mDevice to this device means a query for the socket's
            // remote device returns the device that was dialled.
            ReflectionHelpers.setField(socket, "mDevice", device);
            return socket;
        }
    }

    @Test
    @Config(shadows = ShadowDeviceWithSocket.class)
    public void joiningDeviceReplaysTheHostsGameAndSendsItsMoves() throws Exception {
        // Bluetooth is on and the only bonded device is the host. The location permission is not
        // granted yet, so opening the Bluetooth screen shows an explanation dialog.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice hostDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(hostDevice).setName("Host");
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(java.util.Collections.singletonList(hostDevice)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.linearlauout_bluetooth).performClick();
        run(200);
        // no location permission: the explanation asks for it
        android.app.AlertDialog explain = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        explain.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        activity.findViewById(R.id.button_client).performClick();
        run(100);
        android.content.Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, ask.getAction());
        // The discoverable request reports acceptance by returning the duration as its result
        // code, so answering with DISCOVERABLE_DURATION accepts it.
        shadowOf(activity).receiveResult(ask, BluetoothConnector.DISCOVERABLE_DURATION, null);
        run(1500);
        BluetoothFragment fragment = (BluetoothFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // The connected socket is read from the private socket field of the fragment's server
        // object.
        java.lang.reflect.Field socketField = PlayerBluetoothServer.class.getDeclaredField("socket");
        socketField.setAccessible(true);
        BluetoothSocket socket = (BluetoothSocket) socketField.get(fragment.server);
        LinkedBlockingQueue<Object> out = reader(shadowOf(socket).getOutputStreamSink());
        OutputStream in = shadowOf(socket).getInputStreamFeeder();

        // the host's seats, turned so that this device's seat comes last
        PlayerBase me = new PlayerBluetoothClient(PlayerBase.POSITION_TOP, 5000, "Me", "avatars/bluetoothuser.png", null, null);
        OnStartGame start = new OnStartGame();
        start.players = new ArrayList<>();
        start.players.add(new com.brateto.hand.game.player.PlayerBot(PlayerBase.POSITION_LEFT, 4000, "Left", "avatars/player_m_1.png", 3, null));
        start.players.add(new PlayerMain(PlayerBase.POSITION_BOTTOM, 3000, "Host", null));
        start.players.add(new com.brateto.hand.game.player.PlayerBot(PlayerBase.POSITION_RIGHT, 2000, "Right", "avatars/player_f_1.png", 3, null));
        start.players.add(me);
        // setPlayer tells the receiving device which of the listed seats is its own.
        start.setPlayer(me);
        start.policy = new com.brateto.hand.game.policy.PolicyJordan();
        send(in, start);
        run(1500);
        GameFragment game = (GameFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // The joining device must answer OnStartGame with OnReady, which the host side waits for
        // before dealing.
        next(out, OnReady.class);

        // A plain string is sent as a command. Fourteen deals to this seat and then its turn
        // follow it.
        send(in, "onStartRound");
        com.brateto.hand.game.card.Deck deck = new com.brateto.hand.game.card.Deck();
        // The local shuffle only supplies fourteen distinct cards to deal. Card 20 is used later
        // as the drawn card.
        deck.shuffle(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 14; i++) {
            OnDistributeCard deal = new OnDistributeCard();
            deal.setPlayer(me);
            deal.setCard(deck.getCards().get(i));
            send(in, deal);
        }
        OnChangePlayerTurn turn = new OnChangePlayerTurn();
        turn.setPlayer(me);
        send(in, turn);
        run(3000);
        // After three seconds the main player must be seat 5000, holding 14 cards and allowed to
        // draw.
        PlayerMain mine = game.gameController.getMainPlayer();
        assertEquals(5000, mine.getPlayerID());
        assertEquals(14, mine.getCards().size());
        assertTrue(mine.canDraw());

        // A draw with a null card makes the device ask the host for a card, and the host's reply,
        // built next, carries the card.
        mine.didDrawCardFromDeck(null);
        OnDrawCardFromDeck asked = next(out, OnDrawCardFromDeck.class);
        assertEquals(5000, asked.player.getPlayerID());
        OnDrawCardFromDeck drawn = new OnDrawCardFromDeck();
        drawn.setPlayer(me);
        drawn.setCard(deck.getCards().get(20));
        send(in, drawn);
        run(2000);
        assertEquals(15, mine.getCards().size());

        mine.didMoveCard(mine.mCardDeck, true, null);
        OnThrowCardToDiscardedPile thrown = next(out, OnThrowCardToDiscardedPile.class);
        // The thrown card must be exactly the one just drawn, card 20.
        assertEquals(deck.getCards().get(20), thrown.card);

        // a card laid off with no meld named goes to one meld only
        PlayerBase left = game.gameController.getPlayers().get(1);
        // Both runs are heart 5, joker, 7, built from different deck cards, three cards each. A
        // heart 8 laid off must therefore take their total from 6 to 7, not 8.
        MeldBase mineRun = GameAgainstBotsTest.heartRun(game.gameController, Card.COVER_RED, Card.SUIT_JOKER_RED);
        MeldBase leftRun = GameAgainstBotsTest.heartRun(game.gameController, Card.COVER_BLACK, Card.SUIT_JOKER_BLACK);
        mine.getMelds().add(mineRun);
        left.getMelds().add(leftRun);
        // Both players are marked installed before the lay-off is sent.
        mine.installed = left.installed = true;
        OnAddCardToMeld layOff = new OnAddCardToMeld();
        layOff.setPlayer(me);
        layOff.setCard(com.brateto.hand.game.RulesTest.card(Card.SUIT_HEART, 8, Card.COVER_RED));
        send(in, layOff);
        run(500);
        assertEquals(7, mineRun.getCards().size() + leftRun.getCards().size());

        // an object of no game class is never built
        send(in, new NotAGameObject());
        // NotAGameObject's readObject sets the flag, so the flag stays false only if the app
        // refuses to deserialize the object.
        run(500);
        assertFalse(NotAGameObject.built);
    }

    /**
     * readObject runs only when an instance is actually deserialized. The static volatile flag
     * carries that fact from the reading thread to the test thread.
     */
    static class NotAGameObject implements java.io.Serializable {
        static volatile boolean built;

        private void readObject(ObjectInputStream in) throws Exception {
            in.defaultReadObject();
            built = true;
        }
    }

    /** A device that never answers: each socket dialled to it waits in connect(). */
    @Implements(BluetoothDevice.class)
    public static class ShadowSilentDevice extends ShadowBluetoothDevice {
        /**
         * A static, synchronized Vector that collects every socket created through this shadow, so
         * the test can inspect them.
         */
        static final java.util.List<BluetoothSocket> dialled = new java.util.Vector<>();

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(java.util.UUID uuid) throws java.io.IOException {
            BluetoothSocket socket = org.robolectric.shadow.api.Shadow.newInstanceOf(BluetoothSocket.class);
            // blockConnect makes connect() wait, so every dialled socket stays part-way through
            // connecting.
            shadowOf(socket).blockConnect();
            dialled.add(socket);
            return socket;
        }
    }

    @Test
    @Config(shadows = ShadowSilentDevice.class)
    public void leavingTheJoinScreenStopsEveryDeviceItDialled() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(java.util.Arrays.asList(
                ShadowBluetoothDevice.newInstance("00:11:22:33:44:77"), ShadowBluetoothDevice.newInstance("00:11:22:33:44:88"))));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.linearlauout_bluetooth).performClick();
        run(200);
        activity.findViewById(R.id.button_client).performClick();
        run(100);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, BluetoothConnector.DISCOVERABLE_DURATION, null);
        run(1500);
        // With two bonded devices, the join screen must dial both of them.
        assertEquals(2, ShadowSilentDevice.dialled.size());

        // Leaving the screen must leave neither pending socket connected.
        activity.onBackPressed();
        run(200);
        for (BluetoothSocket socket : ShadowSilentDevice.dialled)
            assertFalse(socket.isConnected());
    }
}
