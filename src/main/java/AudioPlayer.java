/*
 * Plays sound resources through the Mobile Media API, keeping one MIDI player that loops and one
 * WAV player that plays once. Starting a sound of either kind closes the earlier player of that
 * kind first. Any exception in these methods is swallowed, so callers get no failure signal.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class AudioPlayer {
    Player midiPlayer;
    Player wavPlayer;

    public void playMidi(String name) {
        try {
            if (midiPlayer != null) midiPlayer.close();
            InputStream mid = this.getClass().getResourceAsStream(name);
            midiPlayer = Manager.createPlayer(mid, "audio/midi");
            // A loop count of -1 repeats the MIDI until it is stopped or closed.
            midiPlayer.setLoopCount(-1);
            midiPlayer.start();
            mid.close();
            mid = null;
        } catch (Exception e) {
        }
    }

    public void stopAll() {
        try {
            // Only players in the STARTED state are stopped and released, so a player in another
            // state is left as it is.
            if (midiPlayer.getState() == Player.STARTED) {
                midiPlayer.stop();
                midiPlayer.deallocate();
                midiPlayer.close();
            }
            if (wavPlayer.getState() == Player.STARTED) {
                wavPlayer.stop();
                wavPlayer.deallocate();
                wavPlayer.close();
            }
        } catch (Exception e) {
        }
    }

    public void playWav(String name) {
        try {
            if (wavPlayer != null) wavPlayer.close();
            wavPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(name), "audio/x-wav");
            wavPlayer.setLoopCount(1);
            wavPlayer.start();
        } catch (Exception e) {
        }
    }
}
