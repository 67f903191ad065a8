/*
 * Holds one realized Player per slot together with a category bit mask. load fills a slot from a
 * resource, and play rewinds and starts a slot if mode allows its category, then remembers it as
 * playing. stop halts only the player last started, and stopAll halts every loaded one.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and sound effects through the phone's media API. mode is the sound setting: 0 off, 1
 * effects only, 3 all. A sound plays only where mode holds all bits of its category (3 for the
 * music, 1 for the effects). A media error ends the call quietly.
 */
final class SoundManager {

    /**
     * mode is checked only when play is called, so changing it leaves a sound that is already
     * running going until it is stopped.
     */
    int mode;
    final Player[] players;
    final byte[] categories;
    Player playing;

    /**
     * The slot count is fixed here, and every index given to load and play must be below it.
     */
    SoundManager(final byte slots, final byte mode) {
        this.players = new Player[slots];
        this.categories = new byte[slots];
        this.mode = mode;
    }

    /**
     * A sound that the phone can't play leaves its slot empty.
     */
    void load(final byte index, final String path, final String contentType, final byte category) {
        this.categories[index] = category;

        try {
            this.players[index] = Manager.createPlayer(this.getClass().getResourceAsStream(path), contentType);
            // Realizing at load time moves that work out of play.
            this.players[index].realize();
        } catch (Exception ex) {
            this.players[index] = null;
        }
    }

    void play(final byte index, final int loops) {
        final Player player = this.players[index];

        // Example: an effect (category 1) plays under mode 1 since 1 & 1 = 1, but music (3) does
        // not, since 1 & 3 = 1. A category of 0 would pass under every mode.
        if (player == null || (this.mode & this.categories[index]) != this.categories[index]) {
            return;
        }

        try {
            // Stopping and rewinding first makes a sound that is already running restart from the
            // beginning instead of being ignored.
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loops);
            player.start();
            // Only the most recent player is kept, so stop leaves any earlier sound that is still
            // running alone.
            this.playing = player;
        } catch (Exception ex) {
        }
    }

    void stop() {
        try {
            if (this.playing != null) {
                this.playing.stop();
            }
        } catch (Exception ex) {
        }
    }

    void stopAll() {
        for (int i = 0; i < this.players.length; i++) {
            try {
                if (this.players[i] != null) {
                    this.players[i].stop();
                }
            } catch (Exception ex) {
            }
        }
    }
}
