/*
 * Drives a figure from a soft box body and walks that body along a path of X, Y, Z waypoint
 * triples. Each update first copies the body's transform to the figure. Then, while a path remains
 * and the group is active, it pushes corners 2 and 3 toward the current waypoint, each only while
 * grounded, and advances once corner 0 is close in X and Z. The path becomes null after the last
 * waypoint, which isFinished and distanceToGoal read.
 */
package app.collision;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;
import engine.SceneNode;

public class Walker {
	private SoftBody body;
	private SceneNode figure;
	private TileMap tileMap;
	private int[] path;
	private int pathIndex;
	private AffineTrans tmpTransform;
	
	private float offset = 0.0f;
	
	private static float walkStep = 0.5f;
	
	public static final float WIDTH = 38.0f;
	public static final float HEIGHT = 33.0f;
	public static final float DEPTH = 22.0f;
	
	private float limit;
	
	public Walker(float x, float y, float z, float tx, float ty, float tz, SceneNode figure, TileMap tileMap, int[] path){
		this.figure = figure;
		this.tileMap = tileMap;
		this.path = path;
		this.body = new SoftBody(x, y, z, tx, ty, tz, 0.2f);
		this.body.state.setCollidable(true);
		this.pathIndex = 0;
		this.tmpTransform = new AffineTrans();
		this.limit = HEIGHT;
	}
	
	public void attachTo(ParticleSystem system){
		this.body.attachTo(system);
	}
	
	/**
	 * This only acts when a path exists: the body is placed at the first waypoint, shifted by x on
	 * X and y on Z, raised 50 on Y and turned by dirY about Y, and the figure is synced at once.
	 */
	public void placeAt(int x, int y, int dirY){
		if(this.path != null){
			this.pathIndex = 0;
			this.tmpTransform.setIdentity();
			this.tmpTransform.rotationY(dirY);
			this.tmpTransform.m03 = this.path[0] + x;
			this.tmpTransform.m13 = this.path[1] + 50;
			this.tmpTransform.m23 = this.path[2] + y;
			this.body.applyTransform(this.tmpTransform);
			
			this.figure.setTransform(this.body.toTransform(this.figure.getTransform()));
		}
	}
	
	public float[] exportFrame(float[] dest){
		return this.body.exportFrame(dest);
	}

	public Vector3D getHalfSize(){
		return this.body.getHalfSize();
	}
	
	public void update(){
		this.figure.setTransform(this.body.toTransform(this.figure.getTransform()));
		
		if(this.path != null && this.body.state.isActive()){
			// offset climbs 0.5 per update up to the limit and then alternates around it, while
			// lowering the limit makes it fall by 0.5 per update.
			if(this.offset < this.limit){
				this.offset += Walker.walkStep;
			} else {
				this.offset -= Walker.walkStep;
			}
			
			float dx = this.path[this.pathIndex] - this.body.state.positions[4];
			float dy = this.path[this.pathIndex +1] - this.body.state.positions[5];
			float dz = this.path[this.pathIndex +2] - this.body.state.positions[6];
			
			// The direction from corner 0 to the waypoint is scaled to length offset, so a
			// waypoint 10 units away with offset 5 gives a push of half that vector.
			float scale = this.offset / (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
			dx *= scale;
			dy *= scale;
			dz *= scale;
			
			if(this.body.state.grounded[2]){
				this.body.state.positions[24] += dx;
				this.body.state.positions[25] += dy;
				this.body.state.positions[26] += dz;
			}
			
			if(this.body.state.grounded[3]){
				this.body.state.positions[34] += dx;
				this.body.state.positions[35] += dy;
				this.body.state.positions[36] += dz;
			}
			
			// Y is ignored for arrival: a waypoint counts as reached when X and Z are both within
			// 1000.
			if(Math.abs((int)this.body.state.positions[4] - this.path[this.pathIndex]) < 1000 
				&& Math.abs((int)this.body.state.positions[6] - this.path[this.pathIndex +2]) < 1000){
				this.pathIndex += 3;
			}
			
			if(this.pathIndex >= this.path.length){
				this.path = null;
			}
		}
	}
	
	public void setActive(boolean on){
		this.body.state.setActive(on);
	}
	
	public int getX(){
		return (int)this.body.state.positions[4];
	}
	
	public int getZ(){
		return (int)this.body.state.positions[6];
	}

	public int distanceToGoal() {
		if(this.path != null){
			int dx = Math.abs((int)this.body.state.positions[4] - this.path[this.pathIndex]);
			int dz = Math.abs((int)this.body.state.positions[6] - this.path[this.pathIndex + 2]);
			// The result is the larger X/Z gap plus 65536 for each path int left, so with
			// pathIndex 3 of 9 the remainder adds 6 * 65536 = 393216.
			return Math.max(dx, dz) + (this.path.length - this.pathIndex) * 0x10000;
		} else {
			return 0;
		}
	}
	
	public void setLimit(float min){
		this.limit = min;
	}

	public boolean isFinished() {
		return this.path == null;
	}
}
