/*
 * Opens a TCP client connection on its own thread and reports success or failure to a
 * ServerController, which is held only through a soft reference. Each new run first closes any
 * connection an earlier instance left open.
 */
package com.brateto.hand.bluetooth.events.network;

import java.lang.ref.SoftReference;
import java.net.Socket;

public class ClientConnector extends Thread {
	SoftReference<ServerController> controller;
	static Socket socket;
	int port;
	String host;

	public ClientConnector(ServerController controller, String addr, int port) {
		this.controller = new SoftReference<ServerController>(controller);
		this.host = addr;
		this.port = port;
	}

	public void disconnect() {
		try {
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {

		try {
			if (socket != null)
				disconnect();
			// The new socket is stored in the static field, so disconnect() on any instance closes
			// this connection.
			Socket connected = socket = new Socket(host, port);
			if (connected.isConnected()) {
				this.controller.get().notifyConnected(connected);

			} else
				this.controller.get().notifyConnectFailed(
						new Exception("Cannot connect to server!"));
		} catch (Exception e) {

			this.controller.get().notifyConnectFailed(e);
		}
	}
}
