/*
 * Robolectric tests of firmware updates. The stub firmware service offers an image for the control
 * unit or the scanner, the paired app checks for it at start and posts a notification, and the
 * status page's update button downloads the image and sends it to the stub unit. The tests compare
 * the bytes the unit received with the image served, and also cover a service error at start, a
 * failed download and a chunk the unit refuses.
 */
package at.ekey.oem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.stubs.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
	/**
	 * Serial numbers the firmware service files images under, one for the control unit and one for
	 * the scanner.
	 */
	private static final String CONTROL_UNIT = "70000000000001";
	private static final String SCANNER = "80164940123456";

	@Rule
	public AppRule app = new AppRule();

	/**
	 * Tests that compare bytes fill this from a seeded Random, so every run sends the same data.
	 */
	private final byte[] image = new byte[2500];

	/**
	 * Joins the text of every posted notification, one per line, so that a test can search it.
	 */
	private String notifications() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		StringBuilder texts = new StringBuilder();
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			texts.append(AppHost.notificationText(notification)).append('\n');
		}
		return texts.toString();
	}

	/** Pairs, gives the start's firmware check time (it ends with a notification, if any), and opens the status page. */
	private void openStatus(String notified) {
		app.pair();
		// Polls for up to 10 s and goes on either way; a notification that never came only shows
		// up in later asserts.
		long end = System.currentTimeMillis() + 10000;
		while (!notifications().contains(notified) && System.currentTimeMillis() < end) {
			app.host.waitFor(100);
		}
		app.host.tap("Administration").tap("System status");
		app.host.waitFor(500);
	}

	private void update() {
		app.host.tap("cell_fragment_fscanner_btnfirmwareupdate").tap("Continue");
	}

	@Test
	public void startNotifiesOfANewerControlUnitFirmwareAndTheUpdateSendsItToTheUnit() {
		new Random(5).nextBytes(image);
		app.firmware.add(CONTROL_UNIT, 1000001, "Faster relays", image);
		openStatus("Firmware 1000001 is available. Faster relays");
		assertTrue(notifications().contains("Firmware 1000001 is available. Faster relays"));
		assertTrue(app.host.shows("Control unit firmware update"));
		assertTrue(app.host.shows("New version 1000001"));

		update();
		// The wait lets the whole transfer reach the unit before the bytes are compared.
		app.host.waitFor(12000);
		// The control unit's image lands in slot 2 of the stub, while the scanner test finds its
		// image in slot 1.
		assertArrayEquals(image, app.unit.firmware(2));
		assertTrue(app.host.shows("Switch the control unit off and on again to finish the update."));
	}

	@Test
	public void anUpdateLeftWhileItFinishesIsNoLongerOffered() {
		new Random(8).nextBytes(image);
		app.firmware.add(CONTROL_UNIT, 1000001, "Faster relays", image);
		openStatus("Firmware 1000001 is available. Faster relays");
		update();
		app.host.waitFor(3000);
		// Going home mid-update and coming back asks again for the app code set while pairing; the
		// image still arrives in full.
		app.host.home().resume().type("widget_securetextfield_editPin1", "9999").tap("activity_sec_code_btnnext");
		app.host.waitFor(10000);
		assertArrayEquals(image, app.unit.firmware(2));
		app.host.tap("Administration").tap("System status");
		app.host.waitFor(500);
		// Once the update has finished, the status page no longer offers that version.
		assertFalse(app.host.shows("New version 1000001"));
	}

	@Test
	public void aNewerScannerFirmwareIsOfferedAndSentAsScannerFirmware() {
		new Random(6).nextBytes(image);
		app.firmware.add(SCANNER, 6150001, "Faster scans", image);
		openStatus("Firmware 6150001 is available. Faster scans");
		assertTrue(notifications().contains("Firmware 6150001 is available. Faster scans"));
		// A scanner image leaves the control unit section without an update offer.
		assertFalse(app.host.shows("Control unit firmware update"));

		update();
		app.host.waitFor(12000);
		assertArrayEquals(image, app.unit.firmware(1));
		assertNull(app.unit.firmware(2));
	}

	@Test
	public void aServiceThatAnswersWithAnErrorAtStartOffersNoUpdate() {
		app.firmware.add(CONTROL_UNIT, 1000001, "Faster relays", image);
		// The error is set before pairing, so the check at start already fails.
		app.firmware.failWith(500);
		app.pair();
		app.host.waitFor(2000);
		app.host.tap("Administration").tap("System status");
		assertFalse(notifications().contains("Firmware 1000001"));
		assertFalse(app.host.shows("New version 1000001"));
	}

	@Test
	public void aFailedDownloadEndsTheUpdateWithoutSendingAnything() {
		app.firmware.add(CONTROL_UNIT, 1000001, "Faster relays", image);
		openStatus("Firmware 1000001");
		// Here the offer succeeds, and only the download that follows fails.
		app.firmware.failWith(500);
		update();
		app.host.waitFor(1000);
		assertFalse(app.host.shows("dialog_seekbar_seek"));
		assertEquals("Unknown error.", ShadowToast.getTextOfLatestToast());
		// No request naming firmware reached the unit.
		assertTrue(app.unit.requests().toString(), !app.unit.requests().toString().contains("firmware"));
	}

	@Test
	public void aChunkTheUnitRefusesEndsTheUpdateAndKeepsItOffered() {
		new Random(7).nextBytes(image);
		app.firmware.add(CONTROL_UNIT, 1000001, "Faster relays", image);
		openStatus("Firmware 1000001");
		// The unit refuses the first chunk, so nothing is stored and the version stays on offer.
		app.unit.refuseNextFirmwareChunk(HWExceptionEnum.Unkown);
		update();
		app.host.waitFor(1000);
		assertFalse(app.host.shows("dialog_seekbar_seek"));
		assertEquals("Unknown error.", ShadowToast.getTextOfLatestToast());
		assertNull(app.unit.firmware(2));
		assertTrue(app.host.shows("New version 1000001"));
	}
}
