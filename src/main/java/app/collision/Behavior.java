package app.collision;

public abstract class Behavior {

	public Behavior next = null;
	private ParticleSystem listener = null;
	
	public void setListener(ParticleSystem listener) {
		this.listener = listener;
	}
	public abstract void update();
	public abstract void advance(long frames);
	public abstract float[] transform(ParticleGroup world, int i, float[] dt);
	public abstract boolean isActive();
	
	
}
