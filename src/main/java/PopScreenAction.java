import game.ui.Action;

class PopScreenAction implements Action {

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
