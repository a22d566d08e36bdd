package gameengine;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Holds the music player that GameScreen2 prepares from /midi/sound.mid and listens to it.
 */
final class MidiPlayer implements PlayerListener {
    Player player;

    /**
     * Events are ignored, end of media included.
     */
    public void playerUpdate(Player p, String event, Object data) {
    }
}
