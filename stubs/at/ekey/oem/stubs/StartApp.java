/*
 * The start runner: Robolectric is the app's host. It starts the stand-ins (the access-control
 * unit and the firmware web service), launches the app through its manifest as the launcher does,
 * and prints what the screen shows. Steps given in -Dsteps (separated by ';') are then done one
 * after the other, the screen printed after each:
 *   tap TEXT|ID, type ID TEXT, slide TEXT, pick ID POSITION, menu TEXT|ID, back, home, resume,
 *   wait MILLIS
 * Run it with: mvn -q test -Dtest=StartApp -Dsteps="tap activity_registration_edittext"
 */
package at.ekey.oem.stubs;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/** The unit that the runner and the tests pair with: its address, serial and coupling code. */
	public static final String UNIT_MAC = "00:11:22:33:44:55";
	public static final String UNIT_SERIAL = "80164940123456";
	public static final String UNIT_CODE = "123456";

	private static FirmwareServer firmwareServer;

	/** The unit, switched on, answering the phone's discovery and pairing while the host waits. */
	public static ControlUnit startUnit(AppHost host) {
		final ControlUnit unit = new ControlUnit(UNIT_MAC, UNIT_SERIAL, UNIT_CODE, false);
		unit.start();
		final Application app = RuntimeEnvironment.getApplication();
		host.whileIdle(new BooleanSupplier() {
			private int requests = 0;

			public boolean getAsBoolean() {
				boolean answered = unit.answerDiscovery(app) | unit.answerBonding(app);
				int received = unit.requests().size();
				answered |= received != requests;
				requests = received;
				return answered;
			}
		});
		return unit;
	}

	/** The firmware service, one a run, since the app reads its address once. */
	public static synchronized FirmwareServer firmwareServer() throws IOException {
		if (firmwareServer == null) {
			firmwareServer = new FirmwareServer();
			firmwareServer.start();
			System.setProperty("at.ekey.oem.firmwareUrl", firmwareServer.url());
		}
		return firmwareServer;
	}

	@Test
	public void run() throws IOException {
		AppHost host = new AppHost();
		ControlUnit unit = startUnit(host);
		// the service holds a newer firmware for the unit's control unit
		byte[] image = new byte[3000];
		new Random(1).nextBytes(image);
		firmwareServer().add("70000000000001", 1000001, "Faster relays", image);
		host.launch();
		System.out.println(host.screen());
		String steps = System.getProperty("steps", "");
		for (String step : steps.split(";")) {
			step = step.trim();
			if (step.isEmpty()) {
				continue;
			}
			System.out.println("> " + step);
			String[] words = step.split(" ", 2);
			String rest = words.length > 1 ? words[1] : "";
			switch (words[0]) {
				case "tap":
					host.tap(rest);
					break;
				case "type":
					host.type(rest.split(" ", 2)[0], rest.split(" ", 2)[1]);
					break;
				case "slide":
					host.slide(rest);
					break;
				case "pick":
					host.pick(rest.split(" ")[0], Integer.parseInt(rest.split(" ")[1]));
					break;
				case "menu":
					host.menu(rest);
					break;
				case "back":
					host.back();
					break;
				case "home":
					host.home();
					break;
				case "resume":
					host.resume();
					break;
				case "wait":
					host.waitFor(Long.parseLong(rest));
					break;
				default:
					throw new IllegalArgumentException("unknown step: " + step);
			}
			System.out.println(host.screen());
		}
		System.out.println("The unit received: " + unit.requests());
		unit.stop();
	}
}
