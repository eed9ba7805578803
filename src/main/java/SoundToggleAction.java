import app.collision.Kart;
import game.ui.Action;

class SoundToggleAction implements Action {
    private final CarSelectScreen screen;

    SoundToggleAction(CarSelectScreen screen) {
        this.screen = screen;
    }

    public void execute() {
        if (GameSave.hintsEnabled) {
            GameSave.hintsEnabled = false;
            Kart.vibrateEnabled = false;
        } else {
            GameSave.hintsEnabled = true;
            Kart.vibrateEnabled = true;
        }
    }

    public boolean isEnabled() {
        return true;
    }
}
