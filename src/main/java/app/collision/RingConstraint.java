/*
 * Keeps particles out of a circular area in the X/Z plane when outside is true, or inside it when
 * outside is false, acting only on particles within a bounding rectangle. collide pushes a
 * particle that breaks the rule radially onto the circle, pulls slots 7–9 toward the new position
 * by the group's damping and marks the group dirty. draw builds a 16-chord outline at Y = 0 on
 * first use, caches it and draws it through the camera's layout. move shifts the rectangle and the
 * center from their initial values and drops the cache.
 */
package app.collision;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import engine.Camera;

public class RingConstraint implements Constraint {
	private float radius;
	
	private float initCenterX;
	private float initCenterZ;
	private float centerX;
	private float centerZ;
	
	private float initMinX;
	private float initMaxX;
	private float initMinZ;
	private float initMaxZ;
	
	private float minX;
	private float maxX;
	private float minZ;
	private float maxZ;
	private boolean outside;
	
	private int[] vertices;
	
	private static final int SEGMENTS = 16;
	
	public RingConstraint(float minX, float maxX, float minZ, float maxZ, float radius, float centerX, float centerZ, boolean outside){
		this.minX = minX;
		this.initMinX = this.minX;
		this.maxX = maxX;
		this.initMaxX = this.maxX;
		this.minZ = minZ;
		this.initMinZ = this.minZ;
		this.maxZ = maxZ;
		this.initMaxZ = this.maxZ;
		this.radius = radius;
		this.centerX = centerX;
		this.initCenterX = this.centerX;
		this.centerZ = centerZ;
		this.initCenterZ = this.centerZ;
		this.outside = outside;
		this.vertices = null;
	}
	
	public boolean collide(ParticleGroup p, int i){
		if(p.positions[i + 4] > this.minX && p.positions[i + 4] < this.maxX && p.positions[i + 6] > this.minZ && p.positions[i + 6] < this.maxZ){
			float dx = p.positions[i + 4] - this.centerX;
			float dz = p.positions[i + 6] - this.centerZ;
			// dd is the horizontal distance from the center, so Y plays no part in the ring test.
			float dd = (float)Math.sqrt(dx * dx + dz * dz);
			if((dd < this.radius && this.outside) || (dd > this.radius && !this.outside)){
				// Adding (radius - dd) along the unit direction puts the particle on the circle:
				// with center (0, 0), radius 10 and the particle at X = 6 with outside true, it
				// moves by 4 to X = 10.
				p.positions[i + 4] += (this.radius - dd) * dx / dd;
				p.positions[i + 6] += (this.radius - dd) * dz / dd;
				p.positions[i + 7] += (p.positions[i + 4] - p.positions[i + 7]) * p.damping;
				p.positions[i + 8] += (p.positions[i + 5] - p.positions[i + 8]) * p.damping;
				p.positions[i + 9] += (p.positions[i + 6] - p.positions[i + 9]) * p.damping;
				p.dirty = true;
			}
		}
		// False is returned even after a push, so only the dirty flag reports the change.
		return false;
	}
	
	public void draw(Camera camera, Graphics3D g3d, Effect3D fx){
		if(this.vertices == null){
			// The list holds two header words, six ints per chord for its two endpoints, and two
			// trailing words: 4 + 6 * 16 = 100 ints.
			this.vertices = new int[4 + 6 * SEGMENTS];
			int offset = 0;
			this.vertices[offset++] = 0xFE000001;
			this.vertices[offset++] = 0x02100400;
			
			for(int i = 0; i < SEGMENTS; ++i){
				// Chord i spans the angles 2πi/16 to 2π(i+1)/16, with sine on X and cosine on Z,
				// and each coordinate is truncated to int.
				this.vertices[offset++] = (int)(this.centerX + Math.sin((Math.PI * 2) * (1.0d / SEGMENTS) * i) * this.radius);
				this.vertices[offset++] = (int)0;
				this.vertices[offset++] = (int)(this.centerZ + Math.cos((Math.PI * 2) * (1.0d / SEGMENTS) * i) * this.radius);
				this.vertices[offset++] = (int)(this.centerX + Math.sin((Math.PI * 2) * (1.0d / SEGMENTS) * (i + 1)) * this.radius);
				this.vertices[offset++] = (int)0;
				this.vertices[offset++] = (int)(this.centerZ + Math.cos((Math.PI * 2) * (1.0d / SEGMENTS) * (i + 1)) * this.radius);
			}

			this.vertices[offset++] = 0x00FF0000;
			this.vertices[offset] = 0x80000000;
		}
		
		Texture texture = null;

		camera.layout.setAffineTrans(camera.transform);

		g3d.drawCommandList(texture, 0, 0, camera.layout, fx, this.vertices);
	}

	public void move(int dx, int dz) {
		this.minX = this.initMinX + dx;
		this.maxX = this.initMaxX + dx;
		this.minZ = this.initMinZ + dz;
		this.maxZ = this.initMaxZ + dz;
		this.centerX = this.initCenterX + dx;
		this.centerZ = this.initCenterZ + dz;
		// The cached vertices hold absolute coordinates taken from the old center, so they must be
		// rebuilt on the next draw.
		this.vertices = null;
	}
}
