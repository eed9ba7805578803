package app.collision;

public abstract class Behavior {

	public Behavior next = null;
	private BodyVisitor listener = null;
	
	public void setListener(BodyVisitor listener) {
		this.listener = listener;
	}
	public abstract void update();
	public abstract void advance(long frames);
	public abstract float[] transform(ParticleGroup world, int i, float[] dt);
	public abstract boolean isActive();
	
	
}
