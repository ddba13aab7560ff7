package at.ekey.oem;

import android.widget.Spinner;

import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.application.Foreground;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.gui.base.PermissionActivity;
import at.ekey.oem.gui.common.SecurityGuard;
import at.ekey.oem.gui.screens.AppCodeActivity_;
import at.ekey.oem.gui.screens.DisclaimerActivity_;
import at.ekey.oem.hwservice.bluetooth.BluetoothManager;
import at.ekey.oem.hwservice.service.HWServiceImpl_;
import at.ekey.oem.hwservice.service.HWServiceManager;
import at.ekey.oem.stubs.AppHost;
import at.ekey.oem.stubs.ControlUnit;
import at.ekey.oem.stubs.FirmwareServer;
import at.ekey.oem.stubs.StartApp;
import at.ekey.oem.webservice.WebService;

import org.junit.rules.ExternalResource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * The app on a fresh install with the unit switched on and the firmware service running. Robolectric
 * keeps the app's classes between tests, so the app's process-wide singletons are set back after each.
 */
public class AppRule extends ExternalResource {
	public AppHost host;
	public ControlUnit unit;
	public FirmwareServer firmware;

	@Override
	protected void before() throws IOException {
		firmware = StartApp.firmwareServer();
		firmware.reset();
		host = new AppHost();
		unit = StartApp.startUnit(host);
	}

	@Override
	protected void after() {
		unit.stop();
		// the heartbeat would go on and reach the next test's unit
		BluetoothManager manager = ReflectionHelpers.getStaticField(BluetoothManager.class, "instance");
		if (manager != null) {
			manager.stopHeardBeat();
		}
		ReflectionHelpers.setStaticField(BluetoothManager.class, "instance", null);
		ReflectionHelpers.setStaticField(HWServiceManager.class, "service", null);
		ReflectionHelpers.setStaticField(HWServiceImpl_.class, "instance", null);
		ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
		ReflectionHelpers.setStaticField(WebService.class, "instance", null);
		ReflectionHelpers.setStaticField(Foreground.class, "instance", null);
		ReflectionHelpers.setStaticField(EkeyApplication.class, "shouldClose", true);
		ReflectionHelpers.setStaticField(SecurityGuard.class, "applicationVisible", true);
		ReflectionHelpers.setStaticField(SecurityGuard.class, "securityEnable", true);
		PermissionActivity.dialogIsShown = false;
	}

	/** Pairs from the registration screen: discovery, login, coupling code, app code, disclaimer. */
	public AppHost pair() {
		host.launch()
				.tap("activity_registration_edittext")
				.tap(StartApp.UNIT_SERIAL)
				.tap("activity_registration_btnlogin");
		await("widget_securetextfield_editPin1")
				.type("widget_securetextfield_editPin1", StartApp.UNIT_CODE)
				.tap("activity_sec_code_btnnext");
		await(AppCodeActivity_.class)
				.type("widget_securetextfield_editPin1", "9999")
				.tap("activity_sec_code_btnnext");
		await(DisclaimerActivity_.class)
				.menu("menu_item_ok");
		return await("cell_grid_openrelay_name");
	}

	/** Lets the app and the unit work until the screen shows this text or id name, or fails after 10 s. */
	public AppHost await(final String what) {
		return await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return host.shows(what);
			}
		});
	}

	/** Lets the app and the unit work until this screen is on top, or fails after 10 s. */
	public AppHost await(final Class<?> screen) {
		return await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return host.current().getClass() == screen;
			}
		});
	}

	/** Lets the app and the unit work until the condition holds, or fails after 10 s. */
	public AppHost await(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean();) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("still waiting after 10 s\n" + host.screen());
			}
			host.waitFor(50);
		}
		return host;
	}

	/** What the spinner with this id name shows (the host doesn't look into spinners). */
	public String selected(String spinner) {
		return String.valueOf(((Spinner) host.find(spinner)).getSelectedItem());
	}
}
