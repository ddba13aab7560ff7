/*
 * Lists users, loads them through HWServiceManager, and lets the user search, add, open and delete
 * them. initViews wires up row clicks and calls updateList. updateList creates a fresh
 * UserListAdapter, requests users from both stored data and the device, and keeps the latest
 * result in mUserList. The search menu item replaces the action bar with a text field that filters
 * mUserList into mSortedList, and finishSearchBarView puts the normal bar back. Detail screens
 * report back through onActivityResult, and the public deleteUser reloads the list after a
 * successful delete; the adapter is given this fragment.
 */
package at.oem.ekey.gui.screens.homeviewpager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import at.oem.ekey.R;
import at.oem.ekey.data.User;
import at.oem.ekey.data.enums.HWExceptionEnum;
import at.oem.ekey.gui.base.BaseFragment;
import at.oem.ekey.gui.custom.CustomActionBar;
import at.oem.ekey.gui.screens.UserDetailsActivity_;
import at.oem.ekey.gui.screens.homeviewpager.user.UserListAdapter;
import at.oem.ekey.gui.widgets.Dialogs;
import at.oem.ekey.hwservice.handler.HWException;
import at.oem.ekey.hwservice.handler.ResultListUserHandler;
import at.oem.ekey.hwservice.handler.ResultVoidHandler;
import at.oem.ekey.hwservice.service.HWService;
import at.oem.ekey.hwservice.service.HWServiceManager;
import at.oem.ekey.interfaces.delegate.IsInEditSearchMode;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;

import java.util.ArrayList;
import java.util.List;

@EFragment(R.layout.fragment_user)
public class UserFragment extends BaseFragment {

	/**
	 * Static, so one delegate is shared by every instance and is kept beyond any single fragment.
	 * It is set through setDelegate and told when search mode starts and ends; it may be null, and
	 * both callers check for that.
	 */
	private static IsInEditSearchMode mIsInEditSearchMode;

	/**
	 * Request code for the user detail screen, checked in onActivityResult.
	 */
	private final int USER_DETAIL = 0;
	private UserListAdapter mListAdapter;
	/**
	 * mUserList holds the full list from the latest load, empty before the first; mSortedList
	 * holds the current search matches and is reused from one keystroke to the next.
	 */
	private List<User> mUserList = new ArrayList<User>();
	private List<User> mSortedList;

	@ViewById(R.id.fragment_user_list)
	public ListView mList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@AfterViews
	public void initViews() {
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				/* invoke user details view */
				openDetails(mListAdapter.getItem(position)
						.getUser());
			}
		});
		updateList();
	}

	public static void setDelegate(IsInEditSearchMode delegate) {
		mIsInEditSearchMode = delegate;
	}

	/**
	 * Undoes the action bar and keyboard changes that startSearchMode made, and notifies the
	 * delegate. It leaves the list contents alone; the click and back-key handlers set in
	 * startSearchMode refill the full list after calling it.
	 */
	public void finishSearchBarView(final EditText editText) {

		if (mIsInEditSearchMode != null) {
			mIsInEditSearchMode.isNotInEditSearchMode();
		}

		// hide the soft keyboard
		final InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

		// inflate the normal actionbar view
		getSherlockActivity()
				.getSupportActionBar()
				.setCustomView(CustomActionBar.createCustomEkeyBar(getActivity()));

		// show the ekey home button again
		getSherlockActivity().getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSherlockActivity().getSupportActionBar().setTitle(R.string.administration);
	}

	private void startSearchMode() {

		if (mIsInEditSearchMode != null) {
			mIsInEditSearchMode.isInEditSearchMode();
		}

		// inflate the search bar view
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because it becomes the action bar's custom view, not part of
		// this fragment's layout.
		final View searchbarView = inflater.inflate(R.layout.custom_searchbar,
				null);
		final EditText editText = (EditText) searchbarView
				.findViewById(R.id.custom_searchbar_edittext);

		// custom listener to overwrite the MOST default behavior
		final LinearLayout linearLayout = (LinearLayout) searchbarView
				.findViewById(R.id.custom_searchbar_linearlayout);

		// hide the ekey home button icon to have more space for the search bar
		getSherlockActivity().getSupportActionBar().setDisplayShowHomeEnabled(
				false);
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(
				true);
		getSherlockActivity().getSupportActionBar().setCustomView(searchbarView);

		// Tapping the search bar's layout leaves search mode and shows the full list again.
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSearchBarView(editText);
				mListAdapter.initWithUsers(mUserList);
			}
		});

		if (editText != null) {

			// Focus and the keyboard are requested in a posted Runnable, so both happen only after
			// the new custom view is in the view hierarchy.
			editText.post(new Runnable() {
				public void run() {
					searchbarView.requestFocus();
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				}
			});

			editText.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_ENTER) {
							// hide soft keyboard on enter-key press
							InputMethodManager imm = (InputMethodManager) getActivity()
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									editText.getWindowToken(), 0);
						} else if (keyCode == KeyEvent.KEYCODE_BACK) {
							// finish search mode on back-key press
							finishSearchBarView(editText);
							mListAdapter.initWithUsers(mUserList);
							// Returning true consumes the back key, so it ends search mode instead
							// of reaching the activity. The enter path returns false, so the key
							// still reaches the field.
							return true;
						}
					}
					return false;
				}
			});

			// Search starts from the full list, so every user is shown before any text is typed.
			mListAdapter.initWithUsers(mUserList);

			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

					// mSortedList is created on the first keystroke; after that it is cleared and
					// refilled.
					if (mSortedList == null) {
						mSortedList = new ArrayList<User>();
					} else {
						mSortedList.clear();
					}

					// Case-insensitive substring match on the name: typing "an" keeps "Anna" and
					// "Dan" but drops "Bob".
					for (User userFromUserList : mUserList) {
						if (userFromUserList
								.getName()
								.toLowerCase()
								.contains(
										editText.getText().toString()
												.toLowerCase())) {
							mSortedList.add(userFromUserList);
						}
					}

					mListAdapter.clear();
					// An empty field shows mUserList itself rather than the filtered copy.
					if (editText.getText().toString().length() == 0) {
						mListAdapter.initWithUsers(mUserList);
					} else {
						mListAdapter.initWithUsers(mSortedList);
					}
					mListAdapter.notifyDataSetChanged();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
	}

	private void updateList() {
		// A new adapter is built on every reload and replaces the old one on the list below.
		mListAdapter = new UserListAdapter(getActivity(), 0, this);
		// Results from stored data and from the device both overwrite mUserList, so a search
		// filters whichever list arrived last.
		HWServiceManager.getInstance().getUser(new ResultListUserHandler() {
			@Override
			protected void onError(Exception ex) {
				super.onError(ex);
				if (!handleBtError(ex))
					handleUnknownError(ex);
			};

			@Override
			protected void onResult(List<User> result) {
				mUserList = result;
				mListAdapter.initWithUsers(result);
			};

			@Override
			protected void onDbResult(List<User> result) {
				mUserList = result;
				mListAdapter.initWithUsers(result);
			};
		}, HWService.ServiceRqMode.Both);
		// The adapter is attached right away; the handler fills it later through initWithUsers
		// when results arrive.
		mList.setAdapter(mListAdapter);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_userlist, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Search and add are handled here; every other item finishes the activity.
		switch (item.getItemId()) {
		case R.id.menu_userlist_search:
			startSearchMode();
			break;

		case R.id.menu_userlist_add:
			// The add item opens the same detail screen, with a null user as the extra.
			openDetails(null);
			break;

		default:
			getActivity().finish();
		}
		return true;
	}

	private void openDetails(User u) {
		Intent intent = new Intent(getActivity(), UserDetailsActivity_.class);
		intent.putExtra("at.bluesource.ekey.userdetails_user", u);
		startActivityForResult(intent, USER_DETAIL);
	}

	public void deleteUser(User user) {
		HWServiceManager.getInstance().deleteUser(user.getId(),
				new ResultVoidHandler() {
					@Override
					protected void onError(Exception ex) {
						super.onError(ex);
						if (!handleBtError(ex)) {
							// A NotFound error gets its own message dialog. Other errors that
							// handleBtError does not claim go to handleUnknownError.
							if (ex instanceof HWException
									&& ((HWException) ex).getErrorType() == HWExceptionEnum.NotFound)
								Dialogs.showTextOnlyDialog(getActivity(),
										getString(R.string.error),
										getString(R.string.dialog_textonly_message_usernotfound),
										null, null, getString(R.string.ok),
										null);
							else
								handleUnknownError(ex);
						}

					};

					@Override
					protected void onResult(Void result) {
						super.onResult(result);
						// After a successful delete the list is reloaded, which also replaces the
						// adapter.
						updateList();
					};
				});
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The list is reloaded only when the detail screen returns RESULT_OK.
		if (requestCode == USER_DETAIL && resultCode == Activity.RESULT_OK)
			updateList();
	}

}
