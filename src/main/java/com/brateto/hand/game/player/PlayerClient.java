/*
 * Network player whose streams and connection state come from a socket given at construction,
 * which it passes to the PlayerNetBase hooks; listening starts only when a socket is supplied.
 */
package com.brateto.hand.game.player;

import com.brateto.hand.bluetooth.PlayerActions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayList;

public class PlayerClient extends PlayerNetBase implements Serializable {
    static final long serialVersionUID = 1984;
    /**
     * Transient, so it is not written out with the player.
     */
    transient Socket socket;

    public PlayerClient(int position, long playerID, String name,String imageResource, PlayerActions environmentPlayerActionListener, Socket socket) {
        super(position, playerID, name,imageResource, environmentPlayerActionListener);
        this.socket = socket;
        if (this.socket != null)
            startListening();
    }

    /**
     * Builds a player with no seat, no ID, no listener and a fixed client avatar.
     */
    public PlayerClient(String name, Socket socket) {
        super(-1,-1,name,"avatars/client.png",null);
        this.socket = socket;
        if (this.socket != null)
            startListening();
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns 0, so every client ranks equal when sorted.
     */
    @Override
    public int compareTo(Object o) {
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

    /**
     * A Java socket keeps reporting isConnected() after close, so the isClosed check is what
     * reports a closed connection.
     */
    @Override
    protected boolean isConnected() {
        return socket.isConnected() && !socket.isClosed();
    }




    /**
     * No action is taken here when the game starts.
     */
    @Override
    protected void startGame(ArrayList<PlayerBase> players) {
    }
}
