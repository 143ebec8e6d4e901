package com.brateto.hand.events.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

public class ConnectThread extends Thread
{
	private final BluetoothSocket socket;

	BluetoothConnector manager;
	BluetoothDevice device;

	public ConnectThread(BluetoothConnector manager, BluetoothDevice device)
	{
		this.manager = manager;
		this.device = device;
		
		// Use a temporary object that is later assigned to socket
		// because socket is final.
		BluetoothSocket tmp = null;

		// Get a BluetoothSocket to connect with the given BluetoothDevice.
		// APP_UUID is the app's UUID, also used by the server code.
		try
		{
			tmp = manager.createSocket(device);
		}
		catch (Exception ignore) { }

		// Stays null if socket creation failed. run() then throws at connect() and reports the
		// attempt as failed.
		socket = tmp;
	}

	/**
	 * Closing the socket unblocks a pending connect() from another thread.
	 */
	public void cancel()
	{
		try
		{
			socket.close();
		}
		catch (Exception ignore) { }
	}

	public void run()
	{
		// Cancel discovery before connecting.
		manager.cancelDiscovery();

		try
		{
			// Connect to the remote device through the BluetoothSocket.
			// This call will block until a connection is established or it throws.
			socket.connect();
		}
		catch (Exception e)
		{
			// Handle the fact the socket is not usable: close it and forget this attempt
			cancel();
			manager.connectThreads.remove(this);
			manager.onConnectFailed(device);
			// A failed socket is never passed on to handleConnected.
			return;
		}

		// Hand the connected socket to the manager.
		manager.handleConnected(socket, device);
	}
}
