/*
 * Runs the network side of a game in one of two ways: it starts a ServerThread that accepts
 * clients, or a ClientConnector that joins a host. Outcomes from either are passed to a
 * ServerListener, which is held through a soft reference. Both start paths call stop() first,
 * which closes the socket of any server or client this controller started earlier. The threads
 * call back into the notify methods and into addClient.
 */
package com.brateto.hand.bluetooth.events.network;

import java.lang.ref.SoftReference;
import java.net.Socket;
import java.util.Vector;

public class ServerController {

	/**
	 * The port is static, so every ServerThread binds to this shared value. The port passed to
	 * connect() is separate from it.
	 */
	public static int port = 8080;
	private int maxClients = 1;
	private Vector<Socket> clients = new Vector<Socket>();
	ServerThread serverThread;
	SoftReference<ServerListener> listener;
	ClientConnector clientConnector;

	public ServerController(ServerListener listener) {
		this.listener = new SoftReference<ServerListener>(listener);
	}

	public void stop() {
		if (serverThread != null) {
			serverThread.closeServerSocket();
			serverThread = null;
		}

		if (clientConnector != null) {
			clientConnector.disconnect();
			clientConnector = null;
		}
	}

	public void setMaxClients(int nMaxClients) {
		this.maxClients = nMaxClients;
	}

	public void notifyConnectFailed(Exception exception) {
		listener.get().onConnectionFailed(exception);
	}

	public void connect(String host, int port) {
		stop();
		clientConnector = new ClientConnector(this, host, port);
		clientConnector.start();
	}

	public boolean addClient(Socket client) {
		this.clients.add(client);
		this.listener.get().onClientJoined(client);
		// The client is stored and announced before this check. The result tells ServerThread
		// whether to keep accepting. For example, with maxClients 1 the first client brings the
		// size to 1, 1 < 1 is false, and the server stops listening.
		return this.clients.size() < this.getMaxClients();
	}

	public int getMaxClients() {
		return maxClients;
	}

	public void notifyError(Exception e) {
		listener.get().onError(e);
	}

	public void notifyConnected(Socket socket) {
		listener.get().onConnected(socket);
	}

	public void notifyServerReady(String addresses, int port) {
		listener.get().onServerReady(addresses, port);
	}

	public void startServer(int nMax) {
		setMaxClients(nMax);
		try {
			stop();
			serverThread = new ServerThread(this);
			serverThread.start();
		} catch (Exception e) {
			notifyError(e);
			e.printStackTrace();
		}
	}

	public Vector<Socket> getClients() {
		return clients;
	}

	public void notifyServerClosed() {
		listener.get().onServerClosed();
	}
}
