import game.ui.Command2;

class PopScreenAction implements Command2 {

	private final MainMenu screen;

	public PopScreenAction(MainMenu screen) {
		this.screen = screen;
	}

	public void execute() {
		screen.screenManager.tick();
	}

	public boolean isEnabled() {
		return true;
	}
}
