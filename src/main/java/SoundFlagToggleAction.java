import game.ui.Command2;

class SoundFlagToggleAction implements Command2 {
    public void execute() {
        GameSave.soundEnabled = !GameSave.soundEnabled;
    }

    public boolean isEnabled() {
        return true;
    }
}
