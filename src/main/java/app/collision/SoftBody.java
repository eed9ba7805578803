/*
 * Simulates a deformable box as eight corner particles joined by springs and turns its current
 * shape into a transform. The constructor lays out the corners around the offset (tx, ty, tz),
 * links all 28 corner pairs into one SpringCloth and places eight collision spheres, one per
 * corner. applyTransform places every corner from its local offset, and update rebuilds the sphere
 * centers from the current corners. toTransform and exportFrame treat corner 0 as the origin and
 * the edges 0→1, 0→4 and 0→3 as the X, Y and Z axes. collideWith separates overlapping spheres by
 * moving corner particles.
 */
package app.collision;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public class SoftBody extends PhysicsBody {
	private Cloth[] elements;
	
	private float sizeX;
	private float sizeY;
	private float sizeZ;
	/**
	 * These are reciprocal sizes pre-multiplied by 4096, so a rest-length edge times its
	 * reciprocal gives 4096; sizeX = 38 gives about 107.79, and 38 * 107.79 ≈ 4096.
	 */
	private float invSizeX;
	private float invSizeY;
	private float invSizeZ;
	
	/**
	 * 4096 stands for 1.0 in the fixed-point AffineTrans matrix entries that this class reads and
	 * writes.
	 */
	private static float scaler = 4096.0f;
	
	public SoftBody(float x, float y, float z, float tx, float ty, float tz, float damping) {
		sizeX = x;
		sizeY = y;
		sizeZ = z;
		invSizeX = (1.0f / x) * SoftBody.scaler;
		invSizeY = (1.0f / y) * SoftBody.scaler;
		invSizeZ = (1.0f / z) * SoftBody.scaler;
		
		// Ten floats per corner: a weight, the local offset, then two world-position slots
		float[] positions = new float[]{
			0.3f, -sizeX * 0.5f + tx, -sizeY * 0.5f + ty, -sizeZ * 0.5f + tz, 0, 0, 0, 0, 0, 0,
			0.3f,  sizeX * 0.5f + tx, -sizeY * 0.5f + ty, -sizeZ * 0.5f + tz, 0, 0, 0, 0, 0, 0,
			0.3f,  sizeX * 0.5f + tx, -sizeY * 0.5f + ty,  sizeZ * 0.5f + tz, 0, 0, 0, 0, 0, 0,
			0.3f, -sizeX * 0.5f + tx, -sizeY * 0.5f + ty,  sizeZ * 0.5f + tz, 0, 0, 0, 0, 0, 0,
			1.0f, -sizeX * 0.5f + tx,  sizeY * 0.5f + ty, -sizeZ * 0.5f + tz, 0, 0, 0, 0, 0, 0,
			1.0f,  sizeX * 0.5f + tx,  sizeY * 0.5f + ty, -sizeZ * 0.5f + tz, 0, 0, 0, 0, 0, 0,
			1.0f,  sizeX * 0.5f + tx,  sizeY * 0.5f + ty,  sizeZ * 0.5f + tz, 0, 0, 0, 0, 0, 0,
			1.0f, -sizeX * 0.5f + tx,  sizeY * 0.5f + ty,  sizeZ * 0.5f + tz, 0, 0, 0, 0, 0, 0
		};
		
		// The array goes to the group while still empty, and its single slot is filled below,
		// because the SpringCloth can only be built once the group exists.
		this.elements = new Cloth[1];
		this.state = new ParticleGroup(positions, damping, elements);
		
		// Each pair of record starts is one spring; the 28 pairs link every corner to each of the
		// other seven, covering the edges, the face diagonals and the four body diagonals.
		int[] indices = new int[]{
			0, 10, 10, 20, 20, 30, 30, 0,
			40, 50, 50, 60, 60, 70, 70, 40,
			
			0, 40, 10, 50, 20, 60, 30, 70,
			0, 20, 10, 30, 40, 60, 50, 70,
			0, 50, 10, 40, 20, 70, 30, 60,
			0, 70, 30, 40, 20, 50, 10, 60,
			0, 60, 10, 70, 20, 40, 30, 50
		};
		
		this.elements[0] = new SpringCloth(this.state, indices);

		// The sphere radius is the mean half-size; for a 38 × 33 × 22 box it is 93 / 6 = 15.5.
		float r = (x + y + z) / 6.0f;
		
		float[] sphereRadii = new float[]{
			r, r, r, r, r, r, r, r
		};
		
		// Centers are measured from corner 0 along the box edges at the quarter and three-quarter
		// points, so each one sits between the box center and one corner.
		float[] sphereCenters = new float[]{
			sizeX * 0.25f, sizeY * 0.25f, sizeZ * 0.25f,
			sizeX * 0.75f, sizeY * 0.25f, sizeZ * 0.25f,
			sizeX * 0.75f, sizeY * 0.25f, sizeZ * 0.75f,
			sizeX * 0.25f, sizeY * 0.25f, sizeZ * 0.75f,
			
			sizeX * 0.25f, sizeY * 0.75f, sizeZ * 0.25f,
			sizeX * 0.75f, sizeY * 0.75f, sizeZ * 0.25f,
			sizeX * 0.75f, sizeY * 0.75f, sizeZ * 0.75f,
			sizeX * 0.25f, sizeY * 0.75f, sizeZ * 0.75f
		};
		
		// Slot 4 + 10k is the current position of corner k, so sphere k pushes corner k in
		// collideWith.
		int[] sphereIndices = new int[]{
			4, 14, 24, 34, 44, 54, 64, 74
		};
		
		this.model = new CollisionSpheres(this.state, sphereRadii, sphereCenters, sphereIndices);
	}
	
	// Rebuilds three corners from the cross products of adjacent edges so the box keeps its shape
	public void reset() {
		
		// The first pass sets corner 6 from corners 1, 4 and 5, and the second pass uses that new
		// corner 6 to place corner 7, so the order matters; only slots 4–6 change.
		float d1x = this.state.positions[14] - this.state.positions[54];
		float d1y = this.state.positions[15] - this.state.positions[55];
		float d1z = this.state.positions[16] - this.state.positions[56];
		float d2x = this.state.positions[44] - this.state.positions[54];
		float d2y = this.state.positions[45] - this.state.positions[55];
		float d2z = this.state.positions[46] - this.state.positions[56];
		
		// r is d2 × d1; at rest d1 = (0, -sizeY, 0) and d2 = (-sizeX, 0, 0), which gives +Z after
		// normalising.
		float rx = d2y * d1z - d2z * d1y;
		float ry = d2z * d1x - d2x * d1z;
		float rz = d2x * d1y - d2y * d1x;
		float rlen = 1.0f / (float)Math.sqrt(rx * rx + ry * ry + rz * rz);
		rz *= rlen;
		ry *= rlen;
		rx *= rlen;
		
		// Dividing by the pre-scaled reciprocal and multiplying by 4096 turns the unit normal into
		// a vector of length sizeZ, so corner 6 lands sizeZ away from corner 5.
		float xr = (rx / invSizeZ) * SoftBody.scaler + this.state.positions[54];
		float yr = (ry / invSizeZ) * SoftBody.scaler + this.state.positions[55];
		float zr = (rz / invSizeZ) * SoftBody.scaler + this.state.positions[56];

		float dx = xr - this.state.positions[64];
		float dy = yr - this.state.positions[65];
		float dz = zr - this.state.positions[66];

		this.state.positions[64] += dx;
		this.state.positions[65] += dy;
		this.state.positions[66] += dz;

		// In the second pass the edges run from corner 6 to corners 2 and 5; at rest the normal is
		// -X, so corner 7 lands sizeX from corner 6 on its -X side.
		d1x = this.state.positions[24] - this.state.positions[64];
		d1y = this.state.positions[25] - this.state.positions[65];
		d1z = this.state.positions[26] - this.state.positions[66];
		d2x = this.state.positions[54] - this.state.positions[64];
		d2y = this.state.positions[55] - this.state.positions[65];
		d2z = this.state.positions[56] - this.state.positions[66];
		
		rx = d2y * d1z - d2z * d1y;
		ry = d2z * d1x - d2x * d1z;
		rz = d2x * d1y - d2y * d1x;
		rlen = 1.0f / (float)Math.sqrt(rx * rx + ry * ry + rz * rz);
		rz *= rlen;
		ry *= rlen;
		rx *= rlen;
		
		xr = (rx / invSizeX) * SoftBody.scaler + this.state.positions[64];
		yr = (ry / invSizeX) * SoftBody.scaler + this.state.positions[65];
		zr = (rz / invSizeX) * SoftBody.scaler + this.state.positions[66];

		dx = xr - this.state.positions[74];
		dy = yr - this.state.positions[75];
		dz = zr - this.state.positions[76];

		this.state.positions[74] += dx;
		this.state.positions[75] += dy;
		this.state.positions[76] += dz;
		
		// In the third pass the edges from corner 0 to corners 1 and 3 give +Y at rest, which
		// places corner 4 sizeY above corner 0.
		d1x = this.state.positions[14] - this.state.positions[4];
		d1y = this.state.positions[15] - this.state.positions[5];
		d1z = this.state.positions[16] - this.state.positions[6];
		d2x = this.state.positions[34] - this.state.positions[4];
		d2y = this.state.positions[35] - this.state.positions[5];
		d2z = this.state.positions[36] - this.state.positions[6];
		
		rx = d2y * d1z - d2z * d1y;
		ry = d2z * d1x - d2x * d1z;
		rz = d2x * d1y - d2y * d1x;
		rlen = 1.0f / (float)Math.sqrt(rx * rx + ry * ry + rz * rz);
		rz *= rlen;
		ry *= rlen;
		rx *= rlen;
		
		xr = (rx / invSizeY) * SoftBody.scaler + this.state.positions[4];
		yr = (ry / invSizeY) * SoftBody.scaler + this.state.positions[5];
		zr = (rz / invSizeY) * SoftBody.scaler + this.state.positions[6];

		dx = xr - this.state.positions[44];
		dy = yr - this.state.positions[45];
		dz = zr - this.state.positions[46];

		this.state.positions[44] += dx;
		this.state.positions[45] += dy;
		this.state.positions[46] += dz;
		
	}
	
	@Override
	public void attachTo(ParticleSystem system) {
		system.addGroup(this.state);
		system.addBody(this);
	}

	@Override
	public AffineTrans toTransform(AffineTrans dest) {
		// The translation is corner 0, not the box center, truncated to int.
		dest.setIdentity();
		dest.m03 = (int)this.state.positions[4];
		dest.m13 = (int)this.state.positions[5];
		dest.m23 = (int)this.state.positions[6];
		
		// Each column is an edge vector times its scaled reciprocal, so an unrotated edge at rest
		// length gives 4096, and any stretching or squashing of the box shows up as scale in the
		// matrix.
		dest.m00 = (int)((this.state.positions[14] - this.state.positions[4]) * invSizeX);
		dest.m10 = (int)((this.state.positions[15] - this.state.positions[5]) * invSizeX);
		dest.m20 = (int)((this.state.positions[16] - this.state.positions[6]) * invSizeX);
		
		dest.m01 = (int)((this.state.positions[44] - this.state.positions[4]) * invSizeY);
		dest.m11 = (int)((this.state.positions[45] - this.state.positions[5]) * invSizeY);
		dest.m21 = (int)((this.state.positions[46] - this.state.positions[6]) * invSizeY);
		
		dest.m02 = (int)((this.state.positions[34] - this.state.positions[4]) * invSizeZ);
		dest.m12 = (int)((this.state.positions[35] - this.state.positions[5]) * invSizeZ);
		dest.m22 = (int)((this.state.positions[36] - this.state.positions[6]) * invSizeZ);
		
		return dest;
	}
	
	/**
	 * dest needs at least 12 entries: three axis vectors that have length 1.0 at rest length, then
	 * corner 0's position.
	 */
	public float[] exportFrame(float[] dest) {
		dest[0] = ((this.state.positions[14] - this.state.positions[4]) * invSizeX) / SoftBody.scaler;
		dest[1] = ((this.state.positions[15] - this.state.positions[5]) * invSizeX) / SoftBody.scaler;
		dest[2] = ((this.state.positions[16] - this.state.positions[6]) * invSizeX) / SoftBody.scaler;
		
		dest[3] = ((this.state.positions[44] - this.state.positions[4]) * invSizeY) / SoftBody.scaler;
		dest[4] = ((this.state.positions[45] - this.state.positions[5]) * invSizeY) / SoftBody.scaler;
		dest[5] = ((this.state.positions[46] - this.state.positions[6]) * invSizeY) / SoftBody.scaler;
		
		dest[6] = ((this.state.positions[34] - this.state.positions[4]) * invSizeZ) / SoftBody.scaler;
		dest[7] = ((this.state.positions[35] - this.state.positions[5]) * invSizeZ) / SoftBody.scaler;
		dest[8] = ((this.state.positions[36] - this.state.positions[6]) * invSizeZ) / SoftBody.scaler;
		
		dest[9] = this.state.positions[4];
		dest[10] = this.state.positions[5];
		dest[11] = this.state.positions[6];
		
		return dest;
	}

	@Override
	public void applyTransform(AffineTrans transform) {
		// The rotation entries are converted from 4096-based fixed point to floats, while the
		// translation column is added unscaled.
		float nm00 = transform.m00 * (1.0f / SoftBody.scaler);
		float nm01 = transform.m01 * (1.0f / SoftBody.scaler);
		float nm02 = transform.m02 * (1.0f / SoftBody.scaler);
		
		float nm10 = transform.m10 * (1.0f / SoftBody.scaler);
		float nm11 = transform.m11 * (1.0f / SoftBody.scaler);
		float nm12 = transform.m12 * (1.0f / SoftBody.scaler);
		
		float nm20 = transform.m20 * (1.0f / SoftBody.scaler);
		float nm21 = transform.m21 * (1.0f / SoftBody.scaler);
		float nm22 = transform.m22 * (1.0f / SoftBody.scaler);
		
		for(int i = 0; i < this.state.positions.length; i += 10){
			// Both world slots get the same value, so slots 7–9 equal slots 4–6 right after
			// placement; the local offsets include tx, ty and tz, so the box sits off the
			// transform origin by that amount.
			this.state.positions[4 + i] = this.state.positions[7 + i] = 
				this.state.positions[1 + i] * nm00
				+ this.state.positions[2 + i] * nm01
				+ this.state.positions[3 + i] * nm02
				+ transform.m03;
			
			this.state.positions[5 + i] = this.state.positions[8 + i] = 
				this.state.positions[1 + i] * nm10 
				+ this.state.positions[2 + i] * nm11 
				+ this.state.positions[3 + i] * nm12
				+ transform.m13;
			
			this.state.positions[6 + i] = this.state.positions[9 + i] = 
				this.state.positions[1 + i] * nm20
				+ this.state.positions[2 + i] * nm21
				+ this.state.positions[3 + i] * nm22
				+ transform.m23;
		}
	}

	@Override
	public Vector3D getHalfSize() {
		// The halves are truncated, so a size of 33 yields 16.
		int rx = (int)(this.sizeX * 0.5f);
		int ry = (int)(this.sizeY * 0.5f);
		int rz = (int)(this.sizeZ * 0.5f);
		return new Vector3D(rx, ry, rz);
	}

	@Override
	public void collideWith(CollisionSpheres other) {
		// Because of the break, each of the other body's spheres is resolved against only the
		// first overlapping sphere of this body.
		for(int i = 0; i < other.boxIndices.length; ++i){
			int k = 0;
			while(k < this.model.boxIndices.length){
				float dx = other.worldCenters[3 * i + 0] - this.model.worldCenters[3 * k + 0];
				float dy = other.worldCenters[3 * i + 1] - this.model.worldCenters[3 * k + 1];
				float dz = other.worldCenters[3 * i + 2] - this.model.worldCenters[3 * k + 2];
				float dd = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
				
				// dist is negative when the spheres overlap: radii of 15.5 and 15.5 with centers
				// 25 apart give dist = -6.
				float dist = dd - other.halfSizes[i] - this.model.halfSizes[k];
				if(dist < 0.0f){
					// dx points from this sphere toward the other one and dist is negative, so in
					// that example the other corner moves 3 away and this corner moves 3 the
					// opposite way; each side takes half the overlap.
					other.world.positions[other.boxIndices[i] + 0] -= dx / dd * dist * 0.5;
					other.world.positions[other.boxIndices[i] + 1] -= dy / dd * dist * 0.5;
					other.world.positions[other.boxIndices[i] + 2] -= dz / dd * dist * 0.5;
					
					this.model.world.positions[this.model.boxIndices[k] + 0] += dx / dd * dist * 0.5;
					this.model.world.positions[this.model.boxIndices[k] + 1] += dy / dd * dist * 0.5;
					this.model.world.positions[this.model.boxIndices[k] + 2] += dz / dd * dist * 0.5;
					
					// Only the particles move here; worldCenters keep their old values until
					// update runs again.
					this.model.world.dirty = true;
					other.world.dirty = true;
					break;
				}
				++k;
			}
		}
	}

	@Override
	public void update() {
		float nx = this.state.positions[4];
		float ny = this.state.positions[5];
		float nz = this.state.positions[6];
		
		// The edge vectors divided by the rest sizes (invSize / 4096 is 1 / size) form a frame
		// with corner 0 as its origin.
		float nm00 = (this.state.positions[14] - this.state.positions[4]) * (invSizeX / SoftBody.scaler);
		float nm10 = (this.state.positions[15] - this.state.positions[5]) * (invSizeX / SoftBody.scaler);
		float nm20 = (this.state.positions[16] - this.state.positions[6]) * (invSizeX / SoftBody.scaler);
		
		float nm01 = (this.state.positions[44] - this.state.positions[4]) * (invSizeY / SoftBody.scaler);
		float nm11 = (this.state.positions[45] - this.state.positions[5]) * (invSizeY / SoftBody.scaler);
		float nm21 = (this.state.positions[46] - this.state.positions[6]) * (invSizeY / SoftBody.scaler);
		
		float nm02 = (this.state.positions[34] - this.state.positions[4]) * (invSizeZ / SoftBody.scaler);
		float nm12 = (this.state.positions[35] - this.state.positions[5]) * (invSizeZ / SoftBody.scaler);
		float nm22 = (this.state.positions[36] - this.state.positions[6]) * (invSizeZ / SoftBody.scaler);
		
		// For an unrotated box with corner 0 at (100, 0, 200) and sizes 38, 33 and 22, sphere 0's
		// center (9.5, 8.25, 5.5) maps to (109.5, 8.25, 205.5).
		for(int i = 0; i < this.model.boxIndices.length; ++i){
			this.model.worldCenters[3 * i + 0] = 
				this.model.centers[3 * i + 0] * nm00
				+ this.model.centers[3 * i + 1] * nm01
				+ this.model.centers[3 * i + 2] * nm02
				+ nx;
			
			this.model.worldCenters[3 * i + 1] = 
				this.model.centers[3 * i + 0] * nm10
				+ this.model.centers[3 * i + 1] * nm11
				+ this.model.centers[3 * i + 2] * nm12
				+ ny;
			
			this.model.worldCenters[3 * i + 2] = 
				this.model.centers[3 * i + 0] * nm20
				+ this.model.centers[3 * i + 1] * nm21
				+ this.model.centers[3 * i + 2] * nm22
				+ nz;
		}
		
		// The call is passed on to next when one is set, so bodies can be updated as a chain.
		if(this.next != null){
			this.next.update();
		}
	}

}
