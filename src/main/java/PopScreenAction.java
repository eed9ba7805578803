import game.ui.Command2;

class PopScreenAction implements Command2 {

	private final CarSelectScreen screen;

	public PopScreenAction(CarSelectScreen screen) {
		this.screen = screen;
	}

	public void execute() {
		screen.screenManager.exit();
	}

	public boolean isEnabled() {
		return true;
	}
}
