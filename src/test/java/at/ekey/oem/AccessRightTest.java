/*
 * Robolectric tests of the access-right screen, driven through AppRule: app.unit plays the control
 * unit and app.host works the UI. They pick a finger by tapping the hand ImageMap at a share of
 * its size, run a scan, and compare the unit's stored rights as (user, relay, finger) triples.
 * Scan errors are set up by queuing answers on the unit before each attempt. Before the selected
 * finger is checked, the helpers wait until the screen has stopped sending requests to the unit.
 */
package at.ekey.oem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.stubs.ControlUnit;
import at.ekey.oem.util.ImageMap;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccessRightTest {
	@Rule
	public AppRule app = new AppRule();

	@Test
	public void givesAUserAFingerPickedOnTheHandAndAnRfidTransponderWithTheScanAnimation() {
		// Set before pairing, which happens inside openNewAccessOfAnna.
		app.unit.setConfiguredHW("110111000000"); // with an RFID reader
		int anna = app.unit.addUser("Anna");
		openNewAccessOfAnna();

		// With ten finger areas across the width, x = 0.35 gives area (int) 3.5 = 3. That is the
		// fourth area from the left, whose name is "4". y = 0.3 lies above the band that starts at
		// 0.7 of the height.
		tapHand(0.35f, 0.3f);
		assertEquals("Left index finger", app.selected("activity_accessright_spinner_finger"));
		app.host.tap("activity_accessright_btn_scanfinger").tap("Start");
		app.await("The finger was saved.");
		assertTrue(animates("dialog_finger_animation_view"));
		app.host.tap("OK");
		app.await("Left index finger");
		// One triple: Anna, relay 0, finger 4, the name of the tapped area.
		assertAccessRights(app.unit.accessRights(), anna, 0, 4);

		app.host.tap("activity_user_details_btn_newaccess");
		awaitFinger("Right little finger");
		// y = 0.9 is below 0.7 of the height, so the tap lands in the RFID band whatever x is;
		// that area's name is "13".
		tapHand(0.5f, 0.9f);
		assertEquals("RFID transponder", app.selected("activity_accessright_spinner_finger"));
		app.host.tap("activity_accessright_btn_scanfinger").tap("Start");
		app.await("The transponder was saved.");
		assertTrue(animates("dialog_rfid_animation_view"));
		app.host.tap("OK");
		app.await("RFID transponder");
		// Rights are compared in order: the finger right stays first and the transponder right
		// follows it.
		assertAccessRights(app.unit.accessRights(), anna, 0, 4, anna, 0, 13);
	}

	@Test
	public void givesAnAccessRightFromARelaysScreen() {
		int anna = app.unit.addUser("Anna");
		// Opening the screen from Relay 2 preselects both that relay and the user; the unit stores
		// this relay as id 1, as the triple below shows.
		app.pair().tap("Administration").tap("Access settings").tap("Relay 2");
		app.await("Relay 2").tap("activity_relay_detail_btn_newaccess");
		awaitFinger("Right little finger");
		assertEquals("Anna", app.selected("activity_accessright_spinner_user"));
		assertEquals("Relay 2", app.selected("activity_accessright_spinner_relay"));

		app.host.tap("activity_accessright_btn_scanfinger").tap("Start");
		app.await("The finger was saved.").tap("OK");
		app.await("Anna");
		assertTrue(app.host.shows("Right little finger"));
		// Finger id 0 is the name of the last, rightmost finger area.
		assertAccessRights(app.unit.accessRights(), anna, 1, 0);
	}

	@Test
	public void showsTheUnitsScanTimeoutAndMaximumReached() {
		app.unit.addUser("Anna");
		openNewAccessOfAnna();

		// An outcome is queued before each attempt, and each attempt checks its own message.
		app.unit.answerNextScan(HWExceptionEnum.ScanTimeout);
		app.host.tap("activity_accessright_btn_scanfinger").tap("Start");
		app.await("No finger was detected in time.");
		assertTrue(app.host.shows("No finger was detected in time."));

		app.unit.answerNextScan(HWExceptionEnum.MaxReached);
		// OK first closes the previous error dialog, then the next scan starts.
		app.host.tap("OK").tap("activity_accessright_btn_scanfinger").tap("Start");
		app.await("The maximum number of access rights is reached.");
		assertTrue(app.host.shows("The maximum number of access rights is reached."));

		// a Bluetooth error shows its toast, not a second dialog
		app.unit.answerNextScan(HWExceptionEnum.FunctionNotAllowed);
		app.host.tap("OK").tap("activity_accessright_btn_scanfinger").tap("Start");
		// Waits on the latest toast's text as Robolectric records it.
		app.await(() -> "This function is not allowed.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(app.host.shows("The finger could not be scanned."));
		// None of the three failed scans may leave a right on the unit.
		assertTrue(app.unit.accessRights().isEmpty());
	}

	private void openNewAccessOfAnna() {
		app.pair().tap("Administration").tap("User management");
		app.await("Anna").tap("Anna");
		app.await("activity_user_details_btn_newaccess").tap("activity_user_details_btn_newaccess");
		awaitFinger("Right little finger");
	}

	/**
	 * Waits until the screen has loaded users, relays and the user's rights from the unit (each
	 * load picks the first free finger again) and shows this finger.
	 */
	private void awaitFinger(String finger) {
		// Counts the unit's requests, waits 300 ms and repeats until no new request came in that
		// window. Only then has the spinner stopped being reset.
		int requests;
		do {
			requests = app.unit.requests().size();
			app.host.waitFor(300);
		} while (app.unit.requests().size() != requests);
		app.await(() -> finger.equals(app.selected("activity_accessright_spinner_finger")));
	}

	/** Taps the hand picture at this share of its width and height. */
	private void tapHand(float x, float y) {
		ImageMap hand = (ImageMap) app.host.find("activity_accessright_imagemap");
		// With zero width ImageMap finds no area and ignores the tap, so the test first makes sure
		// layout has run.
		assertTrue(hand.getWidth() > 0);
		long time = SystemClock.uptimeMillis();
		// A DOWN and then an UP 50 ms later at the same point; ImageMap acts only on the UP.
		hand.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, hand.getWidth() * x, hand.getHeight() * y, 0));
		hand.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, hand.getWidth() * x, hand.getHeight() * y, 0));
		app.host.settle();
	}

	/** Whether the scan dialog with this animation view was shown, playing the GIF. */
	private boolean animates(String animationView) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			int id = app.host.current().getResources().getIdentifier(animationView, "id", "at.ekey.oem");
			ImageView view = (ImageView) dialog.getWindow().getDecorView().findViewById(id);
			if (view != null) {
				// Returns on the first shown dialog that contains the view.
				return view.getDrawable() instanceof GifDrawable;
			}
		}
		return false;
	}

	private static void assertAccessRights(List<ControlUnit.Access> rights, int... userRelayFinger) {
		// Every three numbers make one right; for example, six numbers mean two rights.
		assertEquals(userRelayFinger.length / 3, rights.size());
		for (int i = 0; i < rights.size(); i++) {
			assertEquals(userRelayFinger[3 * i], rights.get(i).userId);
			assertEquals(userRelayFinger[3 * i + 1], rights.get(i).relayId);
			assertEquals(userRelayFinger[3 * i + 2], rights.get(i).fingerId);
		}
	}
}
