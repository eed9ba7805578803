/*
 * Menu action that flips the saved sound flag; always enabled.
 */
import game.ui.Action;

class SoundFlagToggleAction implements Action {
    public void execute() {
        GameSave.soundEnabled = !GameSave.soundEnabled;
    }

    public boolean isEnabled() {
        return true;
    }
}
