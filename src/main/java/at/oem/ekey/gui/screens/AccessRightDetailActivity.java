/*
 * Lets the user pick a user, a relay and a finger or RFID transponder, then enrolls that access
 * right on the hardware through HWServiceManager. afterViews loads relays and users. Choosing a
 * user loads that user's existing rights, and updateAccessRights then rebuilds the free, used and
 * disabled finger lists, the hand overlays and the finger spinner from them. The scan button shows
 * a confirmation dialog, creates the user first when mIsNewUser is set, shows a video dialog and
 * calls createAccessRight. On success the activity returns RESULT_OK with the user attached;
 * cancelling the video asks the device to abort and finishes at once.
 */
package at.oem.ekey.gui.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import at.oem.ekey.R;
import at.oem.ekey.application.EkeyApplication;
import at.oem.ekey.data.Access;
import at.oem.ekey.data.BundleSettings;
import at.oem.ekey.data.Relay;
import at.oem.ekey.data.User;
import at.oem.ekey.data.enums.CompanyEnum;
import at.oem.ekey.data.enums.FingerEnum;
import at.oem.ekey.data.enums.HWExceptionEnum;
import at.oem.ekey.database.DatabaseManager;
import at.oem.ekey.gui.base.BaseActivity;
import at.oem.ekey.gui.common.SecurityGuard;
import at.oem.ekey.gui.widgets.Dialogs;
import at.oem.ekey.hwservice.handler.HWException;
import at.oem.ekey.hwservice.handler.ResultListAccessHandler;
import at.oem.ekey.hwservice.handler.ResultListRelayHandler;
import at.oem.ekey.hwservice.handler.ResultListUserHandler;
import at.oem.ekey.hwservice.handler.ResultUserHandler;
import at.oem.ekey.hwservice.handler.ResultVoidHandler;
import at.oem.ekey.hwservice.service.HWService;
import at.oem.ekey.hwservice.service.HWServiceManager;
import at.oem.ekey.util.ImageMap;

import com.actionbarsherlock.view.MenuItem;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@EActivity(R.layout.activity_accessright_detail)
public class AccessRightDetailActivity extends BaseActivity
{
	public final static String RETURN_ACCESS = "RETURN_ACCESS";

	/**
	 * Picks the drawable variant getFingerPic shows: SELECTED the plain image, ENROLLED the
	 * _active one, ENROLLED_AND_SELECTED the _selected one, and any other state the _disabled one.
	 */
	enum FingerState
	{
		SELECTED, ENROLLED, DISABLED, ENROLLED_AND_SELECTED
	}

	/**
	 * When this preset user is non-null, the user spinner is locked and the relay spinner is
	 * enabled instead.
	 */
	@Extra("at.bluesource.ekey.accessdetails_user")
	User mUser = null;

	/**
	 * Preset relay, matched by name, not id, against the loaded relays in updateSpinnerRelay.
	 */
	@Extra("at.bluesource.ekey.accessdetails_relay")
	Relay mRelay = null;

	/**
	 * When true, the relay choice is a single local entry with id 14 and RFID is dropped from
	 * every finger list.
	 */
	@Extra("at.bluesource.ekey.accessdetails_adminright")
	boolean mIsAdminRight = false;

	/**
	 * Existing right to edit: its user, relay and finger are preselected, and a relay id of 14
	 * switches on admin mode.
	 */
	@Extra("at.bluesource.ekey.accessdetails_access")
	Access mAccess = null;

	/**
	 * The user does not exist on the device yet. The device query for that user's rights is
	 * skipped, so mUsedAccessList stays null and no finger is disabled.
	 */
	@Extra("at.bluesource.ekey.accessdetails_isnewuser")
	boolean mIsNewUser = false;

	/**
	 * User the right is created for; replaced by every user spinner selection and by the user that
	 * createUser returns.
	 */
	@Extra("at.bluesource.ekey.accessdetails_chosenuser")
	protected User mChosenUser;

	/**
	 * Clickable hand image whose area names are numeric indexes into FingerEnum.values().
	 */
	@ViewById(R.id.activity_accessright_handmap)
	ImageMap mImageMap;

	/**
	 * Left-hand overlays by finger: 1 thumb, 2 pointer, 3 middle, 4 ring, 5 small, as mapped in
	 * getFingerPic.
	 */
	@ViewById(R.id.activity_accessright_left_finger1)
	ImageView mLeftFinger1;
	@ViewById(R.id.activity_accessright_left_finger2)
	ImageView mLeftFinger2;
	@ViewById(R.id.activity_accessright_left_finger3)
	ImageView mLeftFinger3;
	@ViewById(R.id.activity_accessright_left_finger4)
	ImageView mLeftFinger4;
	@ViewById(R.id.activity_accessright_left_finger5)
	ImageView mLeftFinger5;

	/**
	 * Right-hand overlays, numbered like the left-hand ones.
	 */
	@ViewById(R.id.activity_accessright_right_finger1)
	ImageView mRightFinger1;
	@ViewById(R.id.activity_accessright_right_finger2)
	ImageView mRightFinger2;
	@ViewById(R.id.activity_accessright_right_finger3)
	ImageView mRightFinger3;
	@ViewById(R.id.activity_accessright_right_finger4)
	ImageView mRightFinger4;
	@ViewById(R.id.activity_accessright_right_finger5)
	ImageView mRightFinger5;

	/**
	 * getFingerPic only changes the image of this icon, never its visibility; resetAllFinger hides
	 * it when RFID is not offered.
	 */
	@ViewById(R.id.activity_accessright_rfid)
	ImageView mRfid;

	@ViewById(R.id.activity_accessright_spinner_user)
	Spinner mSpinnerUser;
	@ViewById(R.id.activity_accessright_spinner_relay)
	Spinner mSpinnerRelay;
	/**
	 * Backed by mFingerList, so a spinner position is an index into that list.
	 */
	@ViewById(R.id.activity_accessright_spinner_finger)
	Spinner mSpinnerFinger;

	/**
	 * Enabled only while a user is set and, once the spinner view exists, the chosen finger is
	 * free or already used on the chosen relay.
	 */
	@ViewById(R.id.activity_accessright_btn_scanfinger)
	Button mBtnScanfinger;

	private ArrayList<String> mRelayStrings;
	private ArrayList<String> mUserStrings;
	/**
	 * Fingers shown grey and ignored by the image map; the finger adapter reports them as not
	 * enabled.
	 */
	private List<FingerEnum> mDisabledFingerList;

	/**
	 * Finger or RFID to enroll; null when neither the free list nor the used list has an entry.
	 */
	private FingerEnum mChosenFinger;
	private Relay mChosenRelay;

	// User is already selected
	private boolean mIsUserSelected;
	// Finger is overwritten
	// (+used when creating finger dialog text)
	private boolean mIsFingerOverwritten;
	/**
	 * Set when the video dialog is cancelled. While it is set, menu items are ignored and errors
	 * from createAccessRight are dropped.
	 */
	private boolean mIsVideoCanceled;

	/**
	 * The selected user's rights across all relays. It stays null until the first load, and while
	 * it is null the finger lists are not recomputed.
	 */
	private ArrayList<Access> mUsedAccessList;
	/**
	 * Fingers for which the user has no right on any relay, in FingerEnum declaration order.
	 */
	private List<FingerEnum> mFreeFingerList;
	/**
	 * Fingers already enrolled for the chosen relay, drawn as ENROLLED and chosen by the scan as
	 * an overwrite.
	 */
	private List<FingerEnum> mUsedFingerList;
	/**
	 * All fingers ordered by sort order, without RFID in admin mode or when the device has none.
	 */
	private List<FingerEnum> mFingerList;
	private List<Relay> mRelayList;
	private List<User> mUserList;

	/**
	 * Applies the company theme and the action bar title before AndroidAnnotations builds the
	 * views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setWithoutDividerTheme(BundleSettings.getCompany());
		useActionBarLogoAndString(this.getString(R.string.title_accesrightdetail), true);
	}

	/**
	 * After a cancel the activity is already finishing, so menu and home actions are swallowed by
	 * returning false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(!mIsVideoCanceled)
			return super.onOptionsItemSelected(item);
		else
			return false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Runs once the extras are injected and before afterViews, so both flags start cleared.
	 */
	@AfterInject
	protected void afterInject()
	{
		mIsUserSelected = false;
		mIsVideoCanceled = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		SecurityGuard.onResume(getBaseContext());
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		SecurityGuard.onStop(getBaseContext());

	}

	@AfterViews
	protected void afterViews()
	{
		// A preset user locks the user spinner and unlocks the relay spinner; without one it is
		// the other way round.
		boolean isUserAlreadySet = mUser != null;
		mSpinnerUser.setEnabled(!isUserAlreadySet);
		mSpinnerRelay.setEnabled(isUserAlreadySet);

		mRelayStrings = new ArrayList<String>();
		mUserStrings = new ArrayList<String>();
		mUsedFingerList = new ArrayList<FingerEnum>();
		mDisabledFingerList = new ArrayList<FingerEnum>();

		// Set relay title according to setup/company
		String relayTitle = "";
		// Uses the msl_relay_capital label when either the running app or BundleSettings reports
		// CompanyEnum.MSL.
		if(!EkeyApplication.getApp().isCompany(CompanyEnum.MSL)
				&& BundleSettings.getCompany() != CompanyEnum.MSL)
			relayTitle = getString(R.string.relay_capital);
		else
			relayTitle = getString(R.string.msl_relay_capital);

		((TextView) findViewById(R.id.activity_accessright_title_relay))
				.setText(relayTitle);
		((TextView) findViewById(R.id.layout_header_txt))
				.setText(getString(R.string.activity_accessright_layoutheader));

		// The lists are built only when missing, so earlier contents survive a repeated afterViews
		// call.
		if(mFreeFingerList == null)
			resetFreeFingerList();

		if(mFingerList == null)
			resetFingerList();

		// OnImageMapClickedHandler interface
		mImageMap
				.addOnImageMapClickedHandler(new ImageMap.OnImageMapClickedHandler()
				{
					@Override
					public void onImageMapClicked(int id)
					{
						// The sort order doubles as the finger spinner position, so clicking an
						// area selects that row, which in turn fires the finger spinner listener.
						int sortOrderId = FingerEnum
								.values()[Integer.valueOf(mImageMap.getAreaName(id))]
								.getSortOrder();

						// Clicks on disabled fingers do nothing.
						if(!mDisabledFingerList
								.contains(FingerEnum.values()[Integer
										.valueOf(mImageMap.getAreaName(id))]))
						{
							// The RFID area is honoured only outside admin mode and when the
							// device has RFID, matching when RFID is in mFingerList.
							if(sortOrderId == FingerEnum.RFID.getSortOrder())
							{
								if(!mIsAdminRight && isRfidAvailable())
									mSpinnerFinger.setSelection(sortOrderId);
							}
							else
								mSpinnerFinger.setSelection(sortOrderId);
						}
					}

					@Override
					public void onBubbleClicked(int id)
					{
					}
				});

		// An existing right fixes the relay, and its relay id of 14 forces admin mode even when
		// the extra was false.
		if(mAccess != null)
		{
			mRelay = (mAccess.getRelay());
			mIsAdminRight |= (mRelay.getId() == 14);
		}

		if(!mIsAdminRight)
		{
			// Relays come from both the database and the device (ServiceRqMode.Both). Either
			// result replaces the list and rebuilds the spinner in the same way.
			HWServiceManager.getInstance().getRelays(
					new ResultListRelayHandler()
					{

						@Override
						protected void onError(Exception e)
						{
							super.onError(e);

							// handleBtError returns false when it did not deal with the error, and
							// handleUnknownError is then used.
							if(!handleBtError(e))
								handleUnknownError(e);
						}

						@Override
						protected void onDbResult(List<Relay> items)
						{
							AccessRightDetailActivity.this.updateRelayList(items);
							AccessRightDetailActivity.this.updateSpinnerRelay();
						}

						@Override
						protected void onResult(List<Relay> items)
						{
							AccessRightDetailActivity.this.updateRelayList(items);
							AccessRightDetailActivity.this.updateSpinnerRelay();
						}

					}, HWService.ServiceRqMode.Both);
		}
		else
		{
			// Admin mode skips the device query and offers one local relay with id 14, locked so
			// it cannot change.
			mRelayList = new ArrayList<Relay>();
			Relay rel = new Relay();
			rel.setId(14);
			rel.setName(getString(R.string.dialog_textonly_title_admin));
			mRelayList.add(rel);

			this.updateSpinnerRelay();
			mSpinnerRelay.setEnabled(false);
		}

		// A new user is not on the device, so the list holds just that user. Because
		// mUsedAccessList is null, updateUsedFinger does nothing and the first free finger is
		// picked.
		if(mIsNewUser)
		{
			List<User> user = new ArrayList<User>();
			user.add(mUser);

			updateUserList(user);
			updateSpinnerUser();
			updateUsedFinger();
			selectFirstFreeFinger();
		}
		else
		{
			HWServiceManager.getInstance().getUser(
					new ResultListUserHandler()
					{

						@Override
						protected void onError(Exception e)
						{
							super.onError(e);

							if(!handleBtError(e))
								handleUnknownError(e);
						}

						@Override
						protected void onResult(List<User> items)
						{
							AccessRightDetailActivity.this.updateUserList(items);
							AccessRightDetailActivity.this.updateSpinnerUser();
						}

						@Override
						protected void onDbResult(List<User> items)
						{
							AccessRightDetailActivity.this.updateUserList(items);
							AccessRightDetailActivity.this.updateSpinnerUser();
						}

					}, HWService.ServiceRqMode.Both);
		}
	}

	/**
	 * Rebuilds the list from all FingerEnum values sorted by getSortOrder ascending, so position i
	 * holds the finger with the i-th smallest sort order.
	 */
	private void resetFingerList()
	{
		if(mFingerList == null)
			mFingerList = new ArrayList<FingerEnum>();
		else
			mFingerList.clear();

		for(int i = 0; i < FingerEnum.values().length; i++)
		{
			mFingerList.add(FingerEnum.values()[i]);
			Collections.sort(mFingerList, new Comparator<FingerEnum>()
			{
				public int compare(FingerEnum fe1, FingerEnum fe2)
				{
					return fe1.getSortOrder() - fe2.getSortOrder();
				}
			});
		}

		if(mIsAdminRight || !isRfidAvailable())
			mFingerList.remove(FingerEnum.RFID);
	}

	/**
	 * Starts from every finger in declaration order; updateFreeFingerList then strips the ones
	 * already taken.
	 */
	private void resetFreeFingerList()
	{
		if(mFreeFingerList == null)
			mFreeFingerList = new ArrayList<FingerEnum>();
		else
			mFreeFingerList.clear();

		for(int i = 0; i < FingerEnum.values().length; i++)
			mFreeFingerList.add(FingerEnum.values()[i]);

		if(mIsAdminRight || !isRfidAvailable())
			mFreeFingerList.remove(FingerEnum.RFID);
	}

	private void showFingerVideoDialog()
	{
		// The second argument is false for the finger video, where showRfidVideoDialog passes
		// true.
		Dialogs.showVideoDialog(this, false, new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Cancelling marks the flag first so any late createAccessRight error is ignored.
				// It then asks the device to abort and finishes without waiting for the reply;
				// both callbacks stop the progress indicator.
				mIsVideoCanceled = true;
				HWServiceManager.getInstance().cancelAccessRightCreation(
						new ResultVoidHandler()
						{
							@Override
							protected void onError(Exception e)
							{
								super.onError(e);
								if(!handleBtError(e))
									handleUnknownError(e);
								mProgressHelper.stopInProgress();
							}

							@Override
							protected void onResult(Void result)
							{
								mProgressHelper.stopInProgress();
							}
						});
				finish();
			}

		});

		// Cleared right after showing the dialog, so a new attempt reports its errors again.
		mIsVideoCanceled = false;
	}

	private void showRfidVideoDialog()
	{
		// Same cancel handling as showFingerVideoDialog, with the RFID variant of the video
		// dialog.
		Dialogs.showVideoDialog(this, true, new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mIsVideoCanceled = true;
				HWServiceManager.getInstance().cancelAccessRightCreation(
						new ResultVoidHandler()
						{
							@Override
							protected void onError(Exception e)
							{
								super.onError(e);
								if(!handleBtError(e))
									handleUnknownError(e);
								mProgressHelper.stopInProgress();
							}

							@Override
							protected void onResult(Void result)
							{
								mProgressHelper.stopInProgress();
							}
						});
				finish();
			}
		});

		mIsVideoCanceled = false;
	}

	@Click(R.id.activity_accessright_btn_scanfinger)
	void onButtonClick()
	{
		// Title and message are built at click time from mChosenFinger and mIsFingerOverwritten.
		// Only the Start button has a handler.
		Dialogs.showTextOnlyDialog(this, getDialogTitle(), getDialogMessage(),
				getString(R.string.cancel), null, getString(R.string.start),
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{

						// A new user must first be created on the device; MaxReached there means
						// no more users fit and gets its own dialog.
						if(mIsNewUser)
						{
							HWServiceManager.getInstance().createUser(mChosenUser, new ResultUserHandler()
							{
								@Override
								protected void onError(Exception e)
								{
									super.onError(e);
									if(!handleBtError(e))
									{
										if(e instanceof HWException
												&& ((HWException) e)
														.getErrorType() == HWExceptionEnum.MaxReached)
										{
											Dialogs.showTextOnlyDialog(
													AccessRightDetailActivity.this,
													AccessRightDetailActivity.this
															.getString(R.string.error),
													AccessRightDetailActivity.this
															.getString(R.string.dialog_textonly_message_maxuserreached),
													null, null,
													AccessRightDetailActivity.this
															.getString(R.string.ok),
													null);
										}
										else
										{
											handleUnknownError(e);
										}
									}
								}

								@Override
								protected void onResult(User result)
								{
									super.onResult(result);
									// The returned user replaces the local one, so the access
									// right refers to the user as the device created it.
									mChosenUser = result;
									if(mChosenFinger == FingerEnum.RFID)
										showRfidVideoDialog();
									else
										showFingerVideoDialog();

									checkCreateFingerAccessNull();
								}
							});
						}
						else
						{
							// An existing user goes straight to the video dialog and the access
							// creation.
							if(mChosenFinger == FingerEnum.RFID)
								showRfidVideoDialog();
							else
								showFingerVideoDialog();

							checkCreateFingerAccessNull();
						}
					}
				});
	}

	/**
	 * Picks the RFID title when RFID is chosen and the finger title for any other choice.
	 */
	private String getDialogTitle()
	{
		if(mChosenFinger == FingerEnum.RFID)
			return getString(R.string.dialog_textonly_title_scanrfid);
		else
			return getString(R.string.dialog_textonly_title_scanfinger);

	}

	private void checkCreateFingerAccessNull()
	{
		createAccessRight();
	}

	/**
	 * Errors that come after the video dialog was cancelled are ignored, because the activity is
	 * already finishing. Every other error closes the video dialog and is shown, Bluetooth errors
	 * by the toast of handleBtError.
	 */
	private void createAccessRight()
	{

		// The Access is built from the user, finger and relay chosen at call time.
		HWServiceManager.getInstance().createAccessRight(
				new Access(mChosenUser, mChosenFinger, mChosenRelay),
				new ResultVoidHandler(0L)
				{
					@Override
					protected void onError(Exception e)
					{
						if(!mIsVideoCanceled)
						{
							super.onError(e);
							Dialogs.closeVideoDialog();
							if(e instanceof HWException
									&& ((HWException) e).getErrorType() == HWExceptionEnum.ScanTimeout)
								showTimeoutError();
							else if(e instanceof HWException
									&& ((HWException) e).getErrorType() == HWExceptionEnum.MaxReached)
								showMaxReachedError();
							else if(!handleBtError(e))
								showScanFailureError();
						}
					}

					@Override
					protected void onResult(Void result)
					{
						Dialogs.closeVideoDialog();
						super.onResult(result);
						// Reuses the launching intent as the result, so its extras go back to the
						// caller together with the user under "user".
						Intent intent = getIntent();
						intent.putExtra("user", mChosenUser);
						setResult(RESULT_OK, intent);
						returnWithFingerScanSuccess();
					}

				});
	}

	private void showScanFailureError()
	{
		Dialogs.showTextOnlyDialog(AccessRightDetailActivity.this,
				getString(R.string.dialog_textonly_title_scanfinger),
				getString(R.string.dialog_textonly_message_scanfingerfailure),
				null, null, getString(R.string.ok), null);
	}

	private void showTimeoutError()
	{
		Dialogs.showTextOnlyDialog(AccessRightDetailActivity.this,
				getString(R.string.dialog_textonly_title_scanfinger),
				getString(R.string.dialog_textonly_message_scanfingertimeout),
				null, null, getString(R.string.ok), null);
	}

	private void showMaxReachedError()
	{
		Dialogs.showTextOnlyDialog(AccessRightDetailActivity.this,
				getString(R.string.dialog_textonly_title_scanfinger),
				getString(R.string.dialog_textonly_message_maxrightsreached),
				null, null, getString(R.string.ok), null);
	}

	/*
	 * Shows the success dialog; the activity is finished when it is confirmed.
	 */
	private void returnWithFingerScanSuccess()
	{

		// Picks the RFID texts when RFID was enrolled and the finger texts otherwise.
		String title;
		String message;
		if(mChosenFinger != FingerEnum.RFID)
		{
			title = getString(R.string.dialog_textonly_title_scanfinger);
			message = getString(R.string.dialog_textonly_message_scanfingersuccess);
		}
		else
		{
			title = getString(R.string.dialog_textonly_title_scanrfid);
			message = getString(R.string.dialog_textonly_message_scanrfidsuccess);
		}

		Dialogs.showTextOnlyDialog(AccessRightDetailActivity.this, title,
				message, null, null, getString(R.string.ok),
				new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						AccessRightDetailActivity.this.finish();
					}

				});
	}

	/**
	 * Returns the count of the empty cells
	 */

	private int getCountEmptyCell()
	{
		// Counts fingers whose toString returns null. The finger adapter shortens its row count by
		// this number, and updateFreeFingerList drops these fingers from the free list.
		int countEmptyCell = 0;
		for(FingerEnum fe : mFingerList)
		{
			if(fe.toString() == null)
				countEmptyCell++;
		}
		return countEmptyCell;
	}

	/**
	 * Rebuilds the user adapter and also the finger adapter and both spinner listeners, then
	 * preselects a user and sets mChosenUser and the scan button.
	 */
	private void updateSpinnerUser()
	{

		mUserStrings.clear();
		for(User user : mUserList)
			mUserStrings.add(user.getName());

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mUserStrings);

		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerUser.setAdapter(dataAdapter);

		ArrayAdapter<FingerEnum> fingerAdapter = new ArrayAdapter<FingerEnum>(
				this, android.R.layout.simple_spinner_item, mFingerList)
		{

			@Override
			public boolean isEnabled(int position)
			{
				// Disabled fingers stay in the list but cannot be picked.
				return !mDisabledFingerList.contains(mFingerList
						.get(position));
			}

			@Override
			public int getCount()
			{
				// Shows size minus the null-labelled count, so only the leading rows appear. For
				// example, 11 entries with 1 null label show 10 rows.
				return !(mFingerList.size() - getCountEmptyCell() < 0) ? mFingerList
						.size() - getCountEmptyCell()
						: mFingerList.size();
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent)
			{
				View mView = super.getDropDownView(position, convertView, parent);
				TextView tv = (TextView) mView;
				if(mDisabledFingerList.contains(mFingerList.get(position)))
				{
					tv.setTextColor(getResources()
							.getColor(R.color.picker_grey));
				}
				else
				{
					tv.setTextColor(getResources().getColor(R.color.font_main));
				}
				return mView;
			}
		};

		fingerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerFinger.setAdapter(fingerAdapter);

		mSpinnerUser
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{

					@Override
					public void onItemSelected(AdapterView<?> arg0, View view, int position, long id)
					{
						// mIsUserSelected stays false until this user's rights arrive, which makes
						// the finger listener ignore selections until then.
						mUser = mChosenUser = mUserList.get(position);
						mIsUserSelected = false;
						// With the finger cleared, scanning waits until the loaded rights choose one.
						if(mAccess == null && !mIsNewUser)
						{
							mChosenFinger = null;
							mBtnScanfinger.setEnabled(false);
						}

						getAccessRightsByUser();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0)
					{
					}
				});

		mSpinnerFinger
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
					{
						// Finger selections before the rights are loaded are ignored, except for
						// new users, who have no rights to wait for.
						if((!mIsUserSelected && !mIsNewUser))
							return;

						// The overlays are hidden and the free, used and disabled lists recomputed
						// before the new choice is drawn on top of them.
						resetAllFinger();

						if(!mIsNewUser)
						{
							resetFreeFingerList();
							updateFreeFingerList();
						}

						updateUsedFinger();

						for(FingerEnum fe : mFingerList)
						{
							// Maps the selected row back to its FingerEnum; if no entry matches,
							// mChosenFinger keeps its old value.
							if(mSpinnerFinger.getSelectedItem().equals(fe))
							{
								mChosenFinger = fe;
								break;
							}
						}

						getActiveFingerAndHand(mChosenFinger);

						// A chosen finger already used on this relay makes the dialog show the
						// overwrite text.
						for(FingerEnum fe : mUsedFingerList)
						{
							if(mChosenFinger == fe)
							{
								mIsFingerOverwritten = true;
								break;
							}
							else
								mIsFingerOverwritten = false;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0)
					{
					}
				});

		// Preselects the user of the edited right, else the preset user by id; otherwise the first
		// user becomes mUser while the spinner keeps position 0.
		if(mAccess != null)
		{
			mUser = mAccess.getUser();
			mChosenFinger = mAccess.getFingerId();

			for(int i = 0; i < mUserList.size(); i++)
			{
				if(mUserList.get(i).getId() == mAccess.getUser().getId())
				{
					mSpinnerUser.setSelection(i, true);
					break;
				}
			}
		}
		else if(mUser != null)
		{
			for(int i = 0; i < mUserList.size(); i++)
			{
				if(mUserList.get(i).getId() == mUser.getId())
				{
					mSpinnerUser.setSelection(i, true);
					break;
				}
			}
		}
		else if(mUserList.size() > 0)
			mUser = mUserList.get(0);

		// The overwrite flag starts false after a rebuild and is set again by the finger listener.
		mIsFingerOverwritten = false;
		mChosenUser = mUser;

		if(mChosenUser == null)
			mBtnScanfinger.setEnabled(false);
		else
			mBtnScanfinger.setEnabled(true);
	}

	/**
	 * Rebuilds the relay adapter and preselects by relay name; every relay selection stores the
	 * relay and recomputes the fingers.
	 */
	private void updateSpinnerRelay()
	{
		mRelayStrings.clear();
		for(Relay relay : mRelayList)
			mRelayStrings.add(relay.getName());

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mRelayStrings);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerRelay.setAdapter(dataAdapter);

		mSpinnerRelay
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{

					@Override
					public void onItemSelected(AdapterView<?> arg0, View v, int position, long id)
					{
						// updateAccessRights does nothing until the rights are loaded, so an early
						// selection only stores the relay.
						mChosenRelay = mRelayList.get(position);
						updateAccessRights();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0)
					{
					}
				});

		// An existing right preselects its relay and finger; selecting the relay then recomputes
		// the fingers.
		if(mAccess != null)
		{
			mRelay = mAccess.getRelay();
			mChosenFinger = mAccess.getFingerId();

			for(int i = 0; i < mRelayStrings.size(); i++)
			{
				if(mRelayStrings.get(i).equals(mAccess.getRelay().getName()))
				{
					mSpinnerRelay.setSelection(i, true);
					break;
				}
			}
		}
		else if(mRelay != null)
		{
			for(int i = 0; i < mRelayStrings.size(); i++)
			{
				if(mRelayStrings.get(i).equals(mRelay.getName()))
				{
					mSpinnerRelay.setSelection(i, true);
					break;
				}
			}

			// With a preset relay the current user's rights are loaded here as well, since the
			// relay spinner is the one the user can change.
			getAccessRightsByUser();
		}
		else if(mRelayList.size() > 0)
			mRelay = mRelayList.get(0);

		// The relay listener may still overwrite this with the spinner's selection later.
		mChosenRelay = mRelay;
	}

	private void getAccessRightsByUser()
	{
		// New users have no rights on the device, so they are never queried and mUsedAccessList
		// stays null.
		if(mUser != null && !mIsNewUser)
		{
			HWServiceManager.getInstance().getAccessRightsByUser(
					mUser.getId(), new ResultListAccessHandler()
					{

						@Override
						protected void onError(Exception e)
						{
							super.onError(e);

							if(!handleBtError(e))
								handleUnknownError(e);
						}

						@Override
						protected void onDbResult(List<Access> items)
						{
							// The cast expects the handler to deliver an ArrayList; any other List
							// type would throw ClassCastException.
							mUsedAccessList = (ArrayList<Access>) items;
							updateAccessRights();
						}

						@Override
						protected void onResult(List<Access> items)
						{
							mUsedAccessList = (ArrayList<Access>) items;
							updateAccessRights();
						}
					}, HWService.ServiceRqMode.Both);
		}
	}

	/**
	 * Generate the dialog message based on the chosen finger and hand
	 */
	private String getDialogMessage()
	{
		String msg = "";
		String chosenFinger = "";
		String chosenHand = "";

		// The finger message takes user name, finger name and hand; the RFID message takes user
		// name and the transponder label.
		if(mChosenFinger != FingerEnum.RFID)
		{
			switch(mChosenFinger)
			{
				case FingerLeftMiddle:
					chosenFinger = getString(R.string.finger_middle);
					chosenHand = getString(R.string.hand_left);
					break;
				case FingerLeftPointer:
					chosenFinger = getString(R.string.finger_pointer);
					chosenHand = getString(R.string.hand_left);
					break;
				case FingerLeftRing:
					chosenFinger = getString(R.string.finger_ring);
					chosenHand = getString(R.string.hand_left);
					break;
				case FingerLeftSmall:
					chosenFinger = getString(R.string.finger_small);
					chosenHand = getString(R.string.hand_left);
					break;
				case FingerLeftThumb:
					chosenFinger = getString(R.string.finger_thumb);
					chosenHand = getString(R.string.hand_left);
					break;

				case FingerRightMiddle:
					chosenFinger = getString(R.string.finger_middle);
					chosenHand = getString(R.string.hand_right);
					break;
				case FingerRightPointer:
					chosenFinger = getString(R.string.finger_pointer);
					chosenHand = getString(R.string.hand_right);
					break;
				case FingerRightRing:
					chosenFinger = getString(R.string.finger_ring);
					chosenHand = getString(R.string.hand_right);
					break;
				case FingerRightSmall:
					chosenFinger = getString(R.string.finger_small);
					chosenHand = getString(R.string.hand_right);
					break;
				case FingerRightThumb:
					chosenFinger = getString(R.string.finger_thumb);
					chosenHand = getString(R.string.hand_right);
					break;
			}

			if(mIsFingerOverwritten)
			{
				msg = String.format(
						getString(R.string.dialog_textonly_message_scanfinger_overwrite),
						mChosenUser.getName(), chosenFinger, chosenHand);
			}
			else
			{
				msg = String.format(
						getString(R.string.dialog_textonly_message_scanfinger),
						mChosenUser.getName(), chosenFinger, chosenHand);
			}
		}
		else
		{
			if(mIsFingerOverwritten)
			{
				msg = String.format(
						getString(R.string.dialog_textonly_message_scanrfid_overwrite),
						mChosenUser.getName(),
						getString(R.string.rfid_transponder));
			}
			else
			{
				msg = String.format(
						getString(R.string.dialog_textonly_message_scanrfid),
						mChosenUser.getName(),
						getString(R.string.rfid_transponder));

			}
		}

		return msg;
	}

	/**
	 * Uses the spinner's first child, its selected-item TextView, which is null before layout; in
	 * that case nothing changes. A finger that is neither free nor used, such as one enrolled only
	 * on another relay, greys the text and disables the scan.
	 */
	private void getActiveFingerAndHand(FingerEnum chosenFinger)
	{
		TextView text = (TextView) mSpinnerFinger.getChildAt(0);
		if(text != null)
		{
			text.setTextColor(getResources().getColor(R.color.font_main));
			mBtnScanfinger.setEnabled(true);

			if(mFreeFingerList.contains(chosenFinger))
				getFingerPic(chosenFinger, FingerState.SELECTED);
			else if(mUsedFingerList.contains(chosenFinger))
				getFingerPic(chosenFinger, FingerState.ENROLLED_AND_SELECTED);
			else
			{
				mBtnScanfinger.setEnabled(false);
				text.setTextColor(getResources().getColor(R.color.picker_grey));
			}
		}
	}

	/**
	 * Each finger maps to one overlay view, which is made visible with the image for the state;
	 * RFID only swaps its icon.
	 */
	private void getFingerPic(FingerEnum finger, FingerState state)
	{
		switch(finger)
		{
			case FingerLeftMiddle:
				if(state == FingerState.SELECTED)
					mLeftFinger3.setImageResource(R.drawable.finger_l3);
				else if(state == FingerState.ENROLLED)
					mLeftFinger3.setImageResource(R.drawable.finger_l3_active);
				else if(state == FingerState.ENROLLED_AND_SELECTED)
					mLeftFinger3.setImageResource(R.drawable.finger_l3_selected);
				else
					mLeftFinger3.setImageResource(R.drawable.finger_l3_disabled);
				mLeftFinger3.setVisibility(View.VISIBLE);
				break;
			case FingerLeftPointer:
				if(state == FingerState.SELECTED)
					mLeftFinger2.setImageResource(R.drawable.finger_l2);
				else if(state == FingerState.ENROLLED)
					mLeftFinger2.setImageResource(R.drawable.finger_l2_active);
				else if(state == FingerState.ENROLLED_AND_SELECTED)
					mLeftFinger2.setImageResource(R.drawable.finger_l2_selected);
				else
					mLeftFinger2.setImageResource(R.drawable.finger_l2_disabled);
				mLeftFinger2.setVisibility(View.VISIBLE);
				break;
			case FingerLeftRing:
				if(state == FingerState.SELECTED)
					mLeftFinger4.setImageResource(R.drawable.finger_l4);
				else if(state == FingerState.ENROLLED)
					mLeftFinger4.setImageResource(R.drawable.finger_l4_active);
				else if(state == FingerState.ENROLLED_AND_SELECTED)
					mLeftFinger4.setImageResource(R.drawable.finger_l4_selected);
				else
					mLeftFinger4.setImageResource(R.drawable.finger_l4_disabled);
				mLeftFinger4.setVisibility(View.VISIBLE);
				break;
			case FingerLeftSmall:
				if(state == FingerState.SELECTED)
					mLeftFinger5.setImageResource(R.drawable.finger_l5);
				else if(state == FingerState.ENROLLED)
					mLeftFinger5.setImageResource(R.drawable.finger_l5_active);
				else if(state == FingerState.ENROLLED_AND_SELECTED)
					mLeftFinger5.setImageResource(R.drawable.finger_l5_selected);
				else
					mLeftFinger5.setImageResource(R.drawable.finger_l5_disabled);
				mLeftFinger5.setVisibility(View.VISIBLE);
				break;
			case FingerLeftThumb:
				if(state == FingerState.SELECTED)
					mLeftFinger1.setImageResource(R.drawable.finger_l1);
				else if(state == FingerState.ENROLLED)
					mLeftFinger1.setImageResource(R.drawable.finger_l1_active);
				else if(state == FingerState.ENROLLED_AND_SELECTED)
					mLeftFinger1.setImageResource(R.drawable.finger_l1_selected);
				else
					mLeftFinger1.setImageResource(R.drawable.finger_l1_disabled);
				mLeftFinger1.setVisibility(View.VISIBLE);
				break;
			case FingerRightMiddle:
				if(state == FingerState.SELECTED)
					mRightFinger3.setImageResource(R.drawable.finger_r3);
				else if(state == FingerState.ENROLLED)
					mRightFinger3.setImageResource(R.drawable.finger_r3_active);
				else if(state == FingerState.ENROLLED_AND_SELECTED)
					mRightFinger3.setImageResource(R.drawable.finger_r3_selected);
				else
					mRightFinger3.setImageResource(R.drawable.finger_r3_disabled);
				mRightFinger3.setVisibility(View.VISIBLE);
				break;
			case FingerRightPointer:
				if(state == FingerState.SELECTED)
					mRightFinger2.setImageResource(R.drawable.finger_r2);
				else if(state == FingerState.ENROLLED)
					mRightFinger2.setImageResource(R.drawable.finger_r2_active);
				else if(state == FingerState.ENROLLED_AND_SELECTED)
					mRightFinger2.setImageResource(R.drawable.finger_r2_selected);
				else
					mRightFinger2.setImageResource(R.drawable.finger_r2_disabled);
				mRightFinger2.setVisibility(View.VISIBLE);
				break;
			case FingerRightRing:
				if(state == FingerState.SELECTED)
					mRightFinger4.setImageResource(R.drawable.finger_r4);
				else if(state == FingerState.ENROLLED)
					mRightFinger4.setImageResource(R.drawable.finger_r4_active);
				else if(state == FingerState.ENROLLED_AND_SELECTED)
					mRightFinger4.setImageResource(R.drawable.finger_r4_selected);
				else
					mRightFinger4.setImageResource(R.drawable.finger_r4_disabled);
				mRightFinger4.setVisibility(View.VISIBLE);
				break;
			case FingerRightSmall:
				if(state == FingerState.SELECTED)
					mRightFinger5.setImageResource(R.drawable.finger_r5);
				else if(state == FingerState.ENROLLED)
					mRightFinger5.setImageResource(R.drawable.finger_r5_active);
				else if(state == FingerState.ENROLLED_AND_SELECTED)
					mRightFinger5.setImageResource(R.drawable.finger_r5_selected);
				else
					mRightFinger5.setImageResource(R.drawable.finger_r5_disabled);
				mRightFinger5.setVisibility(View.VISIBLE);
				break;
			case FingerRightThumb:
				if(state == FingerState.SELECTED)
					mRightFinger1.setImageResource(R.drawable.finger_r1);
				else if(state == FingerState.ENROLLED)
					mRightFinger1.setImageResource(R.drawable.finger_r1_active);
				else if(state == FingerState.ENROLLED_AND_SELECTED)
					mRightFinger1.setImageResource(R.drawable.finger_r1_selected);
				else
					mRightFinger1.setImageResource(R.drawable.finger_r1_disabled);
				mRightFinger1.setVisibility(View.VISIBLE);
				break;
			case RFID:
				if(state == FingerState.SELECTED)
					mRfid.setImageResource(R.drawable.rfid);
				else if(state == FingerState.ENROLLED)
					mRfid.setImageResource(R.drawable.rfid_active);
				else if(state == FingerState.ENROLLED_AND_SELECTED)
					mRfid.setImageResource(R.drawable.rfid_selected);
				else
					mRfid.setImageResource(R.drawable.rfid_disabled);
				break;
		}
	}

	/**
	 * Hides every finger overlay. The RFID icon is reset to its enabled image only when RFID is
	 * offered, and is hidden otherwise.
	 */
	private void resetAllFinger()
	{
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

		if(isRfidAvailable() && !mIsAdminRight)
			mRfid.setImageResource(R.drawable.rfid_enabled);
		else
			mRfid.setVisibility(View.GONE);
	}

	/**
	 * Reads the device record from the local database on each call; a SQLException counts as no
	 * RFID.
	 */
	private boolean isRfidAvailable()
	{
		try
		{
			return DatabaseManager.getInstance().getDevice().hasRFID();
		}
		catch(SQLException e)
		{
			return false;
		}
	}

	private void updateRelayList(List<Relay> relayList)
	{
		mRelayList = relayList;
		// Removes only the first relay with id 14. The break is required because removing inside a
		// for-each and then continuing would throw ConcurrentModificationException; the caller's
		// list is changed in place.
		for(Relay rel : mRelayList)
		{
			// the admin permission relay is not offered for selection
			if(rel.getId() == 14)
			{
				mRelayList.remove(rel);
				break;
			}
		}
	}

	private void updateUserList(List<User> users)
	{
		mUserList = users;
	}

	/**
	 * The order matters: updateUsedFinger needs the finished free list because it strips free
	 * fingers from the used and disabled lists. Only after this does the finger listener react,
	 * via mIsUserSelected.
	 */
	private void updateAccessRights()
	{
		if(mUsedAccessList != null)
		{
			resetAllFinger();
			resetFingerList();
			resetFreeFingerList();
			updateFreeFingerList();
			updateUsedFinger();
			selectFirstFreeFinger();
			mIsUserSelected = true;
		}
	}

	/**
	 * Keeps a valid current choice. Otherwise it takes the first free finger, then the first used
	 * one, else null; for example a disabled choice with free list [A, B] becomes A. The spinner
	 * is then moved to that finger's index in mFingerList.
	 */
	private void selectFirstFreeFinger()
	{
		if(mChosenFinger == null
				|| mDisabledFingerList.contains(mChosenFinger))
		{
			if(mFreeFingerList.isEmpty())
			{
				if(mUsedFingerList.isEmpty())
					mChosenFinger = null;
				else
					mChosenFinger = mUsedFingerList.get(0);
			}
			else
				mChosenFinger = mFreeFingerList.get(0);
		}

		getActiveFingerAndHand(mChosenFinger);
		if(mChosenFinger != null)
		{
			for(int i = 0; i < mFingerList.size(); i++)
			{
				if(mFingerList.get(i) == mChosenFinger)
				{
					mSpinnerFinger.setSelection(i);
					break;
				}
			}
		}
	}

	private void updateFreeFingerList()
	{
		// Strips every finger that has a right on any relay, plus the null-labelled fingers,
		// leaving the ones never enrolled.
		if(mUsedAccessList != null)
		{
			for(Access access : mUsedAccessList)
				mFreeFingerList.remove(access.getFingerId());

			for(FingerEnum fe : mFingerList)
			{
				if(fe.toString() == null)
					mFreeFingerList.remove(fe);
			}
		}
	}

	/**
	 * Classifies each finger against the chosen relay. A finger with no right ends in neither
	 * list. A right only on this relay makes it used, and a right only on another relay makes it
	 * disabled. With rights on both relays it ends in neither. RFID, when offered, always ends up
	 * free.
	 */
	private void updateUsedFinger()
	{
		if(mUsedAccessList != null && mFreeFingerList != null && mChosenRelay != null)
		{
			mUsedFingerList.clear();
			mDisabledFingerList.clear();

			// Both lists start with every finger and are narrowed down below.
			for(int i = 0; i < FingerEnum.values().length; i++)
			{
				mUsedFingerList.add(FingerEnum.values()[i]);
				mDisabledFingerList.add(FingerEnum.values()[i]);
			}

			for(FingerEnum fe : mFingerList)
			{
				if(fe.toString() == null)
					mUsedFingerList.remove(fe);
			}

			// Without RFID in the offer, RFID is dropped from both lists so it is never drawn.
			if((mIsAdminRight || !isRfidAvailable()))
			{
				mUsedFingerList.remove(FingerEnum.RFID);
				mDisabledFingerList.remove(FingerEnum.RFID);
			}
			// A right on this relay makes its finger selectable. A non-RFID right on another relay
			// removes the finger from the used list, so it remains disabled.
			for(Access access : mUsedAccessList)
			{
				if(access.getRelay().getId() == mChosenRelay.getId())
				{
					mDisabledFingerList.remove(access.getFingerId());
				}
				else
				{
					if(access.getFingerId() != FingerEnum.RFID)
						mUsedFingerList.remove(access.getFingerId());
				}
			}

			// RFID is never left disabled: it is moved to the free list, so a transponder can be
			// enrolled for any relay.
			if(mDisabledFingerList.contains(FingerEnum.RFID))
			{
				mDisabledFingerList.remove(FingerEnum.RFID);
				if(!mFreeFingerList.contains(FingerEnum.RFID))
					mFreeFingerList.add(FingerEnum.RFID);
			}

			// Free fingers are removed from both lists, so each finger is drawn in at most one
			// state.
			for(int i = 0; i < mFreeFingerList.size(); i++)
			{
				for(int j = 0; j < mUsedFingerList.size(); j++)
				{
					if(mUsedFingerList.get(j) == mFreeFingerList.get(i))
						mUsedFingerList.remove(j);
				}
				for(int j = 0; j < mDisabledFingerList.size(); j++)
				{
					if(mDisabledFingerList.get(j) == mFreeFingerList.get(i))
						mDisabledFingerList.remove(j);
				}
			}

			// The used fingers are drawn as enrolled and the disabled ones drawn greyed on top of
			// the reset overlays.
			for(FingerEnum fe : mUsedFingerList)
				getFingerPic(fe, FingerState.ENROLLED);

			for(FingerEnum fe : mDisabledFingerList)
				getFingerPic(fe, FingerState.DISABLED);
		}
	}
}
