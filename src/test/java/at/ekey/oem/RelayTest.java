/*
 * Robolectric tests of the relay detail screen under Access settings. Editing a relay sends its
 * new settings to the stub unit, and a relay the unit drops also vanishes from the app's database.
 */
package at.ekey.oem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;
import android.widget.Spinner;

import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.gui.screens.RelayDetailActivity_;
import at.ekey.oem.stubs.ControlUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelayTest {
	@Rule
	public AppRule app = new AppRule();

	@Test
	public void changesARelaysNameTypeSwitchingTimeAndStateAfterBootAndShowsItsAccessRights() {
		int anna = app.unit.addUser("Anna");
		// Anna gets an access right on relay 0, which the app lists as Relay 1.
		app.unit.addAccessRight(anna, 0, 1);
		app.pair().tap("Administration").tap("Access settings");
		app.await("Relay 2").tap("Relay 1");
		app.await("Anna");
		assertTrue(app.host.shows("Left little finger"));
		// The detail shows Anna's finger and the relay's switching time as read from the unit.
		assertTrue(app.host.shows("3.0 s"));

		app.host.type("activity_relay_detail_txt_name", "Garage");
		((SeekBar) app.host.find("activity_relay_detail_seek")).setProgress(52);
		app.host.pick("activity_relay_detail_spinner_img", 1).pick("activity_relay_detail_spinner_znr", 0)
				.tap("actionbar_finish_only");
		app.await("Garage");
		ControlUnit.Relay relay = app.unit.relays().get(0);
		// The slider position reaches the unit as switchTime 10, shown as 5.0 s on reopening, and
		// entry 0 of spinner_znr reaches it as switchedOffAfterBoot.
		assertEquals(10, relay.switchTime);
		assertTrue(relay.switchedOffAfterBoot);

		app.host.tap("Garage");
		app.await(RelayDetailActivity_.class);
		assertTrue(app.host.shows("5.0 s"));
		// The reopened screen shows the picked spinner entries again.
		assertEquals(1, ((Spinner) app.host.find("activity_relay_detail_spinner_img")).getSelectedItemPosition());
		assertEquals(0, ((Spinner) app.host.find("activity_relay_detail_spinner_znr")).getSelectedItemPosition());
	}

	@Test
	public void aRelayTheUnitNoLongerHasIsDroppedFromTheStoredRelays() throws Exception {
		app.pair();
		// After the unit removes relay 1, reloading the list must drop that relay's database row
		// and keep row 0.
		app.unit.removeRelay(1);
		app.host.tap("Administration").tap("Access settings");
		app.await(() -> !app.host.shows("Relay 2"));
		assertNull(DatabaseManager.getInstance().getRelaysDao().queryForId(1));
		assertNotNull(DatabaseManager.getInstance().getRelaysDao().queryForId(0));
	}
}
