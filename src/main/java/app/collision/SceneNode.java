package app.collision;

public abstract class SceneNode {
    public BoxMesh model;
    public ParticleGroup state;
    public SceneNode next = null;

    public abstract void setModel(BoxMesh aModel);
    public abstract void update();
    public abstract void reset();
}
