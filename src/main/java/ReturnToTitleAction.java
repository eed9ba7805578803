import game.ui.Command2;

class ReturnToTitleAction implements Command2 {

	private final MainMenu screen;

	ReturnToTitleAction(MainMenu screen) {
		this.screen = screen;
	}

	public void execute() {
		((OnlineLobby) screen.backScreen).setState(0);
		screen.screenManager.setState(screen.backScreen);
	}

	public boolean isEnabled() {
		return true;
	}
}
