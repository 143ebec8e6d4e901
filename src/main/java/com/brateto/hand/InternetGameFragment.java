/*
 * Runs the network setup screen for a local game: one device hosts a server and advertises it over
 * DNS-SD, and others find it and connect. The host button starts the ServerController with the
 * chosen player count and registers a "_iip._tcp" service whose name carries the host's Wi-Fi IPv4
 * address. The client button starts discovery, and each found service whose name starts with
 * "HandGame" is parsed for that address and connected to. The ServerListener callbacks then turn
 * sockets into players. On the host, onServerClosed opens PlayerSelectionFragment; on the client,
 * onConnected sends the player's name, and showPlayerList later opens GameFragment. The lazily
 * built NSD listeners are shared state that stopNetworking uses to end registration and discovery.
 */
package com.brateto.hand;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brateto.hand.bluetooth.events.network.ServerController;
import com.brateto.hand.bluetooth.events.network.ServerListener;
import com.brateto.hand.game.net.command.PlayerInformation;
import com.brateto.hand.game.player.PlayerBase;
import com.brateto.hand.game.player.PlayerClient;
import com.brateto.hand.game.player.PlayerFactory;
import com.brateto.hand.game.player.PlayerServer;
import com.brateto.hand.settings.DisplayUtils;
import com.brateto.hand.settings.Settings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class InternetGameFragment extends Fragment implements ServerListener {

    Button serverButton;
    Button clientButton;
    LinearLayout noPlayersLayout;
    ProgressBar progressBar;
    TextView logView;
    EditText hostEditText;
    EditText nameEditText;
    RadioButton playerCountOneRadio;
    RadioButton playerCountTwoRadio;
    /**
     * Chooses between English diagnostic text with callback names and the localized user messages
     * in every log and status line; it is false here, so only the localized messages show.
     */
    boolean debugMode = false;

    /**
     * Created in onCreate with this fragment as its listener, and used for both roles: startServer
     * on the host and connect on a client.
     */
    ServerController networkHost;
    NsdManager nsdManager;
    /**
     * Both NSD listeners stay null until startDiscovery or startRegistration runs, and they are
     * never cleared afterwards, so later rounds reuse the same instances.
     */
    NsdManager.DiscoveryListener discoveryListener;
    NsdManager.RegistrationListener registrationListener;

    /**
     * Converts the int from WifiManager into dotted text by writing it as four little-endian
     * bytes. Any exception is printed and gives an empty string.
     */
    private String getLocalIpAddress(Activity activity){
        try {
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int ipInteger = wifiManager.getConnectionInfo().getIpAddress();
            // For example, the int 0x0501A8C0 is written as the bytes C0 A8 01 05, which
            // InetAddress prints as 192.168.1.5.
            return InetAddress.getByAddress(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ipInteger).array()).getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * NSD and network callbacks can arrive off the main thread, so the text update is posted to
     * the view's UI queue.
     */
    private void showLog(final String s){
        logView.post(new Runnable() {
            @Override
            public void run() {
                logView.setText(s);
            }
        });
    }

    /**
     * Any state other than the first two radios checked, including neither being checked, counts
     * as three players.
     */
    private int getPlayerCount(){
        if (playerCountOneRadio.isChecked()) return 1;
        if (playerCountTwoRadio.isChecked()) return 2;
        return 3;
    }

    // Lifecycle callback: stops the server and the service discovery/registration.
    @Override
    public void onDestroy() {
        super.onDestroy();
        networkHost.stop();
        stopNetworking();
    }

    // Lifecycle callback: stops the service discovery/registration.
    @Override
    public void onPause() {
        super.onPause();
        stopNetworking();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Inflates the layout and wires up the server and client buttons.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragement_internet, container, false);
        serverButton = rootView.findViewById(R.id.button_server);
        clientButton = rootView.findViewById(R.id.button_client);
        progressBar = rootView.findViewById(R.id.progressbar);
        logView = rootView.findViewById(R.id.textview_log);
        hostEditText = rootView.findViewById(R.id.edittext_host);
        playerCountOneRadio = rootView.findViewById(R.id.radiobutton_one);
        playerCountTwoRadio = rootView.findViewById(R.id.radiobutton_two);
        nameEditText = rootView.findViewById(R.id.edittext_name);
        noPlayersLayout = rootView.findViewById(R.id.linearlayout_no_players);

        AdView adView = rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Prefers the name saved by a previous connection. A saved value of zero or one character
        // counts as unset and falls back to the Bluetooth adapter name. Any exception, for example
        // when the device has no Bluetooth adapter, falls back to Build.MODEL.
        try {
            nameEditText.setText(DisplayUtils.getPreference(getActivity(), "local.network.name", ""));
            if (nameEditText.getText().toString().length() <= 1) {
                String deviceName = BluetoothAdapter.getDefaultAdapter().getName();
                nameEditText.setText(deviceName);
            }
        } catch (Exception e) {
            nameEditText.setText(Build.MODEL);
            e.printStackTrace();
        }

        clientButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops any earlier registration or discovery first, then hides both role buttons
                // so a second role cannot be started, and locks the name field.
                stopNetworking();
                serverButton.setVisibility(View.GONE);
                clientButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                noPlayersLayout.setVisibility(View.GONE);
                hostEditText.setEnabled(false);
                nameEditText.setEnabled(false);
                // Must run before discoverServices, because the first click is what builds the
                // discovery listener passed on the next line.
                startDiscovery();
                nsdManager.discoverServices("_iip._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
            }
        });

        serverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serverButton.setVisibility(View.GONE);
                clientButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                noPlayersLayout.setVisibility(View.GONE);

                hostEditText.setVisibility(View.GONE);
                nameEditText.setEnabled(false);

                // Clears players from an earlier round, then starts accepting up to
                // getPlayerCount() clients before the service is advertised.
                PlayerFactory.resetBluetoothPlayers();
                networkHost.startServer(getPlayerCount());
                // Ends any earlier NSD activity before this registration; the listeners are
                // created lazily, so on a first click it does nothing.
                stopNetworking();
                NsdServiceInfo serviceInfo = new NsdServiceInfo();
                // The host address is carried in the service name so clients can connect to it.
                serviceInfo.setServiceName("HandGame-"+getLocalIpAddress(getActivity()));
                serviceInfo.setServiceType("_iip._tcp");
                serviceInfo.setPort(ServerController.port);
                // Builds the registration listener so the registerService call below does not
                // receive null.
                startRegistration();
                nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
            }
        });

        return rootView;
    }

    @Override
    public void onConnectionFailed(Exception e) {
        // Reports the failure and stops NSD activity. The buttons stay hidden, so no new role can
        // be started from this screen.
        showLog((debugMode ? "onServerFailed: " : "حصل خطأ: ") + e.getMessage());
        stopNetworking();
    }

    @Override
    public void onServerReady(String ip, int port) {
    }

    @Override
    public void onClientJoined(Socket socket) {
        // Reports the joining client's host name. Turning sockets into players is left to
        // onServerClosed.
        showLog((debugMode ? "onServerAcceptSocket: " : "تم اضافة لاعب: ") + socket.getInetAddress().getHostName());
    }

    @Override
    public void onError(Exception e) {
        showLog("حصل خطأ : " + e.getMessage());
        stopNetworking();
    }

    @Override
    public void onConnected(Socket socket) {
        showLog(debugMode ? "onConnectedToServer: " + socket.getInetAddress().getHostAddress()
                : "تم الإتصال بالخادم الرجاء الاستعداد");
        // Client side: the socket to the host is wrapped as a single player named "Server" and
        // registered with PlayerFactory. It keeps a reference to this fragment, which gives it
        // access to showPlayerList.
        PlayerServer playerServer = new PlayerServer("Server", socket);
        playerServer.setFragment(this);
        PlayerFactory.addBluetoothPlayer(playerServer);
        PlayerInformation myInformation = new PlayerInformation();
        try {
            // Saves the typed name so the next visit pre-fills it, and sets it as the player name
            // in Settings. Failures are printed and do not stop the connection.
            DisplayUtils.setPreference(getActivity(), "local.network.name", nameEditText.getText().toString());
            Settings.getInstance().setPlayerName(nameEditText.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        myInformation.name = nameEditText.getText().toString();
        // Sends this device's name to the host through the player wrapper.
        playerServer.onConnect(myInformation);
        // Stops discovery so later onServiceFound calls do not open a second connection.
        stopNetworking();
    }

    /**
     * Switches to GameFragment with the given players. The work is run on the activity's UI
     * thread, so callers on other threads can use it; it needs the fragment to still be attached,
     * since getActivity() is dereferenced.
     */
    public void showPlayerList(final ArrayList<PlayerBase> players) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameFragment newFragment = new GameFragment();
                newFragment.setPlayers(players);


                final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.framelayout, newFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onCreateView, so the controller and NsdManager exist before
        // any click and are available to onDestroy.
        networkHost = new ServerController(this);
        nsdManager = (NsdManager) getActivity().getSystemService(Context.NSD_SERVICE);
    }

    // Turns the accepted client sockets into players and opens the player screen.
    @Override
    public void onServerClosed() {
        if (debugMode) showLog("onServerReady: ");
        // Clears leftover players, then adds one PlayerClient per socket the server accepted,
        // using the remote host name as the player name.
        PlayerFactory.resetBluetoothPlayers();
        for (Socket socket : networkHost.getClients()) {
            PlayerFactory.addBluetoothPlayer(new PlayerClient(socket.getInetAddress().getHostName(), socket));
            if (debugMode) showLog("onReadyToPlay: with " + socket.getInetAddress().getHostName());
        }
        try {
            DisplayUtils.setPreference(getActivity(), "local.network.name", nameEditText.getText().toString());
            Settings.getInstance().setPlayerName(nameEditText.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Saves the name before leaving, then replaces this screen with PlayerSelectionFragment on
        // the back stack and ends the advertisement.
        Fragment newFragment = new PlayerSelectionFragment();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.framelayout, newFragment);
        transaction.addToBackStack(null);
        transaction.commit();
        stopNetworking();
    }

    // Initialize a new discovery listener if there is none yet.
    public void startDiscovery() {
        // The check keeps repeated client clicks from building a new listener each time, so
        // stopNetworking always refers to the one passed to discoverServices.
        if (discoveryListener == null) {
            discoveryListener = new NsdManager.DiscoveryListener() {
                // Called as soon as service discovery begins.
                @Override
                public void onDiscoveryStarted(String regType) {
                    showLog(debugMode ? "onDiscoveryStarted: " + regType
                            : "جاري البحث عن الخادم...");
                }

                @Override
                public void onServiceFound(NsdServiceInfo service) {
                    // Connect to the host address carried in the name of a game service.
                    if (debugMode) showLog("onServiceFound: " + service.getServiceName() +
                            " host: " + service.getHost() + ", PORT: " + service.getPort());
                    String name = service.getServiceName();
                    if (name.startsWith("HandGame")) {
                        String host = name.substring(name.indexOf("-") + 1);
                        networkHost.connect(host, ServerController.port);
                    }
                }

                @Override
                public void onServiceLost(NsdServiceInfo service) {
                    // When the network service is no longer available.
                    showLog(debugMode ? "onServiceLost: " + service.getServiceName() : "");
                }

                @Override
                public void onDiscoveryStopped(String serviceType) {
                    if (debugMode) showLog("onDiscoveryStopped: " + serviceType);
                }

                @Override
                public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                    showLog(debugMode ? "onStartDiscoveryFailed " + serviceType + ", " + errorCode
                            : "حصل خطأ في أثناء البحث عن الخادم");
                }

                @Override
                public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                    if (debugMode) showLog("onStopDiscoveryFailed " + serviceType + ", " + errorCode);
                }
            };
        }
    }

    // Initialize a new registration listener if there is none yet.
    public void startRegistration() {
        // Same lazy pattern as startDiscovery: one listener is built and reused for every later
        // registration and unregistration.
        if (registrationListener == null) {
            registrationListener = new NsdManager.RegistrationListener() {
                @Override
                public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    // Registration failed.
                    String serviceName = serviceInfo.getServiceName();
                    showLog(debugMode ? "onRegistrationFailed: " + serviceName
                            : "حصل خطأ أثناء تجهيز الخادم");
                }

                @Override
                public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    // Unregistration failed.
                    String serviceName = serviceInfo.getServiceName();
                    if (debugMode) showLog("onUnregistrationFailed: " + serviceName);
                }

                @Override
                public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                    // Android may have changed the service name in order to resolve a conflict.
                    String serviceName = serviceInfo.getServiceName();
                    // Only at this point is the service actually advertised; until then clients
                    // cannot find the host.
                    showLog(debugMode ? "onServiceRegistered: " + serviceName
                            : "اصبح الخادم جاهزا");
                }

                @Override
                public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                    // Service has been unregistered.  This only happens when you call
                    // NsdManager.unregisterService() and pass in this listener.
                    String serviceName = serviceInfo.getServiceName();
                    if (debugMode) showLog("onServiceUnregistered: " + serviceName);
                }
            };
        }
    }

    /**
     * Safe to call repeatedly and from any callback. It stops only what has a listener, and
     * exceptions, for example when a listener is not currently registered or discovering, are
     * printed rather than thrown.
     */
    public void stopNetworking() {
        try {
            if (registrationListener  != null) nsdManager.unregisterService(registrationListener);
            if (discoveryListener != null) nsdManager.stopServiceDiscovery(discoveryListener);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
