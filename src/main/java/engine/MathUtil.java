/*
 * Static helpers that transform a vector through a fixed-point affine matrix and format a
 * millisecond time as text.
 */
package engine;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class MathUtil {
	public static Vector3D transformPoint(AffineTrans trans, Vector3D source, Vector3D dest) {
		// Each product is shifted right by 12 to undo the 4096 scale, and the translation is added
		// unscaled. With m00 = 4096 and x = 100, the result is 100 plus m03.
		long rx = (long) (source.x * trans.m00) >> 12;
		long ry = (long) (source.x * trans.m10) >> 12;
		long rz = (long) (source.x * trans.m20) >> 12;
		rx += (long) (source.y * trans.m01) >> 12;
		ry += (long) (source.y * trans.m11) >> 12;
		rz += (long) (source.y * trans.m21) >> 12;
		rx += (long) (source.z * trans.m02) >> 12;
		ry += (long) (source.z * trans.m12) >> 12;
		rz += (long) (source.z * trans.m22) >> 12;
		rx += trans.m03;
		ry += trans.m13;
		rz += trans.m23;
		dest.x = (int) rx;
		dest.y = (int) ry;
		dest.z = (int) rz;
		return dest;
	}

	/**
	 * out must hold at least eight chars and is filled as MM:SS:CC. For example, 83456 ms gives
	 * minutes 1, seconds 23 and centiseconds 45, which produces "01:23:45". Adding 48 turns a
	 * digit into its '0'-based character.
	 */
	public static char[] formatTime(long time, char[] out) {
		int minutes = (int) time / 60000;
		int seconds = (int) time / 1000 - minutes * 60;
		int centiseconds = (int) time / 10 - minutes * 6000 - 100 * seconds;
		if (minutes < 10) {
			out[0] = '0';
			out[1] = (char) (minutes + 48);
		} else {
			out[0] = (char) (minutes / 10 + 48);
			out[1] = (char) (minutes - minutes / 10 * 10 + 48);
		}
		if (seconds < 10) {
			out[2] = ':';
			out[3] = '0';
			out[4] = (char) (seconds + 48);
		} else {
			out[2] = ':';
			out[3] = (char) (seconds / 10 + 48);
			out[4] = (char) (seconds - seconds / 10 * 10 + 48);
		}
		if (centiseconds < 10) {
			out[5] = ':';
			out[6] = '0';
			out[7] = (char) (centiseconds + 48);
		} else {
			out[5] = ':';
			out[6] = (char) (centiseconds / 10 + 48);
			out[7] = (char) (centiseconds - centiseconds / 10 * 10 + 48);
		}
		return out;
	}
}
