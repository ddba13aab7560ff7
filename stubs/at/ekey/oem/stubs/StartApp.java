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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() {
		AppHost host = new AppHost();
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
	}
}
