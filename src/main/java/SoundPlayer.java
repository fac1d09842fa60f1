import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays loaded sounds through javax.microedition.media while sound is on.
 */
public class SoundPlayer {
    private Vector players = new Vector();

    /** Loads a sound, type 1 a WAV and any other a MIDI file, and returns its id, or -1. */
    public int load(byte[] data, int type) {
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), type == 1 ? "audio/x-wav" : "audio/midi");
            player.realize();
            players.addElement(player);
            return players.size() - 1;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Plays sound id count times; nothing when sound is off or the id is not a loaded sound. */
    public void play(int id, int count) {
        if (!GameCanvas.soundEnabled || id < 0 || id >= players.size()) {
            return;
        }
        try {
            Player player = (Player) players.elementAt(id);
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(count);
            player.start();
        } catch (Exception ignored) {
        }
    }

    public void stopAll() {
        for (int index = 0; index < players.size(); index++) {
            try {
                ((Player) players.elementAt(index)).stop();
            } catch (Exception ignored) {
            }
        }
    }
}
