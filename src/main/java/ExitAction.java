/*
 * Menu action that is always enabled and asks the screen manager to exit.
 */
import game.ui.Action;

class ExitAction implements Action {

	private final MainMenu screen;

	public ExitAction(MainMenu screen) {
		this.screen = screen;
	}

	public void execute() {
		screen.screenManager.exit();
	}

	public boolean isEnabled() {
		return true;
	}
}
