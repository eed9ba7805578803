import game.ui.Action;

class CarSelectAction implements Action {
	short carIndex;
	private final CarSelectScreen screen;

	public CarSelectAction(CarSelectScreen screen, short carIndex) {
		this.screen = screen;
		this.carIndex = carIndex;
	}

	public void execute() {
		if (carIndex >= 9) {
			screen.screenManager.setState(screen.backScreen);
		} else {
			((RaceScreen) screen.carListScreen).setStage(carIndex);
			((CarSelectScene) screen.statsScreen).setMode(carIndex, true);
			((BodyVisitor) screen.nextScreen).setFromMenu(false);
			screen.screenManager.setState(screen.nextScreen);
		}
	}

	public boolean isEnabled() {
		return 1 >= carIndex;
	}
}
