package app.sprite;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's MIDI music through MMAPI, one track at a time. The track played with remember
 * set is kept in the default fields, so the map music can be played again after the lose music.
 */
public final class SoundPlayer {
    public static String defaultTrack;
    public static int defaultLoops;
    public static int defaultVolume = 80;
    private static Player player;
    // The volume setting, 0 to 100; 0 means the sound is off.
    private static int volume = 80;

    /**
     * loops is passed to the player as it is: 1 plays once, -1 repeats until stopped.
     */
    public static void play(String res, int loops, int vol, boolean remember) {
        // The defaults are saved even when res is null or vol is 0, so they also record a silent
        // choice.
        if (remember) {
            defaultTrack = res;
            defaultLoops = loops;
            defaultVolume = vol;
        }
        // The old track stops first, so a null res or volume 0 leaves no music playing.
        stopSound();
        // Kept even when nothing plays, so resume stays silent at volume 0.
        volume = vol;
        if (res == null || vol == 0) {
            return;
        }
        try {
            player = Manager.createPlayer("".getClass().getResourceAsStream(res), "audio/midi");
            player.realize();
            // MMAPI rejects a count of 0 with an exception, which the catch turns into no music.
            player.setLoopCount(loops);
            applyVolume();
            player.start();
        } catch (Exception e) {
            Log.exception(e);
            player = null;
        }
    }

    public static void setVolume(byte vol) {
        volume = vol;
        applyVolume();
    }

    public static void stopSound() {
        if (player != null) {
            // player is cleared so pause, resume and applyVolume skip it.
            player.close();
            player = null;
        }
    }

    // Called when the canvas is hidden; the player keeps its position.
    static void pause() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            Log.exception(e);
        }
    }

    static void resume() {
        try {
            if (player != null && volume != 0) {
                player.start();
            }
        } catch (Exception e) {
            Log.exception(e);
        }
    }

    private static void applyVolume() {
        if (player != null) {
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
        }
    }
}
