/*
 * Opens the local SQLite database through OrmLite. It creates the Access, Relay, User and BtDevice
 * tables on first use and adds columns step by step when the stored schema version is older.
 * resetDatabase drops all four tables and rebuilds them through onCreate. Two seeding methods fill
 * in sample data: one device, saved through DatabaseManager, and a set of users, relays and access
 * rights named from string resources. The relay set depends on whether MSL is the active company.
 */
package at.ekey.oem.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.Access;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.Relay.RelayType;
import at.ekey.oem.data.User;
import at.ekey.oem.data.enums.BrightnessEnum;
import at.ekey.oem.data.enums.CompanyEnum;
import at.ekey.oem.data.enums.FingerEnum;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "database.db";
	/**
	 * Raising this number makes the framework call onUpgrade on existing installs, so each bump
	 * needs a matching oldVersion guard and upgrade step there.
	 */
	private static final int DATABASE_VERSION = 4;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when no database file exists yet. A failure to create a table is logged and
	 * rethrown unchecked, so opening the database fails instead of continuing.
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {

		try {
			TableUtils.createTable(connectionSource, Access.class);
			TableUtils.createTable(connectionSource, Relay.class);
			TableUtils.createTable(connectionSource, User.class);
			TableUtils.createTable(connectionSource, BtDevice.class);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}

	}

	public void resetDatabase() {
		try {
			// The true flag ignores errors, so a table that does not exist does not stop the
			// reset.
			TableUtils.dropTable(this.getConnectionSource(), Access.class, true);
			TableUtils.dropTable(this.getConnectionSource(), Relay.class, true);
			TableUtils.dropTable(this.getConnectionSource(), User.class, true);
			TableUtils.dropTable(this.getConnectionSource(), BtDevice.class, true);
			// onCreate never reads its database argument, so passing null is accepted, and the
			// tables come back empty through the connection source.
			this.onCreate(null, this.getConnectionSource());
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't reset database", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {

		// The guards add up rather than exclude each other. For example, an upgrade from version 2
		// to 4 skips step 2 and runs step 3, then step 4, each adding only the columns its version
		// brought.
		if (oldVersion < newVersion) {
			if (oldVersion < 2) {
				upgradeVersion2();
			}
			
			if (oldVersion < 3) {
				upgradeVersion3();
			}
			
			if (oldVersion < 4) {
				upgradeVersion4();
			}
		}

	}

	private void upgradeVersion2() {
		Dao<User, Integer> userDao = null;
		try {
			userDao = this.getDao(User.class);
			// User rows that exist before this upgrade hold null in the new state column.
			userDao.executeRawNoArgs("ALTER TABLE User ADD COLUMN state VARCHAR;");
		} catch (SQLException e) {
			// A failed step is only printed, so later steps still run and the stored version still
			// moves to the new number.
			e.printStackTrace();
		}
	}

	private void upgradeVersion3() {
		Dao<BtDevice, Long> deviceDao = null;
		try {
			deviceDao = this.getDao(BtDevice.class);
			deviceDao.executeRawNoArgs("ALTER TABLE BtDevice ADD COLUMN company VARCHAR;");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private void upgradeVersion4() {
		Dao<BtDevice, Long> deviceDao = null;
		try {
			deviceDao = this.getDao(BtDevice.class);
			// The two columns are added by separate statements. If the first one fails, the
			// exception leaves the try block and the second is not attempted.
			deviceDao.executeRawNoArgs("ALTER TABLE BtDevice ADD COLUMN extFSSwVersion VARCHAR;");
			deviceDao.executeRawNoArgs("ALTER TABLE BtDevice ADD COLUMN extFSSerialNumber VARCHAR;");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Seeds one fixed sample device. createIfNotExists skips it when a row with the same id
	 * exists, and any SQLException is dropped without logging.
	 */
	public void fillBtDeviceData() {
		BtDevice device = new BtDevice("6030515", 4, "80164940120164", "1493231", "80004312120004", false, BrightnessEnum.BrightnessDimmed, 4455778554235698L, "1100110110000000", CompanyEnum.OEM);
		try {
			DatabaseManager.getInstance().createDevice(device);
		} catch (SQLException e) {
		}
	}

	public void fillDummyData() {
		EkeyApplication ekeyApplication = EkeyApplication.getApp();

		List<User> users = new ArrayList<User>();
		// User ids 0 to 10 match their list positions, so users.get(5) below is the user with id
		// 5.
		users.add(new User(0, ekeyApplication.getString(R.string.dummy_user_1)));
		users.add(new User(1, ekeyApplication.getString(R.string.dummy_user_2)));
		users.add(new User(2, ekeyApplication.getString(R.string.dummy_user_3)));
		users.add(new User(3, ekeyApplication.getString(R.string.dummy_user_4)));
		users.add(new User(4, ekeyApplication.getString(R.string.dummy_user_5)));
		users.add(new User(5, ekeyApplication.getString(R.string.dummy_user_6)));
		users.add(new User(6, ekeyApplication.getString(R.string.dummy_user_7)));
		users.add(new User(7, ekeyApplication.getString(R.string.dummy_user_8)));
		users.add(new User(8, ekeyApplication.getString(R.string.dummy_user_9)));
		users.add(new User(9, ekeyApplication.getString(R.string.dummy_user_10)));
		users.add(new User(10, ekeyApplication.getString(R.string.dummy_user_11)));
		Dao<User, Integer> userDao = null;
		try {
			userDao = this.getDao(User.class);
			for (User user : users) {
				// Each insert is tried on its own, so a duplicate or failing row is skipped
				// silently and the others are still created.
				try {
					userDao.create(user);
				} catch (SQLException e) {
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		List<Relay> relays = new ArrayList<Relay>();
		// MSL counts as active when either the running application or the bundle settings report
		// it. In that case three door relays get MSL action names instead of the five default
		// relays.
		if (!ekeyApplication.isCompany(CompanyEnum.MSL) && !(BundleSettings.getCompany() == CompanyEnum.MSL)) {
			relays.add(new Relay(0, ekeyApplication.getString(R.string.dummy_relay_1), true, true, 2.0, RelayType.Door));
			relays.add(new Relay(1, ekeyApplication.getString(R.string.dummy_relay_2), true, true, 5.0, RelayType.Garage));
			relays.add(new Relay(2, ekeyApplication.getString(R.string.dummy_relay_3), true, true, 2.0, RelayType.Alarm));
			relays.add(new Relay(3, ekeyApplication.getString(R.string.dummy_relay_4), true, true, 2.0, RelayType.Door));
			// The admin relay takes id 14 rather than 4, which leaves a gap after the four
			// numbered relays.
			relays.add(new Relay(14, ekeyApplication.getString(R.string.dummy_relay_14), true, true, 2.0, RelayType.Adminberechtigung));
		} else {
			relays.add(new Relay(0, ekeyApplication.getString(R.string.msl_single_finger_action), true, true, 2.0, RelayType.Door));
			relays.add(new Relay(1, ekeyApplication.getString(R.string.msl_permanent_finger_action), true, true, 5.0, RelayType.Door));
			relays.add(new Relay(2, ekeyApplication.getString(R.string.msl_block_lock_finger_action), true, true, 2.0, RelayType.Door));
		}

		Dao<Relay, Integer> relayDao = null;
		try {
			relayDao = this.getDao(Relay.class);
			for (Relay relay : relays) {
				try {
					relayDao.create(relay);
				} catch (SQLException e) {
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Every index into relays stays within 0 to 2, apart from the last-element lookup, so each
		// access right resolves in both the five-relay list and the three-relay list.
		List<Access> accessRights = new ArrayList<Access>();
		accessRights.add(new Access(users.get(0), FingerEnum.FingerLeftPointer, relays.get(0)));
		accessRights.add(new Access(users.get(0), FingerEnum.FingerLeftRing, relays.get(1)));
		accessRights.add(new Access(users.get(0), FingerEnum.FingerLeftMiddle, relays.get(2)));
		accessRights.add(new Access(users.get(0), FingerEnum.FingerLeftSmall, relays.get(0)));
		accessRights.add(new Access(users.get(0), FingerEnum.FingerLeftThumb, relays.get(1)));
		accessRights.add(new Access(users.get(0), FingerEnum.FingerRightPointer, relays.get(0)));
		accessRights.add(new Access(users.get(0), FingerEnum.FingerRightRing, relays.get(1)));
		accessRights.add(new Access(users.get(0), FingerEnum.FingerRightMiddle, relays.get(2)));
		accessRights.add(new Access(users.get(0), FingerEnum.FingerRightSmall, relays.get(0)));

		// Only the users at positions 0, 2 and 5 receive access rights; the other eight seeded
		// users have none.
		accessRights.add(new Access(users.get(5), FingerEnum.FingerLeftThumb, relays.get(0)));

		accessRights.add(new Access(users.get(2), FingerEnum.FingerLeftRing, relays.get(1)));
		// the last relay: the admin relay (id 14) in the non-MSL list, the third door on MSL
		accessRights.add(new Access(users.get(2), FingerEnum.FingerLeftMiddle, relays.get(relays.size() - 1)));


		Dao<Access, Integer> accessRightDao = null;
		try {
			accessRightDao = this.getDao(Access.class);
			for (Access accessRight : accessRights) {
				try {
					accessRightDao.create(accessRight);
				} catch (SQLException e) {

				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
