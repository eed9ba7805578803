import game.ui.Action;

class MusicToggleAction implements Action {

	private final CarSelectScreen screen;

	public MusicToggleAction(CarSelectScreen screen) {
		this.screen = screen;
		if (GameSave.vibrationEnabled)
			screen.musicPlayer.playMidi("/data/music_menu.mid");
	}

	public void execute() {
		if (GameSave.vibrationEnabled) {
			screen.musicPlayer.stopAll();
			GameSave.vibrationEnabled = false;
		} else {
			screen.musicPlayer.playMidi("/data/music_menu.mid");
			GameSave.vibrationEnabled = true;
		}
	}

	public boolean isEnabled() {
		return true;
	}
}
