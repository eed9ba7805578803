/*
 * Recolours a car texture image by rotating its colour channels and scaling their brightness.
 * Loading turns 74 four-byte colour entries after a fixed header into floats. It then scales them
 * up in 5% steps as far as they go below 255 and calls that level 100%. Each hue step moves one
 * channel towards another over five calls, so six phases make the 30-step cycle counted by offset.
 * All edits work on the floats, and getBytes and toTexture encode them back into the raw bytes
 * first.
 */
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CarPaint {
	static final boolean ENABLED = true;
	static final boolean DISABLED = false;

	static final int STEPS = 5;
	static final int CYCLE_LENGTH = 30;
	static final int MODE_MIN = 0;
	static final int MODE_AVG = 1;
	static final int ROW_SIZE = 12;
	static final int PIXEL_COUNT = 74;
	static final int HEADER_SIZE = 102;
	static final float MIN_SPREAD = 1.6f;
	static final int MIN_BRIGHTNESS = 60;
	static final int STEP_PERCENT = 5;

	byte[] rawData = null;
	/**
	 * Four floats per entry: getRgb packs indices 2, 1 and 0 as red, green and blue. Index 3 is
	 * never changed, only written back.
	 */
	float[] channels = null;
	/**
	 * One per entry, a fifth of the gap between the current and previous channel, so five steps
	 * close it.
	 */
	float[] deltas = null;
	String path = "";
	/**
	 * prevIndex and curIndex name channels 0..2, and step counts calls within the current phase,
	 * 0..STEPS-1.
	 */
	int prevIndex = 0;
	int curIndex = 1;
	int step = 0;
	boolean forward = true;
	/**
	 * Position in the hue cycle, 0..CYCLE_LENGTH-1; adjustCycle replays a saved value.
	 */
	int offset = 0;
	float brightness = 100;

	public CarPaint(String name) {
		loadImage(name);
	}

	public CarPaint(byte[] data) {
		rawData = data;
		decodePixels();
	}

	public float getBrightness() {
		return brightness;
	}

	public int getBrightnessInt() {
		return (int) brightness;
	}

	public int getOffset() {
		return offset;
	}

	private void updateDeltas() {
		for (int i = 0; i < channels.length; i += STEPS - 1) {
			deltas[i / (STEPS - 1)] =
				Math.abs(channels[i + prevIndex] - channels[i + curIndex])
				/ STEPS;
		}
	}

	private int unsignedByte(byte b) {
		return b < 0 ? 256 + b : b;
	}

	private byte toSignedByte(float f) {
		return f >= 128 ? (byte) (-256 + f) : (byte) f;
	}

	private void decodePixels() {
		// Unpack PIXEL_COUNT 4-byte colour entries starting at HEADER_SIZE
		channels = new float[PIXEL_COUNT * 4];
		// Entry k fills channels[4k..4k+3]; for example, byte HEADER_SIZE + 5 lands in
		// channels[5], entry 1's green.
		for (int i = HEADER_SIZE; i < HEADER_SIZE + PIXEL_COUNT * 4; i += STEPS - 1) {
			for (int j = 0; j < STEPS - 1; ++j) {
				channels[i + j - HEADER_SIZE] = unsignedByte(rawData[i + j]);
			}
		}
		deltas = new float[PIXEL_COUNT];
		updateDeltas();
		// One full phase runs up front. Channel 1 ends equal to channel 0, and the indices move on
		// to cur 0, prev 2.
		for (int i = 0; i < STEPS; ++i) stepChannels();
		while (brighten()) ;
		// Whatever scaling brighten applied becomes 100%. For example, a brightest channel of 200
		// rises four times to about 243, since a fifth step would pass 255.
		brightness = 100;
	}

	/**
	 * The offset must be a multiple of 4 to read one whole entry as 0xRRGGBB.
	 */
	public int getRgb(int offset) {
		return ((int) channels[offset + 2] << 16 |
			(int) channels[offset + 1] << 8 |
			(int) channels[offset]);
	}

	/**
	 * Turns every entry grey by setting its three channels to their minimum, average or, for mode
	 * 2, maximum.
	 */
	public void applyChannelMode(int mode) {
		float c = 0;
		for (int i = 0; i < channels.length; i += STEPS - 1) {
			switch (mode) {
				case MODE_MIN:
					c = Math.min(channels[i],
						Math.min(channels[i + 1], channels[i + 2]));
					break;
				case MODE_AVG:
					c = (channels[i + 2] + channels[i + 1] + channels[i]) / 3;
					break;
				case MODE_MIN + 2:
					c = Math.max(channels[i],
						Math.max(channels[i + 1], channels[i + 2]));
					break;
			}
			channels[i + 2] = c;
			channels[i + 1] = c;
			channels[i] = c;
		}
	}

	public void adjustCycle(int steps, int brightness) {
		for (int i = 0; i < steps; ++i) stepForward();
		// The percent is clamped to 60..100 and applied to the current values. For example, 80
		// right after a load multiplies every channel by 0.8.
		brightness = brightness > MIN_BRIGHTNESS ?
			brightness > 100 ? 100 : brightness : MIN_BRIGHTNESS;
		setBrightness(brightness);
	}

	public void setBrightness(int percent) {
		brightness = percent;
		for (int i = 0; i < channels.length; i += STEPS - 1) {
			// j stops before 3, so only the colour channels are scaled and clamped to 0..255.
			for (int j = 0; j < STEPS - 2; ++j) {
				channels[i + j] = channels[i + j] * percent / 100;
				channels[i + j] = Math.max(0, Math.min(channels[i + j], 255));
			}
		}
	}

	private void encodePixels() {
		for (int i = 0; i < channels.length; i += STEPS - 1) {
			for (int j = 0; j < STEPS - 1; ++j) {
				rawData[HEADER_SIZE + i + j] = toSignedByte(channels[i + j]);
			}
		}
	}

	private void loadImage(String name) {
		InputStream is;
		try {
			path = name;
			is = this.getClass().getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b = is.read(); b != -1; b = is.read()) out.write(b);
			is.close();
			rawData = out.toByteArray();
		} catch (IOException e) {
		}
		decodePixels();
	}

	public String describeColor() {
		return "R = " + channels[98] + " G = " +
			channels[97] + " B = " + channels[96];
	}

	public void reset() {
		// The cycle fields are reset before reloading because decodePixels runs stepChannels with
		// them.
		prevIndex = 0;
		curIndex = 1;
		step = 0;
		forward = true;
		loadImage(path);
		offset = 0;
		brightness = 100;
		System.gc();
	}

	public void loadFile(String name) {
		loadImage(name);
	}

	public byte[] getBytes() {
		encodePixels();
		return rawData;
	}

	public Texture toTexture() {
		encodePixels();
		System.gc();
		return new Texture(rawData, ENABLED);
	}

	private void wrapIndices() {
		// After a shift of 2 the indices lie in -2..4, so one add or subtract of 3 brings them
		// back into 0..2.
		if (prevIndex >= 3) prevIndex -= 3;
		if (prevIndex <= -1) prevIndex += 3;
		if (curIndex >= 3) curIndex -= 3;
		if (curIndex <= -1) curIndex += 3;
	}

	private void advance(boolean forward) {
		this.forward = forward;
		// Mirrors progress within the phase. For example, step 0 becomes 4, so the next
		// stepChannels call finishes the reversed phase at once.
		step = STEPS - step - 1;
		prevIndex = forward ? curIndex + 2 : curIndex - 2;
		wrapIndices();
		stepChannels();
	}

	// Moves the current channel towards the previous one; after STEPS calls the pair shifts on
	private void stepChannels() {
		for (int i = 0; i < channels.length; i += STEPS - 1) {
			channels[i + curIndex] += channels[i + curIndex] < channels[i + prevIndex] ?
				deltas[i / (STEPS - 1)] : -deltas[i / (STEPS - 1)];
		}
		if (++step >= STEPS) {
			for (int i = 0; i < channels.length; i += STEPS - 1) {
				channels[i + curIndex] = channels[i + prevIndex];
			}
			// A shift of 2 is one channel back modulo 3 going forward, and one channel on going
			// backward.
			if (forward) {
				curIndex += 2;
				prevIndex += 2;
			} else {
				curIndex -= 2;
				prevIndex -= 2;
			}
			wrapIndices();
			step = 0;
			updateDeltas();
		}
	}

	public void stepForward() {
		if (forward == false) advance(true);
		stepChannels();
		// Counts modulo CYCLE_LENGTH, so 29 steps on to 0.
		offset = Math.abs(++offset) == CYCLE_LENGTH ? 0 : offset;
	}

	public void stepBackward() {
		if (forward == true) advance(false);
		stepChannels();
		offset = Math.abs(--offset) == CYCLE_LENGTH ? 0 : offset;
		// Going back from 0 gives -1, which becomes 29.
		offset = offset < 0 ? CYCLE_LENGTH + offset : offset;
	}

	public boolean brighten() {
		float maxChannelValue = 0;
		for (int i = 0; i < channels.length; i += STEPS - 1) {
			maxChannelValue = Math.max(maxChannelValue,
				Math.max(channels[i], Math.max(channels[i + 1], channels[i + 2])));
		}
		// A step is taken only while the brightest channel stays below 255 after a 5% rise. The
		// deltas are recomputed because the channel gaps scale too.
		if (maxChannelValue + STEP_PERCENT * maxChannelValue / 100 < 255) {
			for (int i = 0; i < channels.length; i += STEPS - 1) {
				for (int j = 0; j < STEPS - 2; ++j) {
					channels[i + j] += (STEP_PERCENT * channels[i + j]) / 100;
				}
			}
			brightness += (STEP_PERCENT * brightness) / 100;
			updateDeltas();
			return true;
		} else {
			return false;
		}
	}

	public boolean darken() {
		float minSpread = 255;
		for (int i = 0; i < channels.length; i += STEPS - 1) {
			minSpread = Math.min(minSpread,
				Math.min(channels[i], Math.min(channels[i + 1], channels[i + 2])));
		}
		// The dimmest channel of any entry decides: a value of 1.6 or below, or brightness at 60
		// or less, refuses the step.
		if (minSpread - STEP_PERCENT * minSpread / 100 > 0 &&
			minSpread > MIN_SPREAD &&
			brightness > MIN_BRIGHTNESS) {
			for (int i = 0; i < channels.length; i += STEPS - 1) {
				for (int j = 0; j < STEPS - 2; ++j) {
					channels[i + j] -= (STEP_PERCENT * channels[i + j]) / 100;
				}
			}
			brightness -= (STEP_PERCENT * brightness) / 100;
			updateDeltas();
			return true;
		} else {
			return false;
		}
	}
}
