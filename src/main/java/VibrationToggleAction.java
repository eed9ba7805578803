/*
 * Flips the saved vibration setting and copies the new value into the kart's static vibrate flag,
 * so both end up holding the negation of the previous saved value.
 */
import app.collision.Kart;
import game.ui.Action;

class VibrationToggleAction implements Action {
    private final MainMenu screen;

    VibrationToggleAction(MainMenu screen) {
        this.screen = screen;
    }

    public void execute() {
        if (GameSave.vibrationEnabled) {
            GameSave.vibrationEnabled = false;
            Kart.vibrateEnabled = false;
        } else {
            GameSave.vibrationEnabled = true;
            Kart.vibrateEnabled = true;
        }
    }

    public boolean isEnabled() {
        return true;
    }
}
