/*
 * Shows the user list and supports adding, searching and deleting users. initViews, called once
 * mList is bound, sets the row click listener and calls updateList. updateList creates and
 * attaches a fresh UserListAdapter and fills it from HWServiceManager with the database and live
 * results, keeping the latest list in mUserList. Search mode replaces the action bar's custom view
 * with a search bar whose text filters mUserList into mSortedList. Leaving search restores the
 * ekey bar, and a static delegate is told when search mode starts and ends. The user detail
 * activity is opened with null for a new user or with the tapped user, and an OK result or a
 * successful deleteUser reloads the list.
 */
package at.ekey.oem.gui.screens.homeviewpager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import at.ekey.oem.R;
import at.ekey.oem.data.User;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.gui.base.BaseFragment;
import at.ekey.oem.gui.custom.CustomActionBar;
import at.ekey.oem.gui.screens.UserDetailsActivity_;
import at.ekey.oem.gui.screens.homeviewpager.user.UserListAdapter;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.handler.ResultListUserHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;
import at.ekey.oem.hwservice.service.HWService;
import at.ekey.oem.hwservice.service.HWServiceManager;
import at.ekey.oem.interfaces.delegate.IsInEditSearchMode;

import java.util.ArrayList;
import java.util.List;

public class UserFragment extends BaseFragment {

    public ListView mList;

    private UserListAdapter mListAdapter;

    /**
     * Request code for the user detail activity, checked in onActivityResult.
     */
    private final int USER_DETAIL = 0;

    /**
     * The full list from the last load, empty before the first; search filters against it and
     * restores it.
     */
    private List<User> mUserList = new ArrayList<>();

    /**
     * A reused buffer for filter results, created on the first change of the search text and
     * cleared on each later one.
     */
    private List<User> mSortedList;

    /**
     * Static, so one delegate is shared by every instance of the fragment and outlives each of
     * them; it is set through setDelegate.
     */
    private static IsInEditSearchMode mIsInEditSearchMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public void initViews() {
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter items are UserListItem wrappers, so the User is unwrapped before the
                // detail screen opens.
                openDetails(mListAdapter.getItem(position).getUser());
            }
        });

        updateList();
    }

    public static void setDelegate(IsInEditSearchMode delegate) {
        mIsInEditSearchMode = delegate;
    }

    /**
     * Tells the delegate that search has ended, hides the keyboard for the edit text's window, and
     * puts back the custom ekey bar, the home icon and the administration title. It does not reset
     * the list; the cancel click and the back key do that afterwards.
     */
    public void finishSearchBarView(EditText editText) {
        if (mIsInEditSearchMode != null) {
            mIsInEditSearchMode.isNotInEditSearchMode();
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(CustomActionBar.createCustomEkeyBar(getActivity()));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.administration);
    }

    private void startSearchMode() {
        if (mIsInEditSearchMode != null) {
            mIsInEditSearchMode.isInEditSearchMode();
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the view is handed to the action bar as its custom
        // view.
        final View searchbarView = inflater.inflate(R.layout.custom_searchbar, null);
        final EditText editText = (EditText) searchbarView.findViewById(R.id.custom_searchbar_edittext);
        LinearLayout cancelSearchLayout = (LinearLayout) searchbarView.findViewById(R.id.custom_searchbar_linearlayout);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(searchbarView);

        cancelSearchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishSearchBarView(editText);
                // Leaving search through cancel shows the unfiltered mUserList again.
                mListAdapter.initWithUsers(mUserList);
            }
        });

        if (editText != null) {
            // Posting defers focus and the soft keyboard until the search bar has been attached to
            // the action bar.
            editText.post(new Runnable() {
                @Override
                public void run() {
                    searchbarView.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

                }
            });

            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    // Only key-down events count. Enter hides the keyboard but returns false, so
                    // the edit text still processes the key. Back leaves search mode and consumes
                    // the event.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                            finishSearchBarView(editText);
                            mListAdapter.initWithUsers(mUserList);
                            return true;
                        }
                    }
                    return false;
                }
            });
            // The list starts unfiltered when search opens.
            mListAdapter.initWithUsers(mUserList);

            // filter the user list by name on every change of the search text
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (mSortedList == null) {
                        mSortedList = new ArrayList<>();
                    } else {
                        mSortedList.clear();
                    }

                    for (User user : mUserList) {
                        // The match is a case-insensitive substring test on the name. For example,
                        // with users "Anna", "Hans" and "Johanna", the text "ANN" becomes "ann"
                        // and keeps Anna and Johanna.
                        if (user.getName().toLowerCase().contains(editText.getText().toString().toLowerCase())) {
                            mSortedList.add(user);
                        }
                    }

                    mListAdapter.clear();

                    // Empty text would match everyone anyway, but this branch shows mUserList
                    // itself instead of the filtered copy.
                    if (editText.getText().toString().length() == 0) {
                        mListAdapter.initWithUsers(mUserList);
                    } else {
                        mListAdapter.initWithUsers(mSortedList);
                    }

                    mListAdapter.notifyDataSetChanged();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    private void updateList() {
        // Each reload builds a new adapter and passes this fragment to it. The adapter is attached
        // below before any result arrives, and the handlers fill it later.
        mListAdapter = new UserListAdapter(getActivity(), 0, this);
        HWServiceManager.getInstance().getUser(new ResultListUserHandler() {
            @Override
            protected void onResult(List<User> result) {
                // The database result and the live result both overwrite mUserList, so search
                // always filters the most recent load.
                mUserList = result;
                mListAdapter.initWithUsers(result);
            }

            @Override
            protected void onError(Exception reason) {
                super.onError(reason);
                if (!handleBtError(reason)) {
                    handleUnknownError(reason);
                }
            }

            @Override
            protected void onDbResult(List<User> result) {
                mUserList = result;
                mListAdapter.initWithUsers(result);
            }

        }, HWService.ServiceRqMode.Both);
        mList.setAdapter(mListAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_userlist, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Add opens the detail screen with a null user.
            case R.id.menu_userlist_add:
                openDetails(null);
                break;
            case R.id.menu_userlist_search:
                startSearchMode();
                break;
            // Every other item, including home, closes the host activity.
            default:
                getActivity().finish();
                break;

        }
        return true;
    }

    private void openDetails(User user) {
        Intent intent = new Intent(getActivity(), UserDetailsActivity_.class);
        intent.putExtra("at.bluesource.ekey.userdetails_user", user);
        startActivityForResult(intent, USER_DETAIL);
    }

    public void deleteUser(User user) {
        // On success the whole list is reloaded from the service rather than the one row being
        // removed.
        HWServiceManager.getInstance().deleteUser(user.getId(), new ResultVoidHandler() {
            @Override
            protected void onResult(Void result) {
                super.onResult(result);
                updateList();
            }

            @Override
            protected void onError(Exception reason) {
                super.onError(reason);

                if (!handleBtError(reason)) {
                    // A NotFound HWException gets its own user-not-found dialog. Other errors go
                    // to the generic handler, but only after Bluetooth handling has declined them.
                    if ((reason instanceof HWException) && ((HWException) reason).getErrorType() == HWExceptionEnum.NotFound) {
                        Dialogs.showTextOnlyDialog(getActivity(), getString(R.string.error), getString(R.string.dialog_textonly_message_usernotfound), null, null, getString(R.string.ok), null);
                    } else {
                        handleUnknownError(reason);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == USER_DETAIL && resultCode == Activity.RESULT_OK) {
            updateList();
        }
    }
}
