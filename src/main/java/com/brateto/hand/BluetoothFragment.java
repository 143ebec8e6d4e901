/*
 * A screen that sets up a Bluetooth game as host or joiner, shows BluetoothConnector events in a
 * log view, and registers the connected peers with PlayerFactory. Hosting starts a server for one
 * to three players, first asking to enable Bluetooth if needed, with the answer handled in
 * onActivityResult. Joining asks for discoverability and then starts discovery. A host whose
 * connections become ready adds each socket as a PlayerBluetoothClient and opens
 * PlayerSelectionFragment. A joiner whose first handleConnected fires adds the host as a
 * PlayerBluetoothServer and stores it in the server field, which from then on silences showLog and
 * onConnectFailed. onResume also checks the location permission on Android 6.0 and later.
 */
package com.brateto.hand;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brateto.hand.events.bluetooth.BluetoothConnector;
import com.brateto.hand.game.player.PlayerBase;
import com.brateto.hand.game.player.PlayerBluetoothClient;
import com.brateto.hand.game.player.PlayerBluetoothServer;
import com.brateto.hand.game.player.PlayerFactory;
import com.brateto.hand.game.player.PlayerNetBase;
import com.brateto.hand.settings.Settings;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Vector;

public class BluetoothFragment extends Fragment implements BluetoothConnector.BluetoothCallback
{

    /**
     * Owned by this fragment: created in onCreate and shut down in onDestroy.
     */
    BluetoothConnector bluetoothConnector;

    Button serverButton;
    Button clientButton;
    ProgressBar progressBar;
    TextView logView;
    RadioButton oneRadio;
    RadioButton twoRadio;
    LinearLayout noPlayersLayout;
    /**
     * The request code sent with the location permission request from the dialog's Okay button.
     */
    int permissionRequestCode = 54454;

    public BluetoothFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = layoutInflater.inflate(R.layout.fragement_bluetooth, container, false);
        serverButton = view.findViewById(R.id.button_server);
        clientButton = view.findViewById(R.id.button_client);
        progressBar = view.findViewById(R.id.progressbar);
        logView = view.findViewById(R.id.textview_log);
        oneRadio = view.findViewById(R.id.radiobutton_one);
        twoRadio = view.findViewById(R.id.radiobutton_two);
        noPlayersLayout = view.findViewById(R.id.linearlayout_no_players);
        // Requests a banner ad for the screen's ad view each time the view is created.
        AdView adView = view.findViewById(R.id.adView);
        com.google.android.gms.ads.AdRequest.Builder request = new com.google.android.gms.ads.AdRequest.Builder();
        adView.loadAd(request.build());

        clientButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // The answer arrives in onActivityResult under REQUEST_DISCOVERABLE_CODE. The
                    // buttons are hidden only if this call returns without throwing.
                    bluetoothConnector.requestDiscoverable();
                    serverButton.setVisibility(View.GONE);
                    clientButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    noPlayersLayout.setVisibility(View.GONE);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        serverButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // There are three outcomes. If Bluetooth is enabled, the server starts now. If
                    // it is disabled, the app asks to enable it and startServer waits for
                    // onActivityResult. With no adapter, a toast is shown.
                    if (bluetoothConnector.hasAdapter())
                    {
                        if (bluetoothConnector.isEnabled())
                        {
                            bluetoothConnector.startServer(getPlayerCount());
                        }
                        else
                        {
                            bluetoothConnector.requestEnable();
                        }
                    }
                    else
                    {
                        Toast.makeText(getActivity(), "Sorry, your device does not support bluetooth!",
                                Toast.LENGTH_SHORT).show();
                    }

                    // Runs in all three cases, including the case with no adapter, so the buttons
                    // are hidden even after the toast. Bluetooth players from earlier sessions are
                    // cleared here.
                    serverButton.setVisibility(View.GONE);
                    clientButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    noPlayersLayout.setVisibility(View.GONE);
                    PlayerFactory.resetBluetoothPlayers();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
        return view;
    }

    private int getPlayerCount()
    {
        // With the first radio checked the count is 1, with the second it is 2, and with neither
        // it is 3.
        if (oneRadio.isChecked())
        {
            return 1;
        }
        else if (twoRadio.isChecked())
        {
            return 2;
        }
        else
        {
            return 3;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Every other method here uses bluetoothConnector and assumes it is set. The fragment is
        // passed as both the second and third argument.
        bluetoothConnector = new BluetoothConnector(getActivity(), this, this);
    }

    @Override
    public void onResume()
    {
        try
        {
            super.onResume();

            // Without an adapter the screen is left through getActivity().onBackPressed() before any
            // permission check.
            if (!bluetoothConnector.hasAdapter())
            {
                getActivity().onBackPressed();
                return;
            }

            /* M is the first version that prompts us to use RunTime Permissions. */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                boolean needsOverrideWarning = false;
                {
                    int permission = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
                    // Any value other than denied or granted throws. The outer catch only prints
                    // it, so no dialog is shown.
                    switch (permission)
                    {
                        case PackageManager.PERMISSION_DENIED: // Show warning
                            needsOverrideWarning = true;
                            break;
                        case PackageManager.PERMISSION_GRANTED: // Let the app carry on
                            break;
                        default:
                            throw new IllegalStateException("Unexpected value: " +
                                    androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION));
                    }
                }

                // Checked on every resume, so while the permission stays denied the dialog comes
                // back each time the screen returns.
                if (needsOverrideWarning)
                {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Runtime Permissions up ahead")
                            .setMessage(Html.fromHtml("<p>To find nearby bluetooth devices please" +
                                    " click \"Allow\" on the runtime permissions popup.</p>" +
                                    "<p>For more info see " +
                                    "<a href=\"http://developer.android.com/about/versions/" +
                                    "marshmallow/android-6.0-changes.html" +
                                    "#behavior-hardware-id\">here</a>.</p>"))
                            .setPositiveButton("Okay", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Checked again when Okay is tapped. If the permission is
                                    // already granted by then, nothing is requested.
                                    if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) !=
                                            PackageManager.PERMISSION_GRANTED)
                                    {
                                        androidx.core.app.ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}
                                                , permissionRequestCode);
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Cancel leaves the screen without requesting the permission.
                                    getActivity().onBackPressed();
                                }
                            })
                            .show();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy()
    {
        try
        {
            super.onDestroy();
            // Called after super.onDestroy(). An exception from either call is only printed.
            bluetoothConnector.shutdown();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            // An accepted enable request starts the server with the player count read from the
            // radios at that moment. A refusal leaves the screen.
            if (requestCode == BluetoothConnector.REQUEST_ENABLE_CODE)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    bluetoothConnector.startServer(getPlayerCount());
                }
                else
                {
                    getActivity().onBackPressed();
                }
            }
            else if (requestCode == BluetoothConnector.REQUEST_DISCOVERABLE_CODE)
            {
                // The request counts as accepted only when the result code equals
                // DISCOVERABLE_DURATION. Any other code leaves the screen.
                if (resultCode == BluetoothConnector.DISCOVERABLE_DURATION)
                {
                    showLog("Please wait awhile until connecting your device to the game.");
                    bluetoothConnector.startDiscovery();
                }
                else
                {
                    getActivity().onBackPressed();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Set only by the first handleConnected. While it is null, showLog writes to logView and
     * onConnectFailed logs. Once it is set, both stay silent and later handleConnected calls do
     * nothing.
     */
    PlayerBluetoothServer server = null;

    @Override
    public void onConnectFailed(BluetoothDevice device)
    {
        if (server == null)
        {
            showLog("onFailedToConnectToServer: " + device.getName());
        }
    }

    @Override
    public void onConnectionAdded(BluetoothSocket con)
    {
        // Logs each device as the connector accepts it, before the full set arrives in
        // onConnectionsReady.
        showLog("onAcceptDevice: " + con.getRemoteDevice().getName());
    }

    @Override
    public void onConnectionsReady(Vector<BluetoothSocket> sockets)
    {
        try
        {
            // Each socket becomes one PlayerBluetoothClient named after its remote device, so two
            // peers add two players. Each also writes a log line, and each line replaces the
            // previous one in logView.
            for (BluetoothSocket socket : sockets)
            {
                PlayerNetBase playerBluetoothClient = new PlayerBluetoothClient(
                        socket.getRemoteDevice().getName(), socket);
                PlayerFactory.addBluetoothPlayer(playerBluetoothClient);
                showLog("onReadyToPlay: with " + socket.getRemoteDevice().getName());
            }
            // The adapter's local name becomes the player name.
            Settings.getInstance().setPlayerName(getLocalName());
            // Replaces this screen in R.id.framelayout. Because the transaction is on the back
            // stack, back returns here.
            PlayerSelectionFragment playerSelectionFragment = new PlayerSelectionFragment();
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.framelayout, playerSelectionFragment);
            transaction.addToBackStack(null); // To Can Reuse
            transaction.commit();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void handleConnected(BluetoothSocket con, BluetoothDevice remoteDevice)
    {
        try
        {
            // Only the first connection is taken as the host. A later call while server is set
            // does nothing, and discovery is not cancelled again.
            if (server == null)
            {
                // Falls back to the device address when its name is null.
                showLog("onConnectedToServer: " + (remoteDevice.getName() != null ?
                        remoteDevice.getName() : remoteDevice.getAddress()));
                server = new PlayerBluetoothServer(con.getRemoteDevice().getName(), con);
                // Gives the server player a reference to this fragment before registering it with
                // PlayerFactory.
                server.setBluetoothFragment(this);
                PlayerFactory.addBluetoothPlayer(server);
                // Discovery stops once a host is connected.
                bluetoothConnector.cancelDiscovery();
                showLog("onReadyToPlay: with " + con.getRemoteDevice().getName());
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConnecting(BluetoothDevice bluetoothDevice)
    {
        // Logs the name, or the address when the name is null, of the device being connected to.
        showLog("onConnectingToServer: " + (bluetoothDevice.getName() != null ?
                bluetoothDevice.getName() : bluetoothDevice.getAddress()));
    }

    @Override
    public void onDeviceFound(BluetoothDevice remoteDevice)
    {
        // Each device found during discovery replaces the previous log line.
        showLog("onFindDevice: " + (remoteDevice.getName() != null ?
                remoteDevice.getName() : remoteDevice.getAddress()));
    }

    private void showLog(String message)
    {
        try
        {
            // Posting makes setText run on the view's UI thread, whichever thread the callback
            // comes from. Every message replaces the last one, and nothing is shown once server is
            // set.
            if (server == null)
            {
                logView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        logView.setText(message);
                    }
                });
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public String getLocalName()
    {
        // Delegates to the connector. onConnectionsReady stores this value as the player name.
        return bluetoothConnector.getLocalName();
    }

    public void showPlayerList(final ArrayList<PlayerBase> players)
    {
        try
        {
            // The screen change runs on the UI thread, so any thread can call this method. If the
            // fragment has been detached, getActivity() returns null and the exception is only
            // printed.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The players list given to this method is what GameFragment.setPlayers
                        // receives.
                        GameFragment gameFragment = new GameFragment();
                        gameFragment.setPlayers(players);
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.framelayout, gameFragment);
                        transaction.addToBackStack(null); // To Can Reuse
                        transaction.commit();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
