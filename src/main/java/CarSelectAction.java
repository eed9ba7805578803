import game.ui.Command2;

class CarSelectAction implements Command2 {
	short carIndex;
	private final MainMenu screen;

	public CarSelectAction(MainMenu screen, short carIndex) {
		this.screen = screen;
		this.carIndex = carIndex;
	}

	public void execute() {
		if (carIndex >= 9) {
			screen.screenManager.setState(screen.backScreen);
		} else {
			((RaceScreen) screen.carListScreen).setStage(carIndex);
			((Cutscene) screen.statsScreen).setMode(carIndex, true);
			((GarageScreen) screen.nextScreen).setFromMenu(false);
			screen.screenManager.setState(screen.nextScreen);
		}
	}

	public boolean isEnabled() {
		return 1 >= carIndex;
	}
}
