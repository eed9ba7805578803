import app.collision.Kart;
import game.ui.Command2;

class SoundToggleAction implements Command2 {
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
