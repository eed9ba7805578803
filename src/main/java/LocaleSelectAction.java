import game.ui.Command2;

class LocaleSelectAction implements Command2 {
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
