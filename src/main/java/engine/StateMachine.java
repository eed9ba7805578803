/*
 * Holds one current component, swapping it with a release-then-load order and forwarding events to
 * it.
 */
package engine;

public class StateMachine {
	public Application application;
	private Component state = null;

	public StateMachine(Application application) {
		this.application = application;
	}

	/**
	 * The old state is released before the new one loads. Passing null clears the state, and
	 * events are then ignored.
	 */
	public void setState(Component state) {
		if (this.state != null) {
			this.state.release();
		}
		this.state = state;
		if (this.state != null) {
			this.state.load();
		}
	}

	public Component getState() {
		return state;
	}

	public void exit() {
		application.exit();
	}

	public void dispatch(int event) {
		if (this.state != null) {
			this.state.update(event);
		}
	}
}
