package com.brateto.hand.events.bluetooth;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

public class AcceptThread extends Thread
{

	BluetoothServerSocket serverSocket;
	BluetoothConnector manager;
	
	public AcceptThread(BluetoothConnector manager)
	{
		this.manager = manager;
		
		BluetoothServerSocket tmp = null;

		try
		{
			// APP_UUID is the app's UUID, also used by the client code.
			tmp = manager.createServerSocket();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Null if creation failed; run() then returns on the first accept().
		serverSocket = tmp;
	}

	public void cancel()
	{
		try
		{
			serverSocket.close();
		}
		catch (Exception ignore) { }
	}

	public void run()
	{
		BluetoothSocket socket;

		// Keep accepting until an error occurs or the connection limit is reached.
		do
		{
			try
			{
				socket = serverSocket.accept();
			}
			catch (Exception e)
			{
				// When accept fails or cancel() closes the socket, the thread ends without calling
				// notifyConnectionsReady.
				return;
			}
		} while(manager.addConnection(socket));
		
		try
		{
			// Reached only after addConnection returns false, either because the limit was reached
			// or because the callback threw.
			manager.notifyConnectionsReady();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
