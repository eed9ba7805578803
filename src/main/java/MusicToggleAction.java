/*
 * Flips GameSave.musicEnabled, stopping or starting the menu MIDI to match; the constructor also
 * calls playMidi on the menu track whenever the flag is already set.
 */
import game.ui.Action;

class MusicToggleAction implements Action {

	private final MainMenu screen;

	public MusicToggleAction(MainMenu screen) {
		this.screen = screen;
		if (GameSave.musicEnabled)
			screen.musicPlayer.playMidi("/data/music_menu.mid");
	}

	public void execute() {
		if (GameSave.musicEnabled) {
			screen.musicPlayer.stopAll();
			GameSave.musicEnabled = false;
		} else {
			screen.musicPlayer.playMidi("/data/music_menu.mid");
			GameSave.musicEnabled = true;
		}
	}

	public boolean isEnabled() {
		return true;
	}
}
