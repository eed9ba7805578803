/*
 * Holds four pools of paths keyed by the DIR constants and hands out a random path from one pool,
 * using one Random shared by all instances.
 */
package app.collision;

import java.util.Random;

public class RandomPicker {

	public static final short DIR_MINUS_X = 0;
	public static final short DIR_MINUS_Z = 1;
	public static final short DIR_PLUS_X = 2;
	public static final short DIR_PLUS_Z = 3;
	private int[][] minusXPaths;
	private int[][] minusZPaths;
	private int[][] plusXPaths;
	private int[][] plusZPaths;
	private static Random random = new Random();
	
	public RandomPicker(int[][] minusXPaths, int[][] minusZPaths, int[][] plusXPaths, int[][] plusZPaths) {
		this.minusXPaths = minusXPaths;
		this.minusZPaths = minusZPaths;
		this.plusXPaths = plusXPaths;
		this.plusZPaths = plusZPaths;
	}
	
	/**
	 * Returns null for a null pool or an unknown kind; an empty pool array makes nextInt throw
	 * IllegalArgumentException.
	 */
	public int[] pickRandom(short pool) {
		switch(pool) {
			case DIR_MINUS_X:
				if(minusXPaths == null) { return null; } else { return minusXPaths[random.nextInt(minusXPaths.length)]; }
			case DIR_MINUS_Z:
				if(minusZPaths == null) { return null; } else { return minusZPaths[random.nextInt(minusZPaths.length)]; }
			case DIR_PLUS_X:
				if(plusXPaths == null) { return null; } else { return plusXPaths[random.nextInt(plusXPaths.length)]; }
			case DIR_PLUS_Z:
				if(plusZPaths == null) { return null; } else { return plusZPaths[random.nextInt(plusZPaths.length)]; }
		}
		return null;
	}
	
	/**
	 * Checks pools in the order -X, -Z, +X, +Z. If all are null it still returns DIR_MINUS_X, for
	 * which pickRandom then returns null.
	 */
	public short firstAvailableKind() {
		if(minusXPaths != null) {
			return DIR_MINUS_X;
		} else if(minusZPaths != null) {
			return DIR_MINUS_Z;
		} else if(plusXPaths != null) {
			return DIR_PLUS_X;
		} else if(plusZPaths != null) {
			return DIR_PLUS_Z;
		}
		return DIR_MINUS_X;
	}
	
}
