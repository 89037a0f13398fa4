package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound player. A sound is a resource holding a WAV file; one sound plays at a time, at the
 * music or the effects volume (0..100).
 */
public final class InputListener {
    private Player player;
    private int musicVolume;
    private int effectsVolume;

    public final void play(int sound, boolean loop, boolean effect) {
        // Closing the current player first keeps to one sound at a time, so a new sound always
        // cuts off the last one.
        stopAll();
        try {
            byte[] data = ResourceLoader.getByteArray(sound);
            Player next = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            next.realize();
            VolumeControl volume = (VolumeControl) next.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(effect ? effectsVolume : musicVolume);
            }
            if (loop) {
                // A loop count of -1 repeats the sound until its player is closed.
                next.setLoopCount(-1);
            }
            // Stored before start, so a player whose start fails is still closed later by update
            // or stopAll.
            player = next;
            next.start();
        } catch (Exception e) {
            // A sound the device cannot play is skipped.
        }
    }

    public final void stopAll() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public final void setVolume(int music, int effects) {
        // Neither value is checked against 0..100, and the sound already playing keeps its level
        // until the next play.
        musicVolume = music;
        effectsVolume = effects;
    }

    // Called every frame: a sound that has played to its end is released.
    public final void update() {
        // A looping sound stays STARTED and is kept, but any other state, paused included,
        // releases the player.
        if (player != null && player.getState() != Player.STARTED) {
            stopAll();
        }
    }
}
