import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays loaded sounds through javax.microedition.media while sound is on. A sound's Player is made
 * when it is first played, so a device without audio only stays silent.
 */
public class SoundPlayer {
    private Vector sounds = new Vector();
    private Vector players = new Vector();

    /** Keeps a sound of type 1, a WAV file, and returns its id. */
    public int load(byte[] data, int type) {
        // type is not kept, and every sound is played as audio/x-wav. Ids are list indexes,
        // counting from 0 in load order.
        sounds.addElement(data);
        players.addElement(null);
        return sounds.size() - 1;
    }

    /** Plays sound id count times; nothing when sound is off or the id is not a loaded sound. */
    public void play(int id, int count) {
        if (!GameCanvas.soundEnabled || id < 0 || id >= sounds.size()) {
            return;
        }
        try {
            Player player = (Player) players.elementAt(id);
            // Kept after the first play. If creation throws, nothing is stored and the next play
            // tries again.
            if (player == null) {
                player = Manager.createPlayer(new ByteArrayInputStream((byte[]) sounds.elementAt(id)), "audio/x-wav");
                player.realize();
                players.setElementAt(player, id);
            }
            // Stopped first, because a started Player refuses setLoopCount. Rewinding makes each
            // play start from the beginning.
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(count);
            player.start();
        } catch (Exception ignored) {
        }
    }

    public void stopAll() {
        for (int index = 0; index < players.size(); index++) {
            // A sound that was never played has no Player yet; the exception this raises is
            // caught, and the loop goes on.
            try {
                ((Player) players.elementAt(index)).stop();
            } catch (Exception ignored) {
            }
        }
    }
}
