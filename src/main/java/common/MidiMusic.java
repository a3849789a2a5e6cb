/*
 * Plays looping MIDI tracks from preloaded players. loadPlayers must run before play, building one
 * realized, prefetched player per resource id in midiResourceIds. play then swaps the current
 * player for the chosen one, stop halts and forgets it, and resume restarts it or replays the
 * track remembered in Text.selectedTrack. Every media failure is caught, so a missing player
 * simply leaves music silent.
 */
package common;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import unnamed.Settings;

public final class MidiMusic {

    private static Player[] players;

    private static Player currentPlayer;

    private static int[] midiResourceIds = {65557, 65558, 65559, 65560};

    public static void loadPlayers() {
        try {
            players = new Player[midiResourceIds.length];
            for (int i = 0; i < players.length; i++) {
                players[i] = Manager.createPlayer(new ByteArrayInputStream(Resources.getResource(midiResourceIds[i])), "audio/midi");
                players[i].realize();
                players[i].prefetch();
            }
        } catch (Exception ex) {
        }
    }

    public static void play(int musicIndex) {
        // The track is recorded before the guards, so resume can replay it once music, sound or
        // the canvas become active again.
        Text.selectedTrack = musicIndex;
        if (!Text.musicEnabled || Text.suspended || !Settings.soundOn) {
            return;
        }
        try {
            stop();
            currentPlayer = players[musicIndex];
            // A loop count of -1 repeats the track until it is stopped.
            currentPlayer.setLoopCount(-1);
            currentPlayer.start();
        } catch (Exception ex) {
        }
    }

    public static void stop() {
        try {
            if (currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer = null;
            }
        } catch (Exception ex) {
        }
    }

    public static boolean resume() {
        if (currentPlayer != null) {
            try {
                currentPlayer.start();
            } catch (MediaException mediaException) {
                mediaException.printStackTrace();
            }
        } else {
            // After stop has cleared the player, this replays the remembered track, still subject
            // to play's guards.
            play(Text.selectedTrack);
        }
        return true;
    }
}
