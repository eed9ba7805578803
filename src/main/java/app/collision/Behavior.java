/*
 * Abstract base for chainable behaviors, linked through next and bound to a ParticleSystem;
 * subclasses supply update, advance, transform and activity logic.
 */
package app.collision;

public abstract class Behavior {

	public Behavior next = null;
	private ParticleSystem system = null;
	
	public void setSystem(ParticleSystem system) {
		this.system = system;
	}
	public abstract void update();
	public abstract void advance(long frames);
	public abstract float[] transform(ParticleGroup world, int i, float[] dt);
	public abstract boolean isActive();
	
	
}
