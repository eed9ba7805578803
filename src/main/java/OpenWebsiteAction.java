import game.ui.Command2;

class OpenWebsiteAction implements Command2 {

	private final MainMenu screen;

	OpenWebsiteAction(MainMenu screen) {
		this.screen = screen;
	}

	public void execute() {
		try {
			((CCMIDlet) screen.screenManager.ticker)
					.platformRequest("http://wap.vendor.example/redirect/motoraver-None-/");
			screen.screenManager.tick();
		} catch (Exception _e) {
			return;
		}
	}

	public boolean isEnabled() {
		return true;
	}
}
