/*
 * Menu action: index 9 or above opens the lobby; lower indices set the race stage and cutscene
 * mode, then open the garage.
 */
import game.ui.Action;

class CarSelectAction implements Action {
	short carIndex;
	private final MainMenu screen;

	public CarSelectAction(MainMenu screen, short carIndex) {
		this.screen = screen;
		this.carIndex = carIndex;
	}

	public void execute() {
		if (carIndex >= 9) {
			screen.screenManager.setState(screen.lobby);
		} else {
			((RaceScreen) screen.race).setStage(carIndex);
			((Cutscene) screen.cutscene).setMode(carIndex, true);
			((GarageScreen) screen.garage).setFromMenu(false);
			screen.screenManager.setState(screen.garage);
		}
	}

	public boolean isEnabled() {
		// True only for carIndex 1 or less.
		return 1 >= carIndex;
	}
}
