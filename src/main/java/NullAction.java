import game.ui.Command2;

class NullAction implements Command2 {
    public NullAction(int ignore) {
    }

    public void execute() {
    }

    public boolean isEnabled() {
        return false;
    }
}
