/*
 * Menu action asking the platform to open a fixed web address, then exiting; if either call
 * throws, the exception is swallowed and nothing more happens.
 */
import game.ui.Action;

class OpenWebsiteAction implements Action {

	private final MainMenu screen;

	OpenWebsiteAction(MainMenu screen) {
		this.screen = screen;
	}

	public void execute() {
		try {
			((CCMIDlet) screen.screenManager.application)
					.platformRequest("http://wap.vendor.example/redirect/motoraver-None-/");
			screen.screenManager.exit();
		} catch (Exception _e) {
			return;
		}
	}

	public boolean isEnabled() {
		return true;
	}
}
