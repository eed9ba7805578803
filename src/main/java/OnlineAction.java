/*
 * Menu action that resets the online lobby to state 0, then makes the lobby the active screen.
 */
import game.ui.Action;

class OnlineAction implements Action {

	private final MainMenu screen;

	OnlineAction(MainMenu screen) {
		this.screen = screen;
	}

	public void execute() {
		((OnlineLobby) screen.lobby).setState(0);
		screen.screenManager.setState(screen.lobby);
	}

	public boolean isEnabled() {
		return true;
	}
}
