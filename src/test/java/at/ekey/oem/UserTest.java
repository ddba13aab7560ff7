/*
 * Robolectric tests of user management after pairing. They add a user with a scanned finger, check
 * the alphabetical list with letter headers and its search, delete a user, and edit a user and its
 * access rights. They also check that a nameless user is refused and that the name field changes
 * its input type under a Russian keyboard. rows reads the list's adapter, so headers and names are
 * checked in the order the list holds them.
 */
package at.ekey.oem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import at.ekey.oem.gui.screens.homeviewpager.user.UserListItem;
import at.ekey.oem.stubs.ControlUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserTest {
	@Rule
	public AppRule app = new AppRule();

	@Test
	public void addsAUserByNameWithItsFirstAccessRight() {
		app.pair().tap("Administration").tap("User management").tap("menu_userlist_add")
				.type("activity_user_details_txt_name", "Anna").tap("activity_user_details_btn_newaccess");
		// The access right screen is ready once its finger spinner preselects the right little
		// finger.
		app.await(() -> "Right little finger".equals(app.selected("activity_accessright_spinner_finger")));
		// Start begins the stub unit's scan, which reports the finger as saved.
		app.host.tap("activity_accessright_btn_scanfinger").tap("Start");
		app.await("The finger was saved.").tap("OK");
		// Finishing the user details saves the user, and the list then shows it.
		app.await("cell_common_txt_title").tap("actionbar_finish_only");
		app.await("cell_list_user_name");

		assertEquals(1, app.unit.users().size());
		assertEquals("Anna", app.unit.users().get(0).name);
		assertEquals(1, app.unit.accessRights().size());
		assertEquals(app.unit.users().get(0).id, app.unit.accessRights().get(0).userId);
		assertEquals(Arrays.asList("A", "Anna"), rows());
	}

	@Test
	public void listsTheUnitsUsersAlphabeticallyUnderLetterHeadersAndFindsThemByName() {
		app.unit.addUser("bob");
		app.unit.addUser("Anna");
		app.unit.addUser("alex");
		app.pair().tap("Administration").tap("User management");
		app.await("bob");
		// Sorting ignores case, so alex comes before Anna and both sit under one upper-case
		// header.
		assertEquals(Arrays.asList("A", "alex", "Anna", "B", "bob"), rows());

		app.host.tap("menu_userlist_search").type("custom_searchbar_edittext", "AN");
		// Search also ignores case: AN finds only Anna, and her header stays.
		assertEquals(Arrays.asList("A", "Anna"), rows());

		// the back key leaves search and shows every user again
		app.host.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// settle lets the list redraw after the back key.
		app.host.settle();
		assertFalse(app.host.shows("custom_searchbar_edittext"));
		assertEquals(Arrays.asList("A", "alex", "Anna", "B", "bob"), rows());
	}

	@Test
	public void deletesAUserFromTheList() {
		app.unit.addUser("Anna");
		app.unit.addUser("Bob");
		app.pair().tap("Administration").tap("User management");
		// The first delete button in the list belongs to Anna, who sorts first.
		app.await("Bob").tap("cell_list_user_delete");
		assertTrue(app.host.shows("Delete user Anna?"));

		app.host.tap("OK");
		app.await(() -> app.unit.users().size() == 1 && !app.host.shows("Anna"));
		assertEquals(Arrays.asList("B", "Bob"), rows());
		assertEquals(1, app.unit.users().size());
		assertEquals("Bob", app.unit.users().get(0).name);
	}

	@Test
	public void renamesDeactivatesAndDropsAnAccessRightOfAUserThenSavesItOnTheUnit() {
		int anna = app.unit.addUser("Anna");
		app.unit.addAccessRight(anna, 0, 1);
		app.unit.addAccessRight(anna, 1, 2);
		app.pair().tap("Administration").tap("User management");
		app.await("Anna").tap("Anna");
		app.await("Relay 2");
		assertTrue(app.host.shows("Relay 1"));

		// Renames the user to Anne, flips the state switch, and deletes the first access right,
		// the one on relay 0 shown as Relay 1.
		app.host.type("activity_user_details_txt_name", "Anne").tap("activity_user_details_state_switch")
				.tap("cell_common_access_delete").tap("OK");
		app.await(() -> !app.host.shows("Relay 1"));
		assertEquals(1, app.unit.accessRights().size());
		// The access right on relay 1 remains.
		assertEquals(1, app.unit.accessRights().get(0).relayId);
		assertFalse(app.host.shows("Relay 1"));

		app.host.tap("actionbar_finish_only");
		app.await("Anne");
		ControlUnit.User user = app.unit.users().get(0);
		assertEquals("Anne", user.name);
		// The flipped switch reaches the unit as state 0.
		assertEquals(0, user.state);
		assertEquals(Arrays.asList("A", "Anne"), rows());
	}

	@Test
	public void aUserWithoutANameIsNotSaved() {
		app.pair().tap("Administration").tap("User management").tap("menu_userlist_add");
		// A new user without a name cannot get an access right yet.
		assertFalse(app.host.find("activity_user_details_btn_newaccess").isEnabled());

		// A name of spaces counts as no name: finishing shows an error, and no user is created on
		// the unit.
		app.host.type("activity_user_details_txt_name", "  ").tap("actionbar_finish_only");
		assertTrue(app.host.shows("Enter a user name."));
		assertTrue(app.unit.users().isEmpty());
	}

	@Test
	public void aRussianKeyboardTypesTheNameInLatinLetters() {
		InputMethodManager keyboard = (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The current keyboard subtype reports a Russian locale.
		shadowOf(keyboard).setCurrentInputMethodSubtype(new InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeLocale("ru_RU").build());
		app.pair().tap("Administration").tap("User management").tap("menu_userlist_add");
		TextView name = (TextView) app.host.find("activity_user_details_txt_name");
		name.requestFocus();

		// On focus, the field takes a visible-password text type without suggestions.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, name.getInputType());
	}

	/** The user list as it shows: letter headers and names. */
	private List<String> rows() {
		// Reads the adapter rather than the screen, so rows scrolled out of view count too.
		Adapter adapter = ((ListView) app.host.find("fragment_user_list")).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			UserListItem item = (UserListItem) adapter.getItem(i);
			// A header row adds its letter; any other row adds its user's name.
			rows.add(item.isHeader() ? String.valueOf(item.getHdr()) : item.getUser().getName());
		}
		return rows;
	}
}
