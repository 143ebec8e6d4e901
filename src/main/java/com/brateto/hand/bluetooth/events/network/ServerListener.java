/*
 * Callbacks that ServerController uses to forward server, client and connection events, mostly
 * from the ServerThread and ClientConnector threads.
 */
package com.brateto.hand.bluetooth.events.network;

import java.net.Socket;

public interface ServerListener {
	void onError(Exception e);

	void onConnected(Socket socket);

	void onServerReady(String ipAddresses, int port);

	void onClientJoined(Socket client);

	void onConnectionFailed(Exception exception);

	void onServerClosed();
}
