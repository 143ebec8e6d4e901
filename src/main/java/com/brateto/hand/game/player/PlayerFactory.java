/*
 * Holds a static, lazily built roster of selectable players together with the network players
 * added to it. getPlayers builds the bot list on its first call; addBluetoothPlayer and
 * resetBluetoothPlayers insert and remove network players in that same list, and bluetoothPlayers
 * records which ones to remove and close.
 */
package com.brateto.hand.game.player;

import java.util.ArrayList;
import java.util.Collections;

public class PlayerFactory {

    /**
     * Null until the first call to getPlayers.
     */
    static ArrayList<PlayerBase> players;
    static ArrayList<PlayerNetBase> bluetoothPlayers = new ArrayList<>();

    public static void addBluetoothPlayer(PlayerNetBase player) {
        bluetoothPlayers.add(player);
        // Going through getPlayers builds the roster first if needed; the player is put at the
        // front after sorting and is not re-sorted.
        getPlayers().add(0, player);

    }

    public static PlayerBase createPlayer(int index, String name, boolean male, int level) {
        // index is zero-based and the avatar number is index + 1, e.g. index 0, female gives
        // "avatars/player_f_1.png".
        return new PlayerBot(name,"avatars/player_" + (male ? "m" : "f") + "_" + (index + 1) + ".png", level);
    }

    public static PlayerBase getNoPlayer() {
        return new PlayerNone();
    }

    /**
     * The roster holds twelve pairs interleaved male then female, each name taking the level at
     * its own index, then one PlayerNone: 25 entries in all. Sorting puts bots in
     * PlayerBot.compareTo order, highest level first.
     */
    public static ArrayList<PlayerBase> getPlayers() {
        if (players == null) {
            players = new ArrayList<>();
            String[] maleNames = new String[]{
                    "سعيد",
                    "خالد",
                    "أحمد",
                    "نضال",
                    "عثمان",
                    "جاد",
                    "سمير",
                    "أمجد",
                    "ادم",
                    "أبو محمد",
                    "أبو فوزي",
                    "سامر"
            };
            int[] maleLevels = new int[]{
                    5,
                    4,
                    1,
                    4,
                    2,
                    4,
                    1,
                    3,
                    3,
                    5,
                    5,
                    2};


            String[] femaleNames = new String[]{
                    "نانسي",
                    "عبله",
                    "اسلام",
                    "فوفو",
                    "عنايات",
                    "سيليا",
                    "أحلام",
                    "سندس",
                    "جمانه",
                    "سحر",
                    "جوليا",
                    "أم جون"};

            int[] femaleLevels = new int[]{5, 2, 1, 1, 3, 4, 3, 2, 2, 4, 1, 5};


            for (int i = 0; i < maleNames.length; i++) {
                players.add(createPlayer(i, maleNames[i], true, maleLevels[i]));
                players.add(createPlayer(i, femaleNames[i], false, femaleLevels[i]));
            }

            players.add(getNoPlayer());

            Collections.sort(players);

        }

        return players;
    }

    /**
     * If the roster was never built, nothing happens, not even the clearing of bluetoothPlayers;
     * any earlier add will already have built it.
     */
    public static void resetBluetoothPlayers() {

        if (players != null) {
            players.removeAll(bluetoothPlayers);
            for (PlayerNetBase player : bluetoothPlayers) {
                player.close();
            }
            bluetoothPlayers.clear();
        }
    }
}
