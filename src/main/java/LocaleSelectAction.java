/*
 * Menu action that passes its stored locale index to the text source's select call; always
 * enabled.
 */
import game.ui.Action;

class LocaleSelectAction implements Action {
	int localeIndex;
	private final MainMenu screen;

	LocaleSelectAction(MainMenu screen, int localeIndex) {
		this.screen = screen;
		this.localeIndex = localeIndex;
	}

	public void execute() {
		screen.localeController.select(localeIndex);
	}

	public boolean isEnabled() {
		return true;
	}
}
