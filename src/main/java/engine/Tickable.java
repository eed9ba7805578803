package engine;

public interface Tickable {
	void tick();
}
