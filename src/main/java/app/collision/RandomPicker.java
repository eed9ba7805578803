package app.collision;

import java.util.Random;

public class RandomPicker {

	public static final short POOL_0 = 0;
	public static final short POOL_1 = 1;
	public static final short POOL_2 = 2;
	public static final short POOL_3 = 3;
	private int[][] pool0;
	private int[][] pool1;
	private int[][] pool2;
	private int[][] pool3;
	private static Random random = new Random();
	
	public RandomPicker(int[][] pool0, int[][] pool1, int[][] pool2, int[][] pool3) {
		this.pool0 = pool0;
		this.pool1 = pool1;
		this.pool2 = pool2;
		this.pool3 = pool3;
	}
	
	public int[] pickRandom(short pool) {
		switch(pool) {
			case POOL_0:
				if(pool0 == null) { return null; } else { return pool0[random.nextInt(pool0.length)]; }
			case POOL_1:
				if(pool1 == null) { return null; } else { return pool1[random.nextInt(pool1.length)]; }
			case POOL_2:
				if(pool2 == null) { return null; } else { return pool2[random.nextInt(pool2.length)]; }
			case POOL_3:
				if(pool3 == null) { return null; } else { return pool3[random.nextInt(pool3.length)]; }
		}
		return null;
	}
	
	public short firstAvailableKind() {
		if(pool0 != null) {
			return POOL_0;
		} else if(pool1 != null) {
			return POOL_1;
		} else if(pool2 != null) {
			return POOL_2;
		} else if(pool3 != null) {
			return POOL_3;
		}
		return POOL_0;
	}
	
}
