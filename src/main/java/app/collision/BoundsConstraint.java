/*
 * Holds particles at or above a floor height while they are inside an X/Z rectangle that can be
 * slid from its starting position; collide works on one ten-float particle record starting at
 * index i and reports whether it hit the floor.
 */
package app.collision;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import engine.Camera;

public class BoundsConstraint implements Constraint {
	private float floorY;
	
	private float startMinX;
	private float startMaxX;
	private float startMinZ;
	private float startMaxZ;
	
	private float minX;
	private float maxX;
	private float minZ;
	private float maxZ;
	
	public BoundsConstraint(float minX, float maxX, float minZ, float maxZ, float floor){
		this.minX = minX;
		this.startMinX = this.minX;
		this.maxX = maxX;
		this.startMaxX = this.maxX;
		this.minZ = minZ;
		this.startMinZ = this.minZ;
		this.maxZ = maxZ;
		this.startMaxZ = this.maxZ;
		this.floorY = floor;
	}
	
	public boolean collide(ParticleGroup p, int i){
		// The strict tests skip particles lying exactly on an edge, and outside the rectangle the
		// grounded flag is left as it was.
		if(p.positions[i + 4] > this.minX && p.positions[i + 4] < this.maxX && p.positions[i + 6] > this.minZ && p.positions[i + 6] < this.maxZ){
			if(p.positions[i + 5] < this.floorY) {
				p.positions[i + 5] = this.floorY;
				p.positions[i + 7] += (p.positions[i + 4] - p.positions[i + 7]) * p.damping;
				p.positions[i + 8] += (p.positions[i + 5] - p.positions[i + 8]) * p.damping;
				p.positions[i + 9] += (p.positions[i + 6] - p.positions[i + 9]) * p.damping;
				// i / 10 turns the record start into the particle number, e.g. i = 30 is particle
				// 3.
				p.grounded[i / 10] = true;
				return true;
			} else {
				p.grounded[i / 10] = false;
			}
		} 
		return false;
	}
	
	public void draw(Camera camera, Graphics3D g3d, Effect3D fx){}

	/**
	 * The offsets replace earlier ones rather than adding to them, so calling move(5, 0) twice
	 * still leaves a shift of 5.
	 */
	public void move(int dx, int dz) {
		this.minX = this.startMinX + dx;
		this.maxX = this.startMaxX + dx;
		this.minZ = this.startMinZ + dz;
		this.maxZ = this.startMaxZ + dz;
	}
}
