/*
 * Boots MicroEmulator's headless Common once per JVM through reflection and gives it the default
 * device, in-memory record stores and the descriptor's properties. It then installs a proxy as the
 * MicroEmulator the MIDlet calls. The proxy records platformRequest and notifyDestroyed in request
 * and left without acting on them, and forwards every other call to Common.
 */
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.JadProperties;

/**
 * Boots MicroEmulator's headless device once, with the app properties of Motoraver.jad; notes
 * the last address handed to platformRequest and whether the MIDlet left, instead of acting.
 */
final class Emulator {
	/**
	 * This flag is static, so each Game after the first reuses this device and its record stores.
	 */
	private static boolean started;
	static String request;
	static boolean left;

	static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common common = (Common) field.get(new Headless());
		// With these arguments saves last only as long as the JVM, which lets a later Game read
		// back what an earlier one stored.
		List args = new ArrayList();
		args.add("--rms");
		args.add("memory");
		common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		JadProperties jad = new JadProperties();
		jad.read(new FileInputStream("Motoraver.jad"));
		field = Common.class.getDeclaredField("jad");
		field.setAccessible(true);
		field.set(common, jad);
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(), new Class[] { MicroEmulator.class }, (proxy, method, arguments) -> {
			if (method.getName().equals("platformRequest")) {
				request = (String) arguments[0];
				// MIDP's platformRequest returns whether the MIDlet must exit first; FALSE says it
				// need not.
				return Boolean.FALSE;
			}
			if (method.getName().equals("notifyDestroyed")) {
				left = true;
				return null;
			}
			return method.invoke(common, arguments);
		}));
		// This is set only at the end, so a start that throws is tried again by the next call.
		started = true;
	}
}
