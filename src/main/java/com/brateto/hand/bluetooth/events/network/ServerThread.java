/*
 * Listens on ServerController.port on its own thread. Before each accept it announces the
 * site-local addresses, and it hands every accepted socket to the controller. The loop continues
 * while addClient returns true, then the socket is closed and the controller is told the server
 * closed. The server socket is static, so a new run closes one left open by an earlier instance.
 */
package com.brateto.hand.bluetooth.events.network;

import java.lang.ref.SoftReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;

public class ServerThread extends Thread {
	static ServerSocket serverSocket;
	SoftReference<ServerController> controller;

	public ServerThread(ServerController controller) {
		this.controller = new SoftReference<ServerController>(controller);
	}

	public void closeServerSocket() {
		try {
			serverSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one string of every site-local address on every interface, each address preceded by a
	 * newline. For example, two such addresses give "\nA\nB". If the interfaces cannot be listed,
	 * the error text is appended instead.
	 */
	public String getLocalAddresses() {
		String addrString = "";
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface
					.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				Enumeration<InetAddress> addresses = networkInterface
						.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress inetAddress = addresses.nextElement();
					if (inetAddress.isSiteLocalAddress()) {
						addrString += "\n" + inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
			addrString += "Something Wrong! " + e.toString() + "\n";
		}

		return addrString;
	}

	@Override
	public void run() {
		try {
			if (serverSocket != null)
				closeServerSocket();
			serverSocket = new ServerSocket(ServerController.port);

			Socket socket = null;
			do {
				// Readiness is reported again before every accept, so the listener hears it once
				// for each open client slot.
				controller
						.get()
						.notifyServerReady(
								getLocalAddresses()
										+ "\n"
										+ serverSocket.getInetAddress()
												.getHostName(),
								serverSocket.getLocalPort());
				socket = serverSocket.accept();
			} while (this.controller.get().addClient(socket));
			// Reached only when addClient returns false; the port is let go. Closing the socket
			// through stop() instead makes accept throw, and that is reported through notifyError.
			closeServerSocket();
			controller.get().notifyServerClosed();
		} catch (Exception e) {
			controller.get().notifyError(e);
			e.printStackTrace();
		}
	}
}
