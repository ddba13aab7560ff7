/*
 * Lets the operator pick a user, a relay and a finger or RFID slot, then enrolls that combination
 * as an access right on the device through HWServiceManager. afterViews binds the spinners and
 * starts asynchronous requests for relays and users; in Both mode each request can answer twice,
 * once from the local database and once from the device, and each answer rebuilds its spinner.
 * Choosing a user loads that user's access rights, and updateAccessRights then rebuilds four
 * shared finger lists (all, free, used, disabled) from which the finger spinner and the hand
 * images are drawn. The scan button shows a confirmation, creates the user first when mIsNewUser
 * is set, shows a video dialog and sends the new access right; on success the chosen user goes
 * back to the caller in the "user" extra with RESULT_OK.
 */
package at.ekey.oem.gui.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.ViewById;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.Access;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.User;
import at.ekey.oem.data.enums.CompanyEnum;
import at.ekey.oem.data.enums.FingerEnum;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.gui.base.BaseActivity;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.handler.ResultListAccessHandler;
import at.ekey.oem.hwservice.handler.ResultListRelayHandler;
import at.ekey.oem.hwservice.handler.ResultListUserHandler;
import at.ekey.oem.hwservice.handler.ResultUserHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;
import at.ekey.oem.hwservice.service.HWService;
import at.ekey.oem.hwservice.service.HWServiceManager;
import at.ekey.oem.util.ImageMap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fields marked ViewById are bound by AndroidAnnotations before afterViews runs; mUser, mAccess,
 * mRelay, mIsAdminRight and mIsNewUser are read in afterViews, and their values at that moment
 * decide how the screen is set up.
 */
public class AccessRightDetailActivity extends BaseActivity {

	public static final String RETURN_ACCESS = "RETURN_ACCESS";
	// views
	@ViewById(R.id.activity_accessright_btn_scanfinger)
	Button mBtnScanfinger;

	@ViewById(R.id.activity_accessright_spinner_relay)
	Spinner mSpinnerRelay;

	@ViewById(R.id.activity_accessright_spinner_user)
	Spinner mSpinnerUser;

	@ViewById(R.id.activity_accessright_spinner_finger)
	Spinner mSpinnerFinger;

	@ViewById(R.id.activity_accessright_imagemap)
	ImageMap mImageMap;

	/**
	 * User the new access right is created for; set from the user spinner, replaced by the
	 * device's answer when a new user is created first, and handed back to the caller on success.
	 */
	protected User mChosenUser;
	@ViewById(R.id.hand_left_finger_01)
	ImageView mLeftFinger1;
	@ViewById(R.id.hand_left_finger_02)
	ImageView mLeftFinger2;
	@ViewById(R.id.hand_left_finger_03)
	ImageView mLeftFinger3;
	@ViewById(R.id.hand_left_finger_04)
	ImageView mLeftFinger4;
	@ViewById(R.id.hand_left_finger_05)
	ImageView mLeftFinger5;
	@ViewById(R.id.hand_right_finger_01)
	ImageView mRightFinger1;
	@ViewById(R.id.hand_right_finger_02)
	ImageView mRightFinger2;
	@ViewById(R.id.hand_right_finger_03)
	ImageView mRightFinger3;
	@ViewById(R.id.hand_right_finger_04)
	ImageView mRightFinger4;
	@ViewById(R.id.hand_right_finger_05)
	ImageView mRightFinger5;
	@ViewById(R.id.rfid)
	ImageView mRfid;
	// objects handed over to this activity
	Access mAccess = null;
	User mUser = null;
	Relay mRelay = null;
	// allowed to create a new admin right
	boolean mIsAdminRight = false;
	/**
	 * When set, mUser does not exist on the device yet: no user list or access rights are fetched,
	 * and the scan creates the user before the access right.
	 */
	boolean mIsNewUser = false;
	/**
	 * Every FingerEnum sorted by ascending getSortOrder, minus RFID for admin rights or devices
	 * without RFID; positions in this list are the finger spinner positions.
	 */
	private List<FingerEnum> mFingerList;
	/**
	 * Fingers with no access right of the user on any relay, kept in enum declaration order;
	 * updateUsedFinger may add RFID back.
	 */
	private List<FingerEnum> mFreeFingerList;
	/**
	 * After updateUsedFinger: fingers enrolled on the chosen relay and on no other relay, with
	 * RFID counted as used whenever it is enrolled on the chosen relay; selecting one means
	 * overwriting it.
	 */
	private List<FingerEnum> mUsedFingerList;

	/**
	 * After updateUsedFinger: fingers that are neither free nor enrolled on the chosen relay, RFID
	 * never among them; the spinner and the image map refuse them and they are drawn greyed.
	 */
	private List<FingerEnum> mDisabledFingerList;

	private List<User> mUserList;
	private List<Relay> mRelayList;
	private ArrayList<String> mRelayStrings;
	private ArrayList<String> mUserStrings;

	private FingerEnum mChosenFinger;
	/**
	 * Access rights of the current user as last delivered by getAccessRightsByUser; null until the
	 * first answer, and every finger-list update waits for it.
	 */
	private ArrayList<Access> mUsedAccessList;
	private Relay mChosenRelay;
	/**
	 * True when the chosen finger is in mUsedFingerList; selects the overwrite wording of the
	 * confirmation message.
	 */
	private boolean mIsFingerOverwritten;
	private FingerEnum mAccessFinger;
	/**
	 * Gate for the finger spinner listener: false from a user change until that user's access
	 * rights arrive in updateAccessRights.
	 */
	private boolean mIsUserSelected;
	/**
	 * Set by Cancel in a video dialog; mutes errors of the aborted creation and blocks menu
	 * actions while the activity finishes.
	 */
	private boolean mIsVideoCanceled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setWithoutDividerTheme(BundleSettings.getCompany());
		this.useActionBarLogoAndString(
				getString(R.string.title_accesrightdetail), true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// check if user interaction is allowed at the moment

		if (!mIsVideoCanceled) {
			return super.onOptionsItemSelected(item);
		} else {
			// Returning false leaves the item unhandled once Cancel in a video dialog has set the
			// flag and the activity is finishing.
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@AfterInject
	protected void afterInject() {
		// Finger spinner selections are ignored until access rights have loaded and
		// updateAccessRights sets the flag.
		this.mIsUserSelected = false;
		mIsVideoCanceled = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@AfterViews
	protected void afterViews() {
		// if a user is given -> spinner user disabled
		boolean hasUser = mUser != null;
		// With a user handed over, the user is fixed and the relay can be chosen; without one the
		// relay spinner starts disabled.
		mSpinnerUser.setEnabled(!hasUser);
		mSpinnerRelay.setEnabled(hasUser);

		// New lists on each afterViews; the adapters and updateUsedFinger call methods on them, so
		// they must exist before any answer arrives.
		mRelayStrings = new ArrayList<String>();
		mUserStrings = new ArrayList<String>();
		mUsedFingerList = new ArrayList<FingerEnum>();
		mDisabledFingerList = new ArrayList<FingerEnum>();

		// use the MSL relay text for the MSL company
		String relayText;

		// Either the running app or the bundle's company being MSL selects the MSL wording.
		if (EkeyApplication.getApp().isCompany(CompanyEnum.MSL)
				|| BundleSettings.getCompany() == CompanyEnum.MSL) {
			relayText = this.getString(R.string.msl_relay_capital);
		} else {
			relayText = this.getString(R.string.relay_capital);
		}

		TextView relayTextView = (TextView) this
				.findViewById(R.id.activity_accessright_title_relay);
		relayTextView.setText(relayText);

		TextView headerText = (TextView) this.findViewById(R.id.layout_header_txt);
		headerText.setText(this.getString(R.string.activity_accessright_layoutheader));

		// Both lists are built before the admin check below, so their RFID entry follows the
		// mIsAdminRight value held at this point; updateAccessRights rebuilds them later.
		if (mFreeFingerList == null) {
			resetFreeFingerList();
		}

		if (mFingerList == null) {
			resetFingerList();
		}

		mImageMap.addOnImageMapClickedHandler(new ImageMap.OnImageMapClickedHandler() {

			@Override
			public void onImageMapClicked(int id, ImageMap imageMap) {
			}

			@Override
			public void onImageMapClicked(int id) {
				// The area's name attribute must be a decimal FingerEnum ordinal; that finger's
				// sort order is used directly as the spinner position, which matches mFingerList
				// only while sort orders run from zero without gaps up to that finger.
				int fingerId;

				// get id from image map
				fingerId = FingerEnum.values()[Integer.valueOf(mImageMap
						.getAreaAttribute(id, "name"))].getSortOrder();

				// only use the id if the finger is not disabled in image map
				if (!mDisabledFingerList.contains(FingerEnum.values()[Integer
						.valueOf(mImageMap.getAreaAttribute(id, "name"))])) {
					// RFID taps are ignored for admin rights and devices without RFID, where
					// mFingerList holds no RFID entry.
					if (fingerId == FingerEnum.RFID.getSortOrder()) {
						// select rfid only if it is available
						if (!mIsAdminRight && isRfidAvailable()) {
							mSpinnerFinger.setSelection(fingerId);
						}
					}
					// and select the finger
					else {
						mSpinnerFinger.setSelection(fingerId);
					}
				}
			}

			@Override
			public void onBubbleClicked(int id) {
			}
		});

		// init from old access right
		if (mAccess != null) {
			// The OR keeps a flag the caller already set; an existing access right on the admin
			// relay also makes this an admin right.
			this.mRelay = mAccess.getRelay();

			// relay id 14 stands for the admin right
			mIsAdminRight |= mRelay.getId() == 14;
		}

		// if it is not an admin user, get relays from device
		if (!mIsAdminRight) {
			// In Both mode the handler may answer twice; each answer replaces mRelayList and
			// rebuilds the relay spinner, which applies the selection again.
			HWServiceManager.getInstance().getRelays(
					new ResultListRelayHandler() {

						@Override
						protected void onError(
								Exception ex) {

							super.onError(ex);

							// When handleBtError returns false the error goes on to
							// handleUnknownError.
							if (!handleBtError(ex)) {
								handleUnknownError(ex);
							}
						}

						@Override
						protected void onDbResult(List<Relay> results) {
							updateRelayList(results);
							updateSpinnerRelay();
						}

						@Override
						protected void onResult(List<Relay> results) {
							updateRelayList(results);
							updateSpinnerRelay();
						}
					}, HWService.ServiceRqMode.Both);
		}
		// for the admin right, add an admin relay
		else {
			// no need to get relays from device
			mRelayList = new ArrayList<Relay>();

			// add relay for administrative right
			Relay adminRelay = new Relay();
			// Built locally with id 14, the id that updateRelayList strips from lists received
			// from the device.
			adminRelay.setId(14);
			adminRelay.setName(getString(R.string.dialog_textonly_title_admin));
			mRelayList.add(adminRelay);

			// show admin relay in spinner
			updateSpinnerRelay();

			// The admin relay is the only choice, so the spinner stays locked.
			mSpinnerRelay.setEnabled(false);
		}

		// if it's a new user...hand over the user
		if (this.mIsNewUser) {
			// A new user is not on the device yet, so the list holds only the handed-over user.
			List<User> results = new ArrayList<User>();
			results.add(mUser);
			updateUserList(results);
			updateSpinnerUser();
			// getAccessRightsByUser makes no request for new users, so mUsedAccessList stays null
			// and updateUsedFinger changes nothing; selectFirstFreeFinger then picks the first
			// entry of the full free list.
			updateUsedFinger();
			selectFirstFreeFinger();
		}
		// if its not a new user, get a list from device
		else {
			// Existing users come from the device; the user spinner is rebuilt on the database
			// answer and again on the device answer.
			HWServiceManager.getInstance().getUser(new ResultListUserHandler() {

				@Override
				protected void onError(Exception ex) {

					super.onError(ex);

					if (!handleBtError(ex)) {
						handleUnknownError(ex);
					}
				}

				@Override
				protected void onResult(List<User> results) {
					updateUserList(results);
					updateSpinnerUser();
				}

				@Override
				protected void onDbResult(List<User> results) {
					updateUserList(results);
					updateSpinnerUser();
				}

			}, HWService.ServiceRqMode.Both);
		}
	}

	/**
	 * Refills the existing list instead of replacing it, so the finger adapter, built over this
	 * instance, reads the new content.
	 */
	private void resetFingerList() {
		if (mFingerList == null) {
			mFingerList = new ArrayList<FingerEnum>();
		} else {
			mFingerList.clear();
		}

		for (int i = 0; i < FingerEnum.values().length; i++) {
			mFingerList.add(FingerEnum.values()[i]);

			// Sorting runs after each add; after the last pass the list is in ascending sort
			// order, e.g. sort orders 3, 0, 1 end as 0, 1, 3.
			Collections.sort(mFingerList, new Comparator<FingerEnum>() {
				@Override
				public int compare(FingerEnum f1, FingerEnum f2) {
					return f1.getSortOrder() - f2.getSortOrder();
				}
			});
		}

		// remove rfid if this is an admin right or this device does
		// not support it

		if (mIsAdminRight || !isRfidAvailable()) {
			// Removing RFID shifts the spinner position of every finger sorted after it.
			mFingerList.remove(FingerEnum.RFID);
		}
	}

	/**
	 * Starts from all FingerEnum values in declaration order, not sort order, so "first free
	 * finger" later means first in declaration order.
	 */
	private void resetFreeFingerList() {
		if (mFreeFingerList == null) {
			mFreeFingerList = new ArrayList<FingerEnum>();
		} else {
			mFreeFingerList.clear();
		}

		for (int i = 0; i < FingerEnum.values().length; i++) {
			mFreeFingerList.add(FingerEnum.values()[i]);
		}

		// remove rfid if this is an admin right or this device does
		// not support it

		if (mIsAdminRight || !isRfidAvailable()) {
			mFreeFingerList.remove(FingerEnum.RFID);
		}
	}

	/**
	 * Displays the finger video dialog and cancels the access right creation
	 * if the customer clicks "Cancel".
	 */
	private void showFingerVideoDialog() {
		Dialogs.showVideoDialog(this, false, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before the cancel request so a late error from the pending creation shows no
				// dialog while the activity finishes.
				mIsVideoCanceled = true;
				HWServiceManager.getInstance().cancelAccessRightCreation(
						new ResultVoidHandler() {
							@Override
							protected void onError(Exception ex) {
								super.onError(ex);

								if (!handleBtError(ex)) {
									handleUnknownError(ex);
								}

								mProgressHelper.stopInProgress();
							}

							@Override
							protected void onResult(Void result) {
								mProgressHelper.stopInProgress();
							}
						});
				// finish runs at once; the answer to the cancel request only stops the progress
				// indicator.
				AccessRightDetailActivity.this.finish();
			}
		});
		// Runs as soon as the dialog is shown, before any click, so a cancel flag left from an
		// earlier dialog does not mute errors of the new creation.
		mIsVideoCanceled = false;
	}

	/**
	 * Displays the rfid video dialog and cancels the access right creation if
	 * the customer clicks "Cancel".
	 */
	private void showRfidVideoDialog() {
		Dialogs.showVideoDialog(this, true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsVideoCanceled = true;

				HWServiceManager.getInstance().cancelAccessRightCreation(
						new ResultVoidHandler() {
							@Override
							protected void onError(Exception ex) {
								super.onError(ex);

								if (!handleBtError(ex)) {
									handleUnknownError(ex);
								}

								mProgressHelper.stopInProgress();
							}

							@Override
							protected void onResult(Void result) {
								mProgressHelper.stopInProgress();
							}
						});

				AccessRightDetailActivity.this.finish();
			}
		});
		// Same reset as for the finger dialog, so errors of this creation are shown unless this
		// dialog is cancelled.
		mIsVideoCanceled = false;
	}

	// perform button click
	@Click
	void onButtonClick() {
		// get text information of text only dialog
		String message;
		String title;

		// Title and message depend on mChosenFinger and mIsFingerOverwritten as they stand when
		// the button is pressed.
		title = getDialogTitle();
		message = getDialogMessage();

		// show text only dialog
		Dialogs.showTextOnlyDialog(this, title, message,
				this.getString(R.string.cancel), null,
				this.getString(R.string.start), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// create a new user
						if (mIsNewUser) {
							// to create a finger access for a new user
							// a user has to be created first
							HWServiceManager.getInstance().createUser(
									mChosenUser, new ResultUserHandler() {

										@Override
										protected void onError(
												Exception ex) {

											super.onError(ex);

											if (!handleBtError(ex)) {
												// A full user table gets its own message; other
												// errors that are not Bluetooth ones go to the
												// generic handler.
												if (ex instanceof HWException
														&& ((HWException) ex)
																.getErrorType() == HWExceptionEnum.MaxReached) {
													Dialogs.showTextOnlyDialog(
															AccessRightDetailActivity.this,
															getString(R.string.error),
															getString(R.string.dialog_textonly_message_maxuserreached),
															null, null,
															getString(R.string.ok),
															null);
												} else {
													handleUnknownError(ex);
												}
											}
										}

										@Override
										protected void onResult(
												User result) {

											super.onResult(result);

											// The user returned by the device replaces the local
											// one, so the access right refers to the user as
											// stored on the device.
											mChosenUser = result;

											// create an access

											if ((mChosenFinger == FingerEnum.RFID)) {
												showRfidVideoDialog();
											} else {
												showFingerVideoDialog();
											}

											// The video dialog opens first and the creation
											// request follows; createAccessRight closes the dialog
											// on both result and error.
											checkCreateFingerAccessNull();
										}
									});
						} else {
							// user already exists

							// show video dialog
							if ((mChosenFinger == FingerEnum.RFID)) {
								showRfidVideoDialog();
							} else {
								showFingerVideoDialog();
							}

							checkCreateFingerAccessNull();
						}
					}
				});
	}

	/**
	 * Gets the correct title for the finger selection text dialog.
	 * 
	 * @return a String containing the title
	 */
	private String getDialogTitle() {
		if (mChosenFinger == FingerEnum.RFID) {
			return (getString(R.string.dialog_textonly_title_scanrfid));
		} else {
			return (getString(R.string.dialog_textonly_title_scanfinger));
		}
	}

	/*
	 * Starts the access right creation.
	 */
	private void checkCreateFingerAccessNull() {
		createAccessRight();
	}

	/*
	 * Creates a new access right and shows the result.
	 */
	private void createAccessRight() {
		// Built from mChosenUser, mChosenFinger and mChosenRelay as they are when the request is
		// sent.
		HWServiceManager.getInstance().createAccessRight(
				new Access(mChosenUser, mChosenFinger, mChosenRelay),
				new ResultVoidHandler(0L) {

					@Override
					protected void onError(Exception ex) {
						// After Cancel the activity is finishing, so errors of the aborted
						// creation are dropped without a dialog.
						if (!mIsVideoCanceled) {
							super.onError(ex);

							// Every error closes the video dialog and shows what went wrong;
							// Bluetooth errors show their toast instead of the failure dialog.
							// close dialogs and display an error
							Dialogs.closeVideoDialog();

							// Scan timeout and the maximum number of rights are checked before the
							// Bluetooth handler, and each returns after its own dialog.
							if (ex instanceof HWException) {
								HWException scanEx = (HWException) ex;
								if (scanEx.getErrorType() == HWExceptionEnum.ScanTimeout) {
									showTimeoutError();
									return;
								} else if (scanEx.getErrorType() == HWExceptionEnum.MaxReached) {
									showMaxReachedError();
									return;
								}
							}

							if (!handleBtError(ex)) {
								showScanFailureError();
							}
						}
					}

					@Override
					protected void onResult(Void result) {
						Dialogs.closeVideoDialog();

						super.onResult(result);

						// give back the created user with the created finger
						Intent in = getIntent();
						// The intent that started this activity is reused as the result, carrying
						// the user under the key "user".
						in.putExtra("user", mChosenUser);
						// The result is set before the success dialog, so it is in place when the
						// dialog's OK button finishes the activity.
						setResult(RESULT_OK, in);

						// show a success dialog
						returnWithFingerScanSuccess();
					}
				});
	}

	/*
	 * Displays an error dialog, scan failure.
	 */
	private void showScanFailureError() {
		Dialogs.showTextOnlyDialog(this,
				getString(R.string.dialog_textonly_title_scanfinger),
				getString(R.string.dialog_textonly_message_scanfingerfailure),
				null, null, getString(R.string.ok), null);
	}

	/*
	 * Displays an error dialog, scan times out.
	 */
	private void showTimeoutError() {
		Dialogs.showTextOnlyDialog(this,
				getString(R.string.dialog_textonly_title_scanfinger),
				getString(R.string.dialog_textonly_message_scanfingertimeout),
				null, null, getString(R.string.ok), null);
	}

	/*
	 * Displays an error dialog, maximum number of rights reached.
	 */
	private void showMaxReachedError() {
		Dialogs.showTextOnlyDialog(this,
				getString(R.string.dialog_textonly_title_scanfinger),
				getString(R.string.dialog_textonly_message_maxrightsreached),
				null, null, getString(R.string.ok), null);
	}

	/*
	 * Displays a dialog, process successful.
	 */
	private void returnWithFingerScanSuccess() {
		String title, message;

		// RFID gets the transponder wording, every other finger the finger wording.
		if (mChosenFinger != FingerEnum.RFID) {
			title = getString(R.string.dialog_textonly_title_scanfinger);
			message = getString(R.string.dialog_textonly_message_scanfingersuccess);
		} else {
			title = getString(R.string.dialog_textonly_title_scanrfid);
			message = getString(R.string.dialog_textonly_message_scanrfidsuccess);
		}

		Dialogs.showTextOnlyDialog(this, title, message, null, null,
				getString(R.string.ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AccessRightDetailActivity.this.finish();
					}
				});
	}

	/**
	 * Counts mFingerList entries whose toString returns null; the finger adapter and the list
	 * updates treat these as empty cells.
	 */
	private int getCountEmptyCell() {
		int emptyCell = 0;

		for (FingerEnum finger : mFingerList) {
			if (finger.toString() == null) {
				emptyCell++;
			}
		}
		return emptyCell;
	}

	/**
	 * Rebuilds both the user and finger spinners; the finger adapter is created only here, so the
	 * finger spinner stays empty until a user list has arrived.
	 */
	private void updateSpinnerUser() {
		mUserStrings.clear();

		for (User user : mUserList) {
			mUserStrings.add(user.getName());
		}

		ArrayAdapter<String> adapterUser = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mUserStrings);
		adapterUser.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerUser.setAdapter(adapterUser);

		// isEnabled and getDropDownView read mFingerList and mDisabledFingerList on each call, so
		// later in-place changes to these lists take effect without a new adapter.
		ArrayAdapter<FingerEnum> adapterFinger = new ArrayAdapter<FingerEnum>(
				this, android.R.layout.simple_spinner_item, mFingerList) {
			@Override
			public boolean isEnabled(int position) {
				return !mDisabledFingerList.contains(mFingerList.get(position));
			}

			// Only positions below size minus the empty-cell count are shown, so empty cells stay
			// hidden only if they sort to the end of mFingerList.
			@Override
			public int getCount() {
				// leave out empty cells
				return mFingerList.size() - getCountEmptyCell();
			}

			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				View dropDownView = super.getDropDownView(position,
						convertView, parent);
				TextView tv = (TextView) dropDownView;
				// Disabled fingers are drawn in picker grey, all others in the main font color;
				// isEnabled above keeps them from being picked.
				if (mDisabledFingerList.contains(mFingerList.get(position))) {
					tv.setTextColor(getResources().getColor(
							R.color.picker_grey));
				} else {
					tv.setTextColor(getResources().getColor(R.color.font_main));
				}
				return dropDownView;
			}
		};
		adapterFinger.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerFinger.setAdapter(adapterFinger);

		mSpinnerUser
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// show accessright details
						mChosenUser = mUserList.get(pos);
						mUser = mChosenUser;
						// Blocks the finger listener until the new user's access rights have
						// loaded and updateAccessRights lets it act again.
						mIsUserSelected = false;

						// A fresh pick clears the finger so selectFirstFreeFinger chooses one; an
						// edited access right or a new user keeps its finger.
						if (mAccess == null && !mIsNewUser) {
							mChosenFinger = null;
						}

						getAccessRightsByUser();
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		mSpinnerFinger
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// allow selection of access if a user is selected
						if (mIsUserSelected || mIsNewUser) {
							// Clears all finger images so only the states computed below are
							// drawn.
							resetAllFinger();
							// A new user has no loaded access rights, so its free list is left as
							// it is.
							if (!mIsNewUser) {
								resetFreeFingerList();
								updateFreeFingerList();
							}
							updateUsedFinger();
							// get the selected finger
							for (FingerEnum finger : mFingerList) {
								// Matches the spinner's selected item against mFingerList to
								// obtain the FingerEnum.
								if (mSpinnerFinger.getSelectedItem().equals(
										finger)) {
									mChosenFinger = finger;
									break;
								}
							}

							getActiveFingerAndHand(mChosenFinger);

							// check if the selected finger is already enrolled
							for (FingerEnum finger : mUsedFingerList) {
								// Ends true only when the chosen finger is in the list, e.g. used
								// [A, B] with B chosen sets false, then true; with an empty list
								// the flag keeps its previous value.
								if (mChosenFinger == finger) {
									mIsFingerOverwritten = true;
									break;
								} else {
									mIsFingerOverwritten = false;
								}
							}
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// Places the user spinner by user id: on the edited access right's user, else on the
		// handed-over user, else the first listed user is taken without moving the spinner.
		if (mAccess != null) {
			mUser = mAccess.getUser();
			mChosenFinger = mAccess.getFingerId();
			// set spinner to correct position
			for (int i = 0; i < mUserList.size(); i++) {
				if (mUserList.get(i).getId() == mAccess.getUser().getId()) {
					// The second argument animates the move; a changed selection reaches the
					// listener above, which loads that user's access rights.
					mSpinnerUser.setSelection(i, true);
					break;
				}
			}
		} else if (mUser != null) {
			for (int i = 0; i < mUserList.size(); i++) {
				if (mUserList.get(i).getId() == mUser.getId()) {
					mSpinnerUser.setSelection(i, true);
					break;
				}
			}
		} else {
			if (mUserList.size() > 0) {
				mUser = mUserList.get(0);
			}
		}

		// The overwrite flag is recomputed once the finger listener runs; mChosenUser follows
		// mUser as placed above.
		mIsFingerOverwritten = false;
		mChosenUser = mUser;

		// disable scan finger button if no user is chosen
		if (mChosenUser == null) {
			mBtnScanfinger.setEnabled(false);
		} else {
			mBtnScanfinger.setEnabled(true);
		}
	}

	/**
	 * Rebuilt on each relay answer; mAccess and mRelay are matched to spinner entries by relay
	 * name, not by id.
	 */
	private void updateSpinnerRelay() {
		mRelayStrings.clear();

		for (Relay relay : mRelayList) {
			mRelayStrings.add(relay.getName());
		}

		ArrayAdapter<String> adapterRelay = new ArrayAdapter<String>(
				AccessRightDetailActivity.this,
				android.R.layout.simple_spinner_item, mRelayStrings);
		adapterRelay
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerRelay.setAdapter(adapterRelay);

		mSpinnerRelay
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// A relay change recomputes used and disabled fingers for that relay
						// through updateAccessRights, which does nothing before access rights have
						// loaded.
						mChosenRelay = mRelayList.get(pos);
						updateAccessRights();
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		if (mAccess != null) {
			mRelay = mAccess.getRelay();
			mChosenFinger = mAccess.getFingerId();
			// set spinner to correct position
			for (int i = 0; i < mRelayStrings.size(); i++) {
				if (mRelayStrings.get(i).equals(mAccess.getRelay().getName())) {
					mSpinnerRelay.setSelection(i, true);
					break;
				}
			}
		} else if (mRelay != null) {
			for (int i = 0; i < mRelayStrings.size(); i++) {
				if (mRelayStrings.get(i).equals(mRelay.getName())) {
					mSpinnerRelay.setSelection(i, true);
					break;
				}
			}
			// load the access rights of the user
			getAccessRightsByUser();
		} else {
			// No relay given: the first relay becomes the choice, matching the spinner's default
			// first position.
			if (mRelayList.size() > 0) {
				mRelay = mRelayList.get(0);

			}
		}
		// mChosenRelay is set here as well as in the listener, so updateUsedFinger has a relay
		// even before any selection event.
		mChosenRelay = mRelay;
	}

	/*
	 * Gets all access rights of the current user
	 */
	private void getAccessRightsByUser() {
		// New users are not on the device, so no request is made and mUsedAccessList keeps its
		// value.
		if ((mUser != null) && !mIsNewUser) {
			HWServiceManager.getInstance().getAccessRightsByUser(mUser.getId(),
					new ResultListAccessHandler() {

						@Override
						protected void onError(Exception ex) {

							super.onError(ex);

							if (!handleBtError(ex)) {
								handleUnknownError(ex);
							}
						}

						@Override
						protected void onDbResult(List<Access> results) {
							// The cast requires the handler to deliver an ArrayList; any other
							// List type throws ClassCastException.
							mUsedAccessList = (ArrayList<Access>) results;

							updateAccessRights();
						}

						@Override
						protected void onResult(List<Access> results) {
							mUsedAccessList = (ArrayList<Access>) results;

							updateAccessRights();
						}
					}, HWService.ServiceRqMode.Both);
		}
	}

	/**
	 * mChosenFinger must be non-null: null passes the RFID test and the switch on it throws
	 * NullPointerException.
	 */
	private String getDialogMessage() {
		String textMessage = "";
		String finger = "";
		String hand = "";

		if (mChosenFinger != FingerEnum.RFID) {
			switch (mChosenFinger) {
			case FingerLeftSmall:
				finger = getString(R.string.finger_small);
				hand = getString(R.string.hand_left);
				break;
			case FingerLeftRing:
				finger = getString(R.string.finger_ring);
				hand = getString(R.string.hand_left);
				break;
			case FingerLeftMiddle:
				finger = getString(R.string.finger_middle);
				hand = getString(R.string.hand_left);
				break;
			case FingerLeftPointer:
				finger = getString(R.string.finger_pointer);
				hand = getString(R.string.hand_left);
				break;
			case FingerLeftThumb:
				finger = getString(R.string.finger_thumb);
				hand = getString(R.string.hand_left);
				break;
			case FingerRightSmall:
				finger = getString(R.string.finger_small);
				hand = getString(R.string.hand_right);
				break;
			case FingerRightRing:
				finger = getString(R.string.finger_ring);
				hand = getString(R.string.hand_right);
				break;
			case FingerRightMiddle:
				finger = getString(R.string.finger_middle);
				hand = getString(R.string.hand_right);
				break;
			case FingerRightPointer:
				finger = getString(R.string.finger_pointer);
				hand = getString(R.string.hand_right);
				break;
			case FingerRightThumb:
				finger = getString(R.string.finger_thumb);
				hand = getString(R.string.hand_right);
				break;
			// Values not listed above leave finger and hand as empty strings in the message.
			default:
				break;
			}
			// Format arguments are user name, finger and hand in that order, e.g. FingerRightThumb
			// supplies finger_thumb and hand_right.
			if (mIsFingerOverwritten) {
				textMessage = String.format(
						getString(R.string.dialog_textonly_message_scanfinger_overwrite),
						mChosenUser.getName(), finger, hand);
			} else {
				textMessage = String.format(
						getString(R.string.dialog_textonly_message_scanfinger),
						mChosenUser.getName(), finger, hand);
			}
		} else {
			if (mIsFingerOverwritten) {
				textMessage = String.format(
						getString(R.string.dialog_textonly_message_scanrfid_overwrite),
						mChosenUser.getName(),
						getString(R.string.rfid_transponder));
			} else {
				textMessage = String.format(
						getString(R.string.dialog_textonly_message_scanrfid),
						mChosenUser.getName(),
						getString(R.string.rfid_transponder));
			}
		}

		return textMessage;
	}

	private void getActiveFingerAndHand(FingerEnum finger) {
		// Child 0 of the spinner is the view showing the current item; before layout it is null
		// and neither text color nor button state changes.
		TextView tv = (TextView) mSpinnerFinger.getChildAt(0);
		if ((tv != null)) {
			tv.setTextColor(getResources().getColor(R.color.font_main));
			mBtnScanfinger.setEnabled(true);

			// A free finger is drawn as selected and an enrolled one as enrolled and selected;
			// anything else, a disabled finger or null, greys the text and disables the scan
			// button.
			if (mFreeFingerList.contains(finger)) {
				getFingerPic(finger, FingerState.SELECTED);
			} else if (mUsedFingerList.contains(finger)) {
				getFingerPic(finger, FingerState.ENROLLED_AND_SELECTED);
			} else {
				mBtnScanfinger.setEnabled(false);
				tv.setTextColor(getResources().getColor(R.color.picker_grey));
			}
		}
	}

	/**
	 * Image variants: free and selected, enrolled on the chosen relay, blocked, and enrolled and
	 * selected.
	 */
	enum FingerState {
		SELECTED, ENROLLED, DISABLED, ENROLLED_AND_SELECTED
	}

	/**
	 * Each finger has its own ImageView and four drawables; making the view visible undoes
	 * resetAllFinger for that finger only.
	 */
	private void getFingerPic(FingerEnum finger, FingerState state) {
		switch (finger) {
		case FingerLeftThumb:
			if (state == FingerState.SELECTED) {
				mLeftFinger1.setImageResource(R.drawable.finger_l1);
			} else if (state == FingerState.ENROLLED) {
				mLeftFinger1.setImageResource(R.drawable.finger_l1_active);
			} else if (state == FingerState.ENROLLED_AND_SELECTED) {
				mLeftFinger1.setImageResource(R.drawable.finger_l1_selected);
			} else {
				mLeftFinger1.setImageResource(R.drawable.finger_l1_disabled);
			}
			mLeftFinger1.setVisibility(View.VISIBLE);
			break;
		case FingerLeftPointer:
			if (state == FingerState.SELECTED) {
				mLeftFinger2.setImageResource(R.drawable.finger_l2);
			} else if (state == FingerState.ENROLLED) {
				mLeftFinger2.setImageResource(R.drawable.finger_l2_active);
			} else if (state == FingerState.ENROLLED_AND_SELECTED) {
				mLeftFinger2.setImageResource(R.drawable.finger_l2_selected);
			} else {
				mLeftFinger2.setImageResource(R.drawable.finger_l2_disabled);
			}
			mLeftFinger2.setVisibility(View.VISIBLE);
			break;
		case FingerLeftMiddle:
			if (state == FingerState.SELECTED) {
				mLeftFinger3.setImageResource(R.drawable.finger_l3);
			} else if (state == FingerState.ENROLLED) {
				mLeftFinger3.setImageResource(R.drawable.finger_l3_active);
			} else if (state == FingerState.ENROLLED_AND_SELECTED) {
				mLeftFinger3.setImageResource(R.drawable.finger_l3_selected);
			} else {
				mLeftFinger3.setImageResource(R.drawable.finger_l3_disabled);
			}
			mLeftFinger3.setVisibility(View.VISIBLE);
			break;
		case FingerLeftRing:
			if (state == FingerState.SELECTED) {
				mLeftFinger4.setImageResource(R.drawable.finger_l4);
			} else if (state == FingerState.ENROLLED) {
				mLeftFinger4.setImageResource(R.drawable.finger_l4_active);
			} else if (state == FingerState.ENROLLED_AND_SELECTED) {
				mLeftFinger4.setImageResource(R.drawable.finger_l4_selected);
			} else {
				mLeftFinger4.setImageResource(R.drawable.finger_l4_disabled);
			}
			mLeftFinger4.setVisibility(View.VISIBLE);
			break;
		case FingerLeftSmall:
			if (state == FingerState.SELECTED) {
				mLeftFinger5.setImageResource(R.drawable.finger_l5);
			} else if (state == FingerState.ENROLLED) {
				mLeftFinger5.setImageResource(R.drawable.finger_l5_active);
			} else if (state == FingerState.ENROLLED_AND_SELECTED) {
				mLeftFinger5.setImageResource(R.drawable.finger_l5_selected);
			} else {
				mLeftFinger5.setImageResource(R.drawable.finger_l5_disabled);
			}
			mLeftFinger5.setVisibility(View.VISIBLE);
			break;
		case FingerRightThumb:
			if (state == FingerState.SELECTED) {
				mRightFinger1.setImageResource(R.drawable.finger_r1);
			} else if (state == FingerState.ENROLLED) {
				mRightFinger1.setImageResource(R.drawable.finger_r1_active);
			} else if (state == FingerState.ENROLLED_AND_SELECTED) {
				mRightFinger1.setImageResource(R.drawable.finger_r1_selected);
			} else {
				mRightFinger1.setImageResource(R.drawable.finger_r1_disabled);
			}
			mRightFinger1.setVisibility(View.VISIBLE);
			break;
		case FingerRightPointer:
			if (state == FingerState.SELECTED) {
				mRightFinger2.setImageResource(R.drawable.finger_r2);
			} else if (state == FingerState.ENROLLED) {
				mRightFinger2.setImageResource(R.drawable.finger_r2_active);
			} else if (state == FingerState.ENROLLED_AND_SELECTED) {
				mRightFinger2.setImageResource(R.drawable.finger_r2_selected);
			} else {
				mRightFinger2.setImageResource(R.drawable.finger_r2_disabled);
			}
			mRightFinger2.setVisibility(View.VISIBLE);
			break;
		case FingerRightMiddle:
			if (state == FingerState.SELECTED) {
				mRightFinger3.setImageResource(R.drawable.finger_r3);
			} else if (state == FingerState.ENROLLED) {
				mRightFinger3.setImageResource(R.drawable.finger_r3_active);
			} else if (state == FingerState.ENROLLED_AND_SELECTED) {
				mRightFinger3.setImageResource(R.drawable.finger_r3_selected);
			} else {
				mRightFinger3.setImageResource(R.drawable.finger_r3_disabled);
			}
			mRightFinger3.setVisibility(View.VISIBLE);
			break;
		case FingerRightRing:
			if (state == FingerState.SELECTED) {
				mRightFinger4.setImageResource(R.drawable.finger_r4);
			} else if (state == FingerState.ENROLLED) {
				mRightFinger4.setImageResource(R.drawable.finger_r4_active);
			} else if (state == FingerState.ENROLLED_AND_SELECTED) {
				mRightFinger4.setImageResource(R.drawable.finger_r4_selected);
			} else {
				mRightFinger4.setImageResource(R.drawable.finger_r4_disabled);
			}
			mRightFinger4.setVisibility(View.VISIBLE);
			break;
		case FingerRightSmall:
			if (state == FingerState.SELECTED) {
				mRightFinger5.setImageResource(R.drawable.finger_r5);
			} else if (state == FingerState.ENROLLED) {
				mRightFinger5.setImageResource(R.drawable.finger_r5_active);
			} else if (state == FingerState.ENROLLED_AND_SELECTED) {
				mRightFinger5.setImageResource(R.drawable.finger_r5_selected);
			} else {
				mRightFinger5.setImageResource(R.drawable.finger_r5_disabled);
			}
			mRightFinger5.setVisibility(View.VISIBLE);
			break;
		// The RFID view keeps the visibility resetAllFinger gave it; only its image changes.
		case RFID:
			if (state == FingerState.SELECTED) {
				mRfid.setImageResource(R.drawable.rfid);
			} else if (state == FingerState.ENROLLED) {
				mRfid.setImageResource(R.drawable.rfid_active);
			} else if (state == FingerState.ENROLLED_AND_SELECTED) {
				mRfid.setImageResource(R.drawable.rfid_selected);
			} else {
				mRfid.setImageResource(R.drawable.rfid_disabled);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Hides every finger image, so free fingers that are not selected stay hidden; RFID shows its
	 * neutral image when usable and is hidden otherwise.
	 */
	private void resetAllFinger() {
		mLeftFinger1.setVisibility(View.GONE);
		mLeftFinger2.setVisibility(View.GONE);
		mLeftFinger3.setVisibility(View.GONE);
		mLeftFinger4.setVisibility(View.GONE);
		mLeftFinger5.setVisibility(View.GONE);
		mRightFinger1.setVisibility(View.GONE);
		mRightFinger2.setVisibility(View.GONE);
		mRightFinger3.setVisibility(View.GONE);
		mRightFinger4.setVisibility(View.GONE);
		mRightFinger5.setVisibility(View.GONE);

		if (isRfidAvailable() && !mIsAdminRight) {
			mRfid.setImageResource(R.drawable.rfid_enabled);
		} else {
			mRfid.setVisibility(View.GONE);
		}
	}

	/**
	 * Queries the local device record on each call; an SQLException counts as no RFID.
	 */
	private boolean isRfidAvailable() {
		try {
			return DatabaseManager.getInstance().getDevice().hasRFID();
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Keeps the handler's list and removes the first relay with id 14 from it; the break is needed
	 * because continuing a for-each after remove can throw ConcurrentModificationException.
	 */
	private void updateRelayList(List<Relay> results) {
		mRelayList = results;
		// drop the admin relay (id 14)
		for (Relay relay : mRelayList) {
			if (relay.getId() == 14) {
				mRelayList.remove(relay);
				break;
			}
		}
	}

	/**
	 * Stores the reference; nothing is copied or filtered.
	 */
	private void updateUserList(List<User> results) {
		mUserList = results;
	}

	// update all menu items that depends to others
	private void updateAccessRights() {
		// Nothing happens until access rights have loaded. The order matters: images cleared,
		// finger and free lists rebuilt, owned fingers removed, used and disabled computed and
		// drawn, and only then a finger chosen and drawn as selected.
		if (mUsedAccessList != null) {
			resetAllFinger();
			resetFingerList();
			resetFreeFingerList();
			updateFreeFingerList();
			updateUsedFinger();
			selectFirstFreeFinger();

			// From here on finger spinner selections are processed.
			mIsUserSelected = true;
		}
	}

	/*
	 * selects a finger if none or a disabled one is chosen
	 */
	private void selectFirstFreeFinger() {
		// nothing chosen or chosen finger is disabled
		if (mChosenFinger == null || mDisabledFingerList.contains(mChosenFinger)) {

			// Fallback order is first free finger, then first used finger, else none, e.g. free []
			// and used [A, B] picks A.
			if (mFreeFingerList.isEmpty()) {
				// no free and no used finger
				if (mUsedFingerList.isEmpty()) {
					mChosenFinger = null;
				}
				// no free finger -> select first used
				else {
					mChosenFinger = mUsedFingerList.get(0);
				}
			} else {
				// select first free finger
				mChosenFinger = mFreeFingerList.get(0);
			}
		}

		// Draws the choice and sets the scan button; a null choice disables the button once the
		// spinner has its view.
		getActiveFingerAndHand(mChosenFinger);

		// select the chosen finger in the spinner
		if (mChosenFinger != null) {
			// The choice comes from declaration-ordered lists but the spinner follows
			// mFingerList's sort order, so the position is looked up by value.
			for (int j = 0; j < mFingerList.size(); j++) {
				if (mFingerList.get(j) == mChosenFinger) {
					mSpinnerFinger.setSelection(j);
					break;
				}
			}
		}
	}

	/*
	 * Removes the fingers of all owned access rights and the empty cells from
	 * the free finger list.
	 */
	private void updateFreeFingerList() {
		// Removes the finger of every access right of the user whatever its relay; RFID may be
		// added back in updateUsedFinger.
		if (mUsedAccessList != null) {
			for (Access a : mUsedAccessList) {
				mFreeFingerList.remove(a.getFingerId());
			}

			for (FingerEnum finger : mFingerList) {
				if (finger.toString() == null) {
					mFreeFingerList.remove(finger);
				}
			}
		}
	}

	/**
	 * Needs access rights, the free list and a chosen relay, and changes nothing until all three
	 * exist. Example with A enrolled on the chosen relay, B on another relay and C unused: A ends
	 * used, B disabled, C free.
	 */
	private void updateUsedFinger() {
		if (mUsedAccessList != null && mFreeFingerList != null
				&& mChosenRelay != null) {
			mUsedFingerList.clear();
			mDisabledFingerList.clear();

			// add all fingers
			for (int i = 0; i < FingerEnum.values().length; i++) {
				// Both lists start with every value and are narrowed by removal below.
				mUsedFingerList.add(FingerEnum.values()[i]);
				mDisabledFingerList.add(FingerEnum.values()[i]);

			}

			for (FingerEnum finger : mFingerList) {
				if (finger.toString() == null) {
					mUsedFingerList.remove(finger);
				}
			}

			// remove rfid if this is an admin right or this device does not
			// support it
			if (mIsAdminRight || !isRfidAvailable()) {
				mUsedFingerList.remove(FingerEnum.RFID);
				mDisabledFingerList.remove(FingerEnum.RFID);
			}

			// A right on another relay takes its finger out of used, RFID excepted; a right on the
			// chosen relay takes it out of disabled.
			for (Access access : mUsedAccessList) {
				if (access.getRelay().getId() != mChosenRelay.getId()) {
					if (access.getFingerId() != FingerEnum.RFID) {
						mUsedFingerList.remove(access.getFingerId());
					}
				} else {
					mDisabledFingerList.remove(access.getFingerId());
				}

			}

			// rfid is never shown as disabled, show it as free instead
			if (mDisabledFingerList.contains(FingerEnum.RFID)) {
				// RFID with no right on the chosen relay ends here and is offered as free instead.
				mDisabledFingerList.remove(FingerEnum.RFID);

				if (!mFreeFingerList.contains(FingerEnum.RFID)) {
					mFreeFingerList.add(FingerEnum.RFID);
				}
			}

			// Free fingers are removed from both lists; each value occurs once per list, so
			// removing by index skips nothing.
			for (int i = 0; i < mFreeFingerList.size(); i++) {
				for (int k = 0; k < mUsedFingerList.size(); k++) {
					if (mUsedFingerList.get(k) == mFreeFingerList.get(i)) {
						mUsedFingerList.remove(k);
					}
				}
				for (int k = 0; k < mDisabledFingerList.size(); k++) {
					if (mDisabledFingerList.get(k) == mFreeFingerList.get(i)) {
						mDisabledFingerList.remove(k);
					}
				}
			}

			// set pictures after determine which fingers are used or disabled
			for (FingerEnum finger : mUsedFingerList) {
				// Drawn once the lists are final: used fingers get the enrolled image, disabled
				// ones the greyed image.
				getFingerPic(finger, FingerState.ENROLLED);
			}
			for (FingerEnum finger : mDisabledFingerList) {
				getFingerPic(finger, FingerState.DISABLED);
			}
		}
	}

}
