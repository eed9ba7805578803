package engine;

public class StateMachine {
	public Tickable ticker;
	private Component state = null;

	public StateMachine(Tickable ticker) {
		this.ticker = ticker;
	}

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

	public void tick() {
		ticker.tick();
	}

	public void dispatch(int event) {
		if (this.state != null) {
			this.state.update(event);
		}
	}
}
