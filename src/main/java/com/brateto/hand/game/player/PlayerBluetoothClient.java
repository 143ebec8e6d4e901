/*
 * Bluetooth peer seen from the client side, which reads and writes over a BluetoothSocket through
 * the PlayerNetBase stream hooks. Listening starts only when a socket is given, so copies built
 * with a null socket stay passive. All instances compare equal, and startGame does nothing here.
 */
package com.brateto.hand.game.player;

import android.bluetooth.BluetoothSocket;

import com.brateto.hand.bluetooth.PlayerActions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class PlayerBluetoothClient extends PlayerNetBase implements Serializable {

	static final long serialVersionUID = 1984L;
	transient BluetoothSocket socket;

	public PlayerBluetoothClient(int position, long playerID, String name, String image, PlayerActions playerActionListener, BluetoothSocket socket) {
		super(position, playerID, name, image, playerActionListener);
		this.socket = socket;
		if (this.socket != null) {
			startListening();
		}
	}

	public PlayerBluetoothClient(String name, BluetoothSocket socket) {
		// Position and ID of -1 make the base constructor generate an ID, because -1 is below
		// 1000.
		super(-1, -1, name, "avatars/bluetoothuser.png", null);
		this.socket = socket;
		if (this.socket != null) {
			startListening();
		}

	}

	@Override
	public void close() {
		try {
			// Any failure, including a null socket, is printed and ignored.
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int compareTo(Object another) {
		// Always 0, so sorting never reorders these players.
		return 0;
	}

	@Override
	protected InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	@Override
	protected OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	@Override
	protected boolean isConnected() {
		return socket.isConnected();
	}

	@Override
	protected void startGame(ArrayList<PlayerBase> players) {
	}

}
