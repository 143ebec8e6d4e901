/*
 * Drives the local-network game screen under Robolectric from both ends over real loopback
 * sockets. In the host test the app runs the server: the test checks the advertised NSD service,
 * connects as a remote player, sends a name, and expects to be seated and dealt fourteen cards. In
 * the joiner test the test plays the host: it opens its own server socket, hands the fragment a
 * fake discovery result, and answers with a start command. Both share the static helpers run,
 * reader, send and next from BluetoothGameTest, and both steer the app through the static
 * ServerController.port.
 */
package com.brateto.hand;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.widget.EditText;

import com.brateto.hand.bluetooth.events.network.ServerController;
import com.brateto.hand.game.net.command.OnDistributeCard;
import com.brateto.hand.game.net.command.OnReady;
import com.brateto.hand.game.net.command.OnStartGame;
import com.brateto.hand.game.net.command.PlayerInformation;
import com.brateto.hand.game.player.PlayerBase;
import com.brateto.hand.game.player.PlayerBot;
import com.brateto.hand.game.player.PlayerClient;
import com.brateto.hand.game.player.PlayerFactory;
import com.brateto.hand.game.player.PlayerMain;
import com.brateto.hand.game.policy.PolicyJordan;
import com.brateto.hand.settings.DisplayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import static com.brateto.hand.BluetoothGameTest.next;
import static com.brateto.hand.BluetoothGameTest.reader;
import static com.brateto.hand.BluetoothGameTest.run;
import static com.brateto.hand.BluetoothGameTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class InternetGameTest {
    /**
     * Binding port 0 lets the system pick an unused port. The socket closes when the try block
     * ends, so the game server can bind that number next.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void hostRegistersTheServiceTakesAPlayerAndDealsToIt() throws Exception {
        // The port is static and set before the activity is built, so the server and the port
        // assertion below both see this value.
        ServerController.port = freePort();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.linearlauout_internet).performClick();
        run(200);
        InternetGameFragment fragment = (InternetGameFragment) activity.getSupportFragmentManager().getFragments().get(0);
        ((EditText) activity.findViewById(R.id.edittext_name)).setText("Host");
        activity.findViewById(R.id.button_server).performClick();
        // The shadow NsdManager records each registration by listener, so the advertised type,
        // name and port can be read back without a real network.
        NsdServiceInfo service = shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE))
                .getRegisteredServiceInfo(fragment.registrationListener);
        assertEquals("_iip._tcp", service.getServiceType());
        assertTrue(service.getServiceName().startsWith("HandGame-"));
        assertEquals(ServerController.port, service.getPort());

        Socket joiner = null;
        // The server may not be listening yet, so connecting is retried every 100 ms. The failure
        // at tries 51 (the 52nd attempt, about five seconds in) is rethrown.
        for (int tries = 0; joiner == null; tries++) {
            try {
                joiner = new Socket("localhost", ServerController.port);
            } catch (IOException notYet) {
                if (tries > 50) throw notYet;
                Thread.sleep(100);
            }
        }
        // The joiner's incoming objects are collected in this queue; next takes a given type from
        // it, and poll drains it in the dealing loop.
        LinkedBlockingQueue<Object> out = reader(joiner.getInputStream());
        PlayerInformation information = new PlayerInformation();
        information.name = "Friend";
        send(joiner.getOutputStream(), information);
        run(1000);
        // Receiving the name should bring the host to player selection, with the joiner first in
        // PlayerFactory's list and the host's typed name stored under "local.network.name".
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof PlayerSelectionFragment);
        PlayerBase joined = PlayerFactory.getPlayers().get(0);
        assertTrue(joined instanceof PlayerClient);
        assertEquals("Friend", joined.getName());
        assertEquals("Host", DisplayUtils.getPreference(activity, "local.network.name", ""));

        activity.findViewById(R.id.button_start).performClick();
        run(500);
        // The start command's player is the joiner's own seat, and its ID is what the loop below
        // matches dealt cards against.
        OnStartGame start = next(out, OnStartGame.class);
        send(joiner.getOutputStream(), new OnReady());
        int dealt = 0;
        // Cards arrive over time, so the UI runs in 100 ms steps and the queue is drained after
        // each step. The loop stops at 14 cards for the joiner's ID or after 30 seconds, and cards
        // for other seats are skipped.
        for (long deadline = System.currentTimeMillis() + 30000; dealt < 14 && System.currentTimeMillis() < deadline; ) {
            run(100);
            for (Object o; (o = out.poll()) != null; )
                if (o instanceof OnDistributeCard && ((OnDistributeCard) o).player.getPlayerID() == start.player.getPlayerID())
                    dealt++;
        }
        // If the deadline ends the loop, dealt is below 14 and the test fails here instead of
        // hanging.
        assertEquals(14, dealt);
        joiner.close();
    }

    @Test
    public void joinerFindsTheHostSendsItsNameAndOpensTheHostsGame() throws Exception {
        // The test itself is the host, and the try block closes its server socket; setting the
        // static port makes the joiner connect to this socket.
        try (ServerSocket host = new ServerSocket(0)) {
            ServerController.port = host.getLocalPort();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.findViewById(R.id.linearlauout_internet).performClick();
            run(200);
            ((EditText) activity.findViewById(R.id.edittext_name)).setText("Joiner");
            activity.findViewById(R.id.button_client).performClick();
            // This is the first listener that button_client started for the "_iip._tcp" type;
            // calling onServiceFound on it stands in for a real discovery.
            NsdManager.DiscoveryListener discovery = shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE))
                    .getDiscoveryListeners("_iip._tcp").get(0);
            NsdServiceInfo found = new NsdServiceInfo();
            found.setServiceName("HandGame-localhost");
            found.setServiceType("_iip._tcp");
            discovery.onServiceFound(found);

            // accept blocks until the joiner connects, and the first thing expected from it is a
            // PlayerInformation carrying the typed name.
            Socket joined = host.accept();
            LinkedBlockingQueue<Object> out = reader(joined.getInputStream());
            assertEquals("Joiner", next(out, PlayerInformation.class).name);
            assertEquals("Joiner", DisplayUtils.getPreference(activity, "local.network.name", ""));

            // Builds the command a host would send: four seats, with the joiner on top under ID
            // 5000. setPlayer marks that seat as the receiver's own.
            PlayerBase me = new PlayerClient(PlayerBase.POSITION_TOP, 5000, "Joiner", "avatars/client.png", null, null);
            OnStartGame start = new OnStartGame();
            start.players = new ArrayList<>();
            start.players.add(new PlayerBot(PlayerBase.POSITION_LEFT, 4000, "Left", "avatars/player_m_1.png", 3, null));
            start.players.add(new PlayerMain(PlayerBase.POSITION_BOTTOM, 3000, "Host", null));
            start.players.add(new PlayerBot(PlayerBase.POSITION_RIGHT, 2000, "Right", "avatars/player_f_1.png", 3, null));
            start.players.add(me);
            start.setPlayer(me);
            start.policy = new PolicyJordan();
            send(joined.getOutputStream(), start);
            run(1500);
            // After 1.5 s the joiner should be on GameFragment and have answered OnReady, with
            // player 5000 as its main player among four.
            GameFragment game = (GameFragment) activity.getSupportFragmentManager().getFragments().get(0);
            next(out, OnReady.class);
            assertEquals(5000, game.gameController.getMainPlayer().getPlayerID());
            assertEquals(4, game.gameController.getPlayers().size());
        }
    }
}
