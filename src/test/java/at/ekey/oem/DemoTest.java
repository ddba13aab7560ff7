/*
 * Robolectric tests that enter demo mode from the registration menu. They check the relay list and
 * its sliders, the user list, the relay count after a login to an MSL unit, and that a trip to the
 * background ends demo mode. slidersShown counts the open-relay sliders in the host's screen dump.
 */
package at.ekey.oem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.enums.CompanyEnum;
import at.ekey.oem.gui.screens.MainTabActivity_;
import at.ekey.oem.gui.screens.RegistrationActivity_;
import at.ekey.oem.stubs.StartApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Demo mode: the app runs on local data, without a unit.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoTest {
	@Rule
	public AppRule app = new AppRule();

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void demoModeListsTheDummyRelaysAndUsersAndOpensARelay() {
		app.host.launch().menu("menu_item_demo");
		assertEquals(MainTabActivity_.class, app.host.current().getClass());
		String relay = context.getString(R.string.dummy_relay_1);
		assertTrue(app.host.shows(relay));

		// Four dummy relays show a slider; after one is slid, three are shown.
		assertEquals(4, slidersShown());
		app.host.slide(relay);
		assertEquals(3, slidersShown());

		app.host.tap(context.getString(R.string.administration)).tap("fragment_administration_user_management");
		assertTrue(app.host.shows(context.getString(R.string.dummy_user_1)));
		// The request log stays empty, so demo mode sent nothing to the unit.
		assertTrue(app.unit.requests().isEmpty());
	}

	@Test
	public void demoModeAfterALoginToAnMslUnitListsTheMslRelays() {
		// The unit reports itself as MSL, so after a login to it demo mode lists three relays
		// instead of four.
		app.unit.setCompany(CompanyEnum.MSL.getValue());
		app.host.launch().tap("activity_registration_edittext").tap(StartApp.UNIT_SERIAL).tap("activity_registration_btnlogin");
		// Back on the coupling code screen leaves the pairing unfinished before demo mode is
		// chosen.
		app.await("widget_securetextfield_editPin1").back();
		app.await(RegistrationActivity_.class).menu("menu_item_demo");
		assertEquals(MainTabActivity_.class, app.host.current().getClass());
		assertEquals(3, slidersShown());
	}

	@Test
	public void comingBackFromTheBackgroundLeavesDemoModeForRegistration() {
		app.host.launch().menu("menu_item_demo").home().resume();
		assertEquals(RegistrationActivity_.class, app.host.current().getClass());
		assertFalse(EkeyApplication.getApp().isDemoMode());
	}

	private int slidersShown() {
		int shown = 0;
		// Each dump line that names the slider's id counts as one shown slider.
		for (String line : app.host.screen().split("\n")) {
			if (line.contains("#cell_grid_openrelay_lockseekleft")) {
				shown++;
			}
		}
		return shown;
	}
}
