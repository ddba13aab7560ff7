/*
 * Shows one relay for editing: its name, switching time, relay type and state after boot, plus the
 * access rights assigned to it. afterViews fills every widget from mRelay, and the listeners write
 * user changes straight back into that same object. Only the action-bar finish button sends mRelay
 * to the hardware service, and it closes the screen once the update succeeds. The access list is
 * loaded in two steps, users first and then the rights that reference them. It reloads after a
 * deletion or after a successful return from the access-right detail screen.
 */
package at.ekey.oem.gui.screens;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.Access;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.User;
import at.ekey.oem.data.enums.CompanyEnum;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.gui.base.BaseActivity;
import at.ekey.oem.gui.common.CommonListCell;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.handler.ResultListAccessHandler;
import at.ekey.oem.hwservice.handler.ResultListUserHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;
import at.ekey.oem.hwservice.service.HWService;
import at.ekey.oem.hwservice.service.HWServiceManager;
import at.ekey.oem.util.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RelayDetailActivity extends BaseActivity {

	/**
	 * Must be set before afterViews runs, since nearly every method reads it; the listeners below
	 * change this object in place.
	 */
	Relay mRelay = null;
	ListView mAccessList = null;

	LinearLayout mLayoutHeader1;
	LinearLayout mLayoutHeader2;

	TextView mTvText;
	SeekBar mSeekbar;
	TextView mTvPercent;
	Spinner mSpinnerImg;
	EditText mEdittext;
	ImageView mTxtUnderline = null;
	Spinner mSpinnerZnR;

	private ArrayList<String> mSpinnerItems;
	private ArrayAdapter<String> mSpinnerListAdapter;
	private ArrayAdapter<Access> mAccessListAdapter;

	// req codes for startActivityForResult
	private final int ACCESSRIGHT_DETAIL = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setWithoutDividerTheme(BundleSettings.getCompany());
		super.onCreate(savedInstanceState);

		String title;

		if (EkeyApplication.getApp().isCompany(CompanyEnum.MSL)
				|| BundleSettings.getCompany() == CompanyEnum.MSL) {
			title = getString(R.string.msl_title_relaydetail);
		} else {
			title = getString(R.string.title_relaydetail);
		}
		// On finish, name and switching time are read from the widgets here, while type and boot
		// state were already written by the spinner listeners. The switching time is slider
		// progress divided by 10, so progress 15 is saved as 1.5 s.
		this.useActionBarFinishButtonOnly(title, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mRelay.setName(mEdittext.getText().toString());

				mRelay.setSwitchTime((double) mSeekbar
						.getProgress() / 10.0);
				HWServiceManager.getInstance().updateRelay(mRelay,
						new ResultVoidHandler() {
							@Override
							protected void onError(Exception ex) {
								super.onError(ex);
								if (!handleBtError(ex)) {
									handleUnknownError(ex);
								}
							}

							@Override
							protected void onResult(Void result) {
								super.onResult(result);
								setResult(RESULT_OK, null);
								RelayDetailActivity.this.finish();
							}
						});
			}

		});
	}

	/**
	 * Double relays cannot edit switching time and are shown under the Door icon.
	 */
	private boolean isDoubleRelay() {
		return mRelay.getRelayType() == Relay.RelayType.Double;
	}

	private boolean isRelayModifyEnabled() {
		// falls back to allowing modification if the device can't be loaded
		boolean isModificationEnabled = true;
		try {
			// Any SQLException leaves the default true, so the switching-time controls stay
			// visible when the device row cannot be read.
			isModificationEnabled = DatabaseManager.getInstance()
					.getDevice().isRelayModifyEnabled();
		} catch (SQLException e) {
			Log.e(getClass().getName(),
					"Could not load current device from Database", e);
		}
		return isModificationEnabled;
	}

	protected void afterViews() {
		mEdittext.setText(mRelay.getName());
		if (isDoubleRelay() || !isRelayModifyEnabled()) {
			findViewById(R.id.layout_switching_time_header).setVisibility(
					View.GONE);
			findViewById(R.id.layout_switching_time).setVisibility(View.GONE);
			findViewById(R.id.activity_relay_detail_spinner_znr)
					.setVisibility(View.GONE);
		}
		mTvText.setText(R.string.activity_relay_detail_message);
		// Slider units are tenths of a second: a 1.5 s switch time gives progress 15.
		mSeekbar.setProgress((int) (mRelay.getSwitchTime() * 10));
		Double number = ((double) mSeekbar.getProgress() / 10);
		mTvPercent.setText(number + " s");
		mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser) {

				// Snaps progress to multiples of 5 and turns 5 into 4. For example, 7 gives
				// round(1.4)=1, then 5, then 4, and 8 gives round(1.6)=2, then 10. The setProgress
				// call fires this listener again, but a snapped value maps to itself (4 gives
				// round(0.8)=1, then 5, then 4), so it settles after one extra call.
				int newProgress = Math.round((float) seekBar.getProgress() / 5);
				newProgress *= 5;
				newProgress = newProgress == 5 ? 4 : newProgress;
				seekBar.setProgress(newProgress);
				Double number = ((double) mSeekbar.getProgress() / 10);
				mTvPercent.setText(number + " s");
			}
		});
		((TextView) mLayoutHeader1.findViewById(R.id.layout_header_txt))
				.setText(R.string.relaytime);
		((TextView) mLayoutHeader2.findViewById(R.id.layout_header_txt))
				.setText(R.string.rights);

		mSpinnerImg.setAdapter(new ImageSpinner(RelayDetailActivity.this, 0,
				null));
		mSpinnerImg.setBackgroundResource(R.color.transparent);

		if (mRelay.getRelayType() == Relay.RelayType.Double) {
			mSpinnerImg.setSelection(Relay.RelayType.Door.getRelayTypeId());
		} else {
			mSpinnerImg.setSelection(mRelay.getRelayType().getRelayTypeId());
		}

		mSpinnerImg
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// This also fires for the initial setSelection, so the relay type gets set
						// from the spinner position even if the user never touches it. A Double
						// relay shown as Door keeps its type.
						if (!isDoubleRelay() || position != Relay.RelayType.Door.getRelayTypeId()) {
							mRelay.setRelayTypeById(position);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// Do nothing.
					}
				});

		mSpinnerItems = new ArrayList<String>();
		mSpinnerItems
				.add(getString(R.string.activity_relay_detail_pickermsg1));
		mSpinnerItems
				.add(getString(R.string.activity_relay_detail_pickermsg2));

		mSpinnerListAdapter = new ArrayAdapter<String>(this,
				R.layout.multiline_spinner_item, mSpinnerItems);
		mSpinnerListAdapter
				.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);

		mSpinnerZnR.setAdapter(mSpinnerListAdapter);
		// Spinner position 0 means the relay is switched off after boot and position 1 means it is
		// not; the listener below keeps the same mapping.
		if (mRelay.isSwitchedOffAfterBoot()) {
			mSpinnerZnR.setSelection(0, true);
		} else {
			mSpinnerZnR.setSelection(1, true);
		}
		mSpinnerZnR
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						mRelay.setSwitchedOffAfterBoot(position == 0);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// Do nothing.
					}
				});

		mAccessListAdapter = new ArrayAdapter<Access>(RelayDetailActivity.this,
				0) {
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				final Access access = getItem(position);

				// Rights without a matching user get an empty placeholder user, so the getName and
				// getImg calls below never hit a null user.
				if (access.getUser() == null) {
					access.setUser(new User(0, ""));
				}

				// Deletion happens only after the user confirms the warning dialog; cancel does
				// nothing.
				View.OnClickListener binListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Dialogs.showTextOnlyDialog(
								RelayDetailActivity.this,
								getString(R.string.warning),
								getString(R.string.warning_access_delete),
								getString(R.string.cancel),
								null,
								getString(R.string.ok),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										deleteAccessRight(access);
									}
								});
					}

				};

				CommonListCell cell;
				// Reuses a recycled cell only if it is a CommonListCell, updating its text, title,
				// image and bin listener for this row; otherwise it builds a new one.
				if (convertView == null
						|| !(convertView instanceof CommonListCell)) {
					cell = new CommonListCell(RelayDetailActivity.this,
							access.getUser().getImg(),
							access.getFingername(), access.getUser().getName(),
							false, binListener);
				} else {
					cell = (CommonListCell) convertView;

					cell.setText(access.getUser().getName());
					cell.setTitle(access.getFingername());
					cell.setBmp(access.getUser().getImg());
					cell.setCustomDividerVisible(false);
					cell.setBinButtonListener(binListener);
				}

				cell.inflate();
				return cell;
			}
		};

		mAccessList.setAdapter(mAccessListAdapter);

		updateList();
		mAccessList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				openDetails(i);
			}
		});

		mEdittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					changeInputTypeIfRussian(mEdittext);
					mEdittext.setSelection(mEdittext.getText().length());
				} else {
					mTxtUnderline
							.setBackgroundResource(R.drawable.textfield_search_default);
				}
			}
		});

	}

	private void deleteAccessRight(Access access) {
		HWServiceManager.getInstance().deleteAccessRight(access,
				new ResultVoidHandler() {
					@Override
					protected void onError(Exception ex) {
						super.onError(ex);
						if (!handleBtError(ex)) {
							if (ex instanceof HWException) {
								// NotFound shows its own dialog; other types get the generic one.
								if (((HWException) ex).getErrorType() == HWExceptionEnum.NotFound) {
									Dialogs.showTextOnlyDialog(
											RelayDetailActivity.this,
											getString(R.string.error),
											getString(R.string.dialog_textonly_message_usernotfound),
											null,
											null,
											getString(R.string.ok),
											null);
								} else {
									handleUnknownError(ex);
								}
							} else {
								handleUnknownError(ex);
							}
						}
					}

					@Override
					protected void onResult(Void result) {
						super.onResult(result);
						// After a successful delete, users and rights are fetched again instead of
						// removing the row locally.
						updateList();
					}
				});
	}

	void onButtonClick() {
		// Opens the detail screen with only the relay, so the new-access button creates a right
		// for this relay.
		openDetails(mRelay);
	}

	private void updateList() {
		// Both mode can answer twice, from the database and over Bluetooth. Each answer starts its
		// own access-rights request in the matching mode, so the list can be filled twice.
		HWServiceManager.getInstance().getUser(new ResultListUserHandler() {
			@Override
			protected void onError(Exception ex) {
				if (!handleBtError(ex)) {
					handleUnknownError(ex);
				}
			}

			@Override
			protected void onResult(List<User> result) {
				super.onResult(result);
				updateListWithUser(result, HWService.ServiceRqMode.Bluetooth);
			}

			@Override
			protected void onDbResult(List<User> result) {
				super.onDbResult(result);
				updateListWithUser(result, HWService.ServiceRqMode.Database);
			}

		}, HWService.ServiceRqMode.Both);
	}

	/**
	 * users is final because the handler below reads it when the rights arrive.
	 */
	private void updateListWithUser(final List<User> users,
			HWService.ServiceRqMode serviceRqMode) {
		HWServiceManager.getInstance().getAccessRightsByRelay(mRelay.getId(),
				new ResultListAccessHandler() {
					@Override
					protected void onError(Exception ex) {
						if (!handleBtError(ex)) {
							handleUnknownError(ex);
						}
					}

					@Override
					protected void onDbResult(List<Access> accessRights) {
						setRelaysAndUserForAccess(accessRights, users);
						updateAccessRights(accessRights);
					}

					@Override
					protected void onResult(List<Access> callResult) {
						setRelaysAndUserForAccess(callResult, users);
						updateAccessRights(callResult);
					}

				}, serviceRqMode);
	}

	private void setRelaysAndUserForAccess(List<Access> accessRights,
			List<User> users) {
		// add relay to each access right
		for (Access a : accessRights) {
			a.setRelay(mRelay);
			// match users
			for (User u : users) {
				if (a.getUserId() == u.getId()) {
					a.setUser(u);
				}
			}
		}
	}

	private void updateAccessRights(List<Access> accessRights) {
		// update our adapter
		mAccessListAdapter.setNotifyOnChange(false);
		mAccessListAdapter.clear();
		for (Access access : accessRights) {
			mAccessListAdapter.add(access);
		}
		mAccessListAdapter.notifyDataSetChanged();

		// Sizes the list to its content at 62 dp per row, so 3 rights give 186 dp, and hides it
		// when there are none.
		mAccessList.getLayoutParams().height = Util
				.DPI2PX(62 * accessRights.size());
		mAccessList.setVisibility(accessRights.size() > 0 ? View.VISIBLE
				: View.GONE);
	}

	private void openDetails(Relay r) {
		Intent intent = new Intent(this, AccessRightDetailActivity_.class);
		intent.putExtra("at.bluesource.ekey.accessdetails_relay", r);
		startActivityForResult(intent, ACCESSRIGHT_DETAIL);
	}

	private void openDetails(int idx) {
		Intent intent = new Intent(this, AccessRightDetailActivity_.class);
		// Passes the tapped Access together with the request code; position idx must be a valid
		// adapter index.
		intent.putExtra("at.bluesource.ekey.accessdetails_access",
				mAccessListAdapter.getItem(idx));
		intent.putExtra("at.bluesource.ekey.accessdetails_requestcode",
				ACCESSRIGHT_DETAIL);
		startActivityForResult(intent, ACCESSRIGHT_DETAIL);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == ACCESSRIGHT_DETAIL) {
			// reload the access rights after a successful change in the
			// detail screen
			if (resultCode == RESULT_OK) {
				updateList();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
