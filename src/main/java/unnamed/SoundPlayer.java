/*
 * Wraps one MIDP media Player built from an in-memory byte buffer. load maps a numeric media type
 * to a MIME type, then creates, realizes and prefetches the player. start plays it only once
 * prefetched, and startPlayback chains the two for a one-shot sound. release tears the player down
 * and nulls the field, so any later call sees no player.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {
    public Player player = null;

    /**
     * Stop, deallocate, then close. If stop or deallocate throws, the player is still closed and
     * dropped.
     */
    public final void release() {
        if (this.player != null) {
            try {
                this.player.stop();
                this.player.deallocate();
                this.player.close();
                this.player = null;
                System.gc();
            }
            catch (MediaException e) {
                this.player.close();
                this.player = null;
                return;
            }
        }
    }

    public final void startPlayback(byte[] audioData, int length, int mediaType) {
        try {
            // A length of 0 only stops the current player and leaves it loaded.
            if (this.player != null && (this.player.getState() == Player.STARTED || length == 0)) {
                this.player.stop();
            }
        } catch (MediaException e) {
        }
        if (length > 0 && audioData != null) {
            if (this.load(audioData, length, false, mediaType)) {
                this.start();
            } else {
                // A failed load leaves no player, so start is never called on a null field.
                this.player = null;
            }
        }
    }

    public final boolean load(byte[] audioData, int length, boolean loop, int mediaType) {
        try {
            if (this.player != null && (this.player.getState() == Player.STARTED || length == 0)) {
                this.player.stop();
            }
        } catch (MediaException e) {
        }

        boolean result = false;

        if (length > 0 && audioData != null) {
            try {
                // The old player is released before a new one is created, so at most one player is
                // held.
                this.release();
                String mimeType = null;
                ByteArrayInputStream stream = new ByteArrayInputStream(audioData, 0, length);
                if (mediaType == 1) {
                    mimeType = "audio/midi";
                } else if (mediaType == 2) {
                    mimeType = "audio/vnd.qcelp";
                } else if (mediaType == 3) {
                    mimeType = "audio/amr";
                } else if (mediaType == 4) {
                    mimeType = "audio/x-wav";
                } else {
                    if (mediaType != 5) {
                        // Types outside 1 to 5 raise an IOException that the catch below swallows,
                        // so load returns false with the player already released.
                        throw new IOException("Invalid MediaType: " + mediaType);
                    }

                    mimeType = "audio/mp3";
                }

                this.player = Manager.createPlayer(stream, mimeType);
                this.player.realize();
                this.player.prefetch();
                // In the Mobile Media API a loop count of -1 repeats without end, and 1 plays
                // once.
                this.player.setLoopCount(loop ? -1 : 1);
                stream.close();
                result = true;
            } catch (MediaException e) {
                this.release();
            } catch (IOException e) {
            }
        }

        return result;
    }

    public final boolean start() {
        // Only a PREFETCHED player is started, so a started or released player returns false. It
        // returns true even if start throws.
        if (this.player.getState() == Player.PREFETCHED) {
            try {
                this.player.start();
            } catch (MediaException e) {
            }
            return true;
        } else {
            return false;
        }
    }
}
