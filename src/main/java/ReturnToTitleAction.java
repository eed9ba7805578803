import game.ui.Action;

class ReturnToTitleAction implements Action {

	private final CarSelectScreen screen;

	ReturnToTitleAction(CarSelectScreen screen) {
		this.screen = screen;
	}

	public void execute() {
		((RaceScreen2) screen.backScreen).setState(0);
		screen.screenManager.setState(screen.backScreen);
	}

	public boolean isEnabled() {
		return true;
	}
}
