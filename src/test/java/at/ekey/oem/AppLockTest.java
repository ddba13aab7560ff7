/*
 * Robolectric tests of the app-code lock around pairing. After pairing, each test sends the app
 * home and resumes it, then checks what appears: the code screen, the refusal of a wrong code with
 * a coupling reset, the tabs when the administration switch has turned the code off, and the
 * notification texts as the unit connects and is lost.
 */
package at.ekey.oem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.gui.screens.AppCodeActivity_;
import at.ekey.oem.gui.screens.MainTabActivity_;
import at.ekey.oem.gui.screens.RegistrationActivity_;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app-code lock, the disclaimer and what coming back from the background does.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
	@Rule
	public AppRule app = new AppRule();

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void backFromBackgroundAsksForTheAppCodeAndTheRightOneOpensTheTabsWithoutTheDisclaimer() {
		app.pair();
		// Pairing leaves the disclaimer marked read, so the right code leads straight to the tabs.
		assertTrue(BundleSettings.isDisclaimerRead());

		app.host.home().resume();
		assertEquals(AppCodeActivity_.class, app.host.current().getClass());

		// The tests treat 9999 as the right code and 1111 as a wrong one.
		app.host.type("widget_securetextfield_editPin1", "9999").tap("activity_sec_code_btnnext");
		assertEquals(MainTabActivity_.class, app.host.current().getClass());
		assertTrue(app.host.shows("Relay 1"));
	}

	@Test
	public void aWrongAppCodeIsRefusedWithTheOfferToResetTheCoupling() {
		app.pair().home().resume();
		app.host.type("widget_securetextfield_editPin1", "1111").tap("activity_sec_code_btnnext");
		assertEquals(AppCodeActivity_.class, app.host.current().getClass());
		assertTrue(app.host.shows(context.getString(R.string.dialog_textonly_message_invalidcode)));

		app.host.tap(context.getString(R.string.activity_home_settings_resetcoupling)).tap(context.getString(R.string.goon));
		assertEquals(RegistrationActivity_.class, app.host.current().getClass());
		// After the reset the stored serial number reads "-1".
		assertEquals("-1", BundleSettings.getSerialnumber());
	}

	@Test
	public void theAdministrationSwitchTurnsTheAppCodeOff() {
		app.pair().tap(context.getString(R.string.administration)).tap("fragment_administration_security_code_switch");
		assertFalse(BundleSettings.getAppCodeEnabled());

		// With the code off, coming back from home returns straight to the tabs.
		app.host.home().resume();
		assertEquals(MainTabActivity_.class, app.host.current().getClass());
	}

	@Test
	public void connectingAndLosingTheUnitPostTheirNotifications() {
		app.pair();
		assertTrue(app.host.screen().contains(context.getString(R.string.notification_on_text)));

		// Stopping the stubbed unit ends the link; settle lets the loss reach the notification
		// text before it is checked.
		app.unit.stop();
		app.host.settle();
		assertTrue(app.host.screen().contains(context.getString(R.string.notification_off_text)));
	}
}
