import game.ui.Command2;

class ExitAction implements Command2 {

	private final MainMenu screen;

	public ExitAction(MainMenu screen) {
		this.screen = screen;
	}

	public void execute() {
		screen.screenManager.tick();
	}

	public boolean isEnabled() {
		return true;
	}
}
