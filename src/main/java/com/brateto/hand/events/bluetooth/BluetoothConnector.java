/*
 * Sets up RFCOMM links under APP_UUID for both roles and reports progress through
 * BluetoothCallback. As server, startServer runs an AcceptThread that adds each accepted socket
 * through addConnection until maxConnections is reached, then hands the whole list to
 * onConnectionsReady. As client, startDiscovery schedules an attempt for every paired device and
 * every device the scan reports; each attempt is a ConnectThread that ends in handleConnected or
 * onConnectFailed. onConnectionAdded, handleConnected and onConnectionsReady run on those worker
 * threads, the other callbacks on the UI thread.
 */
package com.brateto.hand.events.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

public class BluetoothConnector
{

	BluetoothCallback callback;
	public static interface BluetoothCallback
	{
		void onConnectFailed(BluetoothDevice device);

		void onConnectionAdded(BluetoothSocket socket);

		void handleConnected(BluetoothSocket socket, BluetoothDevice device);

		void onConnectionsReady(Vector<BluetoothSocket> connectedSockets);

		void onConnecting(BluetoothDevice device);

		void onDeviceFound(BluetoothDevice device);
	}

	Fragment fragment;
	Activity activity;
	AcceptThread serverThread;
	/**
	 * A Vector, whose methods are synchronized, because ConnectThreads remove themselves on their
	 * own threads while connectDevice adds to it on the UI thread.
	 */
	Vector<ConnectThread> connectThreads = new Vector<>();
	BluetoothAdapter adapter = null;
	/**
	 * Filled by AcceptThread through addConnection, and passed as this same Vector to
	 * onConnectionsReady, so the callback holds the live list rather than a snapshot.
	 */
	Vector<BluetoothSocket> connectedSockets = new Vector<>();
	Vector<BluetoothDevice> foundDevices = new Vector<>();
	/**
	 * The server record and the client sockets must use the same UUID, or clients never find the
	 * server.
	 */
	public static final UUID APP_UUID = UUID.fromString("19840000-0000-0000-0000-e66ad0000000");
	/**
	 * The request codes come back to the fragment's onActivityResult; DISCOVERABLE_DURATION is in
	 * seconds.
	 */
	public static int
		REQUEST_ENABLE_CODE = 1989,
		REQUEST_DISCOVERABLE_CODE = 1988,
		DISCOVERABLE_DURATION = 300;
	
	/**
	 * With the default of 1, the first accepted socket gives size 1 < 1, which is false, so the
	 * server stops accepting after one client.
	 */
	int maxConnections = 1;

	public BluetoothConnector(Activity activity, Fragment fragment, BluetoothCallback callback)
	{
		this.activity = activity;
		this.fragment = fragment;
		this.callback = callback;

		// Null on a device without Bluetooth; hasAdapter and isEnabled check for that, and most
		// other methods rely on their catch blocks instead.
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Closing a socket makes a blocked accept or connect throw, which ends that thread. A
	 * cancelled ConnectThread still takes its failure path, so it still reports onConnectFailed.
	 */
	public void stopThreads()
	{
		try
		{
			if (serverThread != null)
				serverThread.cancel();

			// A copy, as a failing attempt takes itself out of the list.
			for (ConnectThread connectThread : new Vector<>(connectThreads))
				connectThread.cancel();
		}
		catch (Exception ignore) { }
	}

	public void setMaxConnections(int maxConnections)
	{
		this.maxConnections = maxConnections;
	}

	/**
	 * Called on a ConnectThread and posted to the UI thread, so the fragment must still be
	 * attached to an activity.
	 */
	public void onConnectFailed(final BluetoothDevice device)
	{
		fragment.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onConnectFailed(device);
				connectDevice(null);
			}
		});
	}

	public void handleConnected(BluetoothSocket socket, BluetoothDevice device)
	{
		try
		{
			callback.handleConnected(socket, device);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// Returns true while more connections may be accepted.
	public boolean addConnection(BluetoothSocket socket)
	{
		// Example with maxConnections 3: sizes 1 and 2 return true and the accept loop goes on,
		// while size 3 returns false and ends it. If the callback throws, the socket stays in the
		// list but false is returned, so accepting stops.
		try
		{
			connectedSockets.add(socket);
			callback.onConnectionAdded(socket);
			return connectedSockets.size() < this.getMaxConnections();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
			
		return false;
	}

	public BluetoothSocket createSocket(BluetoothDevice device) throws IOException
	{
		return device.createRfcommSocketToServiceRecord(APP_UUID);
	}

	public void cancelDiscovery()
	{
		try
		{
			adapter.cancelDiscovery();
		}
		catch (Exception ignore) { }
	}

	/**
	 * The limit is set before the thread starts, because addConnection reads it for each accepted
	 * socket. If the server socket cannot be created, the thread ends at its first accept without
	 * calling onConnectionsReady.
	 */
	public void startServer(int maxConnections)
	{
		try
		{
			this.setMaxConnections(maxConnections);
			serverThread = new AcceptThread(this);
			serverThread.start();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Each step catches its own errors, so all three steps run even when nothing was started.
	 */
	public void shutdown()
	{
		try
		{
			this.stopThreads();
			this.unregisterScanReceiver();
			this.cancelDiscovery();
		}
		catch (Exception ignore) { }
	}

	/**
	 * The attempt starts after a 1000 ms delay, and a null device does nothing. Each attempt is kept
	 * in connectThreads until it fails, so stopThreads cancels every one. Errors are dropped
	 * silently.
	 */
	public void connectDevice(final BluetoothDevice device)
	{
		try
		{
			// Needs the fragment's view; without one the call throws and the attempt is dropped.
			fragment.getView().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if(device != null)
						{
							foundDevices.remove(device);
							callback.onDeviceFound(device);
							callback.onConnecting(device);
							ConnectThread connectThread = new ConnectThread(BluetoothConnector.this, device);
							// Added before start, so a thread that fails at once still finds
							// itself in the list to remove.
							connectThreads.add(connectThread);
							connectThread.start();
						}
					}
					catch (Exception e) { }
				}
			}, 1000);
		}
		catch (Exception ignore) { }
	}

	/**
	 * Each ACTION_FOUND report schedules an attempt with no check for repeats, so a device
	 * reported twice, or both paired and found, gets more than one attempt.
	 */
	private final BroadcastReceiver scanReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				String action = intent.getAction();
	 
				if (BluetoothDevice.ACTION_FOUND.equals(action))
				{
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					String deviceName = device.getName();
					String deviceHardwareAddress = device.getAddress();
					connectDevice(device);
					Log.i("bluetooth", "------find device------" + deviceName + "-" + deviceHardwareAddress);
				}
				else if(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action))
				{}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * The receiver is registered before the scan starts, so no report is missed. Every
	 * ConnectThread cancels discovery when it runs, so with any paired device the scan stops about
	 * a second after it starts.
	 */
	public void startDiscovery()
	{
		try
		{
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			activity.registerReceiver(scanReceiver, filter);
			listPairedDevices();
			adapter.startDiscovery();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void requestEnable()
	{
		if (!this.isEnabled())
		{
			Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			fragment.startActivityForResult(enableBluetooth, REQUEST_ENABLE_CODE);
		}
	}

	public void requestDiscoverable()
	{
		try
		{
			Intent discoverableIntent = new
				Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
				DISCOVERABLE_DURATION);
			fragment.startActivityForResult(discoverableIntent,
				REQUEST_DISCOVERABLE_CODE);
			
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
			activity.registerReceiver(scanReceiver, filter);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	public String getLocalName()
	{
		try
		{
			if(isEnabled())
				return adapter.getName();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
			
		return "";
	}

	public int getMaxConnections()
	{
		return maxConnections;
	}

	/**
	 * Also schedules a connection attempt for each bonded device. With no adapter the call throws,
	 * since nothing here catches.
	 */
	public Set<BluetoothDevice> listPairedDevices()
	{
			// If there are paired devices
			Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
			if (pairedDevices.size() > 0)
			{
				// Loop through paired devices
				for (BluetoothDevice device : pairedDevices)
				{
					connectDevice(device);
					Log.i("hand-bluetooth", "Paired device " + device.getName() + ", mac: " + device.getAddress());
				}
			}
					
			return pairedDevices;
	}

	public BluetoothServerSocket createServerSocket() throws IOException
	{
		return adapter.listenUsingRfcommWithServiceRecord("HAND", APP_UUID);
	}

	public boolean isEnabled()
	{
		return adapter != null && adapter.isEnabled();
	}

	public boolean hasAdapter()
	{
		return adapter != null;
	}

	public void notifyConnectionsReady()
	{
		callback.onConnectionsReady(connectedSockets);
	}

	/**
	 * Unregistering a receiver that is not registered throws, and this catch lets shutdown run
	 * even when no receiver was ever registered.
	 */
	protected void unregisterScanReceiver()
	{
		try
		{
			activity.unregisterReceiver(scanReceiver);
		}
		catch (Exception ignore) { }
	}
}
