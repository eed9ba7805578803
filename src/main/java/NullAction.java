/*
 * Placeholder action that does nothing and always reports itself disabled.
 */
import game.ui.Action;

class NullAction implements Action {
    public NullAction(int ignore) {
    }

    public void execute() {
    }

    public boolean isEnabled() {
        return false;
    }
}
