/*
 * Stand-in for the Android system around the app, used by the start runner and the tests: under
 * Robolectric it does the host's part of running the app. It launches the app's launcher activity
 * from the manifest, starts the activities the app asks for (delivering results back to the
 * caller), finishes and resumes them in the order Android does, lets the app's background threads
 * run, and taps, types and reads the screen like a person would.
 */
package at.ekey.oem.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class AppHost {
	/** How long settle() lets the app's threads and the stand-ins work at most. */
	private static final long SETTLE_MILLIS = 5000;
	/** The app counts as quiet after this many rounds of 20 ms in which nothing happened. */
	private static final int QUIET_ROUNDS = 20;

	private static class Screen {
		ActivityController<? extends Activity> controller;
		Activity activity;
		int requestCode;
		boolean paused;
		boolean stopped;

		Screen(ActivityController<? extends Activity> controller, int requestCode) {
			this.controller = controller;
			this.activity = controller.get();
			this.requestCode = requestCode;
		}
	}

	private static void pause(Screen screen) {
		if (!screen.paused) {
			screen.controller.pause();
			screen.paused = true;
		}
	}

	private static void stop(Screen screen) {
		pause(screen);
		if (!screen.stopped) {
			screen.controller.stop();
			screen.stopped = true;
		}
	}

	private static void resume(Screen screen) {
		if (screen.stopped) {
			// restart() starts the activity too
			screen.controller.restart();
			screen.stopped = false;
		}
		if (screen.paused) {
			screen.controller.resume();
			screen.paused = false;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Screen> stack = new ArrayList<Screen>();
	private final List<BooleanSupplier> idleTasks = new ArrayList<BooleanSupplier>();
	/** The rows that items() built, with their list, so that taps on them reach the list. */
	private final Map<View, AdapterView<?>> rows = new IdentityHashMap<View, AdapterView<?>>();

	/**
	 * A phone with Bluetooth and location on, whose user has granted the location permissions.
	 */
	public AppHost() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
	}

	/**
	 * Runs the task each time the host waits for the app, e.g. a device that answers a scan; it
	 * tells whether it did something, which keeps the host waiting.
	 */
	public void whileIdle(BooleanSupplier task) {
		idleTasks.add(task);
	}

	/** Starts the app as the launcher does. */
	public AppHost launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(intent, -1);
		settle();
		return this;
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
	}

	// ---- running the app ------------------------------------------------------------------

	/**
	 * Lets the app work until it is quiet: runs the main looper, starts and finishes the
	 * activities it asked for, and gives its background threads (and the stand-ins) time.
	 */
	public void settle() {
		settle(SETTLE_MILLIS);
	}

	public void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		int quietRounds = 0;
		while (System.currentTimeMillis() < end && quietRounds < QUIET_ROUNDS) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean changed = startRequested() | finishFinished();
			for (BooleanSupplier task : idleTasks) {
				changed |= task.getAsBoolean();
			}
			if (changed) {
				quietRounds = 0;
			} else {
				quietRounds++;
				sleep(20);
			}
		}
	}

	/** Waits the given real time while the app runs, e.g. for a device timeout. */
	public void waitFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			settle(Math.max(1, end - System.currentTimeMillis()));
			sleep(50);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private boolean startRequested() {
		// Robolectric records each start twice: with its request code and without
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null) {
			return false;
		}
		Activity top = current();
		IntentForResult next = top != null ? shadowOf(top).getNextStartedActivityForResult() : null;
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
			// another app's screen (Bluetooth prompt, settings, pickers): recorded, not shown
			return true;
		}
		start(intent, next != null ? next.requestCode : -1);
		return true;
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent, int requestCode) {
		Class<? extends Activity> type;
		try {
			type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
		boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
		int existing = -1;
		for (int i = 0; i < stack.size(); i++) {
			if (stack.get(i).activity.getClass() == type) {
				existing = i;
			}
		}
		Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null) {
			pause(below);
		}
		Screen screen = new Screen(Robolectric.buildActivity(type, intent), requestCode);
		screen.controller.setup();
		// the new screen shows before the old ones stop, so the app never counts as in background
		if (clearTask) {
			destroyFrom(0);
		} else if (clearTop && existing >= 0) {
			destroyFrom(existing);
		} else if (below != null) {
			stop(below);
		}
		stack.add(screen);
	}

	private void destroyFrom(int index) {
		while (stack.size() > index) {
			Screen screen = stack.remove(stack.size() - 1);
			stop(screen);
			screen.controller.destroy();
		}
	}

	private boolean finishFinished() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen screen = stack.get(i);
			if (screen.activity.isFinishing()) {
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				pause(screen);
				Screen caller = i > 0 ? stack.get(i - 1) : null;
				if (caller != null && screen.requestCode >= 0) {
					deliverResult(caller.activity, screen);
				}
				if (wasTop && caller != null) {
					resume(caller);
				}
				stop(screen);
				screen.controller.destroy();
				return true;
			}
		}
		return false;
	}

	private void deliverResult(Activity caller, Screen finished) {
		int resultCode = shadowOf(finished.activity).getResultCode();
		Intent data = shadowOf(finished.activity).getResultIntent();
		ReflectionHelpers.callInstanceMethod(Activity.class, caller, "onActivityResult",
				ClassParameter.from(int.class, finished.requestCode),
				ClassParameter.from(int.class, resultCode),
				ClassParameter.from(Intent.class, data));
	}

	// ---- what a person does -----------------------------------------------------------------

	/** Taps the view that shows this text, or has this id name, on the top dialog or screen. */
	public AppHost tap(String what) {
		View view = find(what);
		if (view == null) {
			throw new IllegalArgumentException("nothing to tap: " + what + "\n" + screen());
		}
		click(view);
		settle();
		return this;
	}

	private void click(View view) {
		View target = view;
		while (target != null && !target.hasOnClickListeners() && !rows.containsKey(target)) {
			target = target.getParent() instanceof View ? (View) target.getParent() : null;
		}
		if (target == null || view instanceof CompoundButton || target.hasOnClickListeners()) {
			(target == null || view instanceof CompoundButton ? view : target).performClick();
		} else {
			AdapterView<?> list = rows.get(target);
			int position = (Integer) target.getTag(R_TAG_POSITION);
			list.performItemClick(target, position, list.getItemIdAtPosition(position));
		}
	}

	/** Types the text into the field with this id name (or the only field on screen). */
	public AppHost type(String idName, String text) {
		View view = idName == null ? firstOf(root(), EditText.class) : find(idName);
		if (!(view instanceof TextView)) {
			throw new IllegalArgumentException("no field " + idName + "\n" + screen());
		}
		((TextView) view).setText(text);
		settle();
		return this;
	}

	/** Slides the slider in the item that shows this text to its end. */
	public AppHost slide(String what) {
		View item = find(what);
		View row = item;
		while (row != null && !rows.containsKey(row)) {
			row = row.getParent() instanceof View ? (View) row.getParent() : null;
		}
		SeekBar bar = firstOf(row != null ? row : root(), SeekBar.class);
		bar.setProgress(bar.getMax());
		settle();
		return this;
	}

	/** Picks the entry at this position of the spinner with this id name. */
	public AppHost pick(String idName, int position) {
		Spinner spinner = (Spinner) find(idName);
		spinner.setSelection(position);
		settle();
		return this;
	}

	/** Chooses the options-menu item with this id name or title. */
	public AppHost menu(String what) {
		Activity activity = current();
		Menu menu = shadowOf(activity).getOptionsMenu();
		if (menu == null) {
			activity.invalidateOptionsMenu();
			shadowOf(Looper.getMainLooper()).idle();
			menu = shadowOf(activity).getOptionsMenu();
		}
		for (int i = 0; menu != null && i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (what.equals(String.valueOf(item.getTitle())) || what.equals(idName(item.getItemId()))) {
				activity.onOptionsItemSelected(item);
				settle();
				return this;
			}
		}
		throw new IllegalArgumentException("no menu item " + what + "\n" + screen());
	}

	public AppHost back() {
		Dialog dialog = topDialog();
		if (dialog != null) {
			dialog.onBackPressed();
		} else {
			current().onBackPressed();
		}
		settle();
		return this;
	}

	/** Sends the app to the background, as the home button does, and keeps it there. */
	public AppHost home() {
		stop(stack.get(stack.size() - 1));
		settle();
		return this;
	}

	/** Covers the top screen with another app's dialog, e.g. the system's pairing prompt: it pauses. */
	public AppHost cover() {
		pause(stack.get(stack.size() - 1));
		settle();
		return this;
	}

	/** Brings the app back from the background. */
	public AppHost resume() {
		resume(stack.get(stack.size() - 1));
		settle();
		return this;
	}

	// ---- reading the screen -----------------------------------------------------------------

	/** Whether the top dialog or screen shows this text (or a view with this id name). */
	public boolean shows(String what) {
		return find(what) != null;
	}

	public View find(String what) {
		View found = null;
		Dialog dialog = topDialog();
		if (dialog != null) {
			found = find(dialog.getWindow().getDecorView(), what);
		}
		return found != null ? found : find(root(), what);
	}

	private View root() {
		return current().getWindow().getDecorView();
	}

	private Dialog topDialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) {
				return dialogs.get(i);
			}
		}
		return null;
	}

	private static final int R_TAG_POSITION = 0x7f0fffff;

	private View find(View view, String what) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (what.equals(idName(view.getId()))) {
			return view;
		}
		if (view instanceof TextView && what.equals(String.valueOf(((TextView) view).getText()))) {
			return view;
		}
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (View item : items(list)) {
				View found = find(item, what);
				if (found != null) {
					return found;
				}
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), what);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The rows of a list as its adapter builds them, laid out or not. */
	private List<View> items(AdapterView<?> list) {
		List<View> items = new ArrayList<View>();
		Adapter adapter = list.getAdapter();
		if (list instanceof Spinner) {
			return items;
		}
		for (int position = 0; position < adapter.getCount(); position++) {
			View item = adapter.getView(position, null, list);
			item.setTag(R_TAG_POSITION, position);
			rows.put(item, list);
			items.add(item);
		}
		return items;
	}

	private static <T extends View> T firstOf(View view, Class<T> type) {
		if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = firstOf(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private String idName(int id) {
		if (id == View.NO_ID || (id >>> 24) != 0x7f) {
			return null;
		}
		try {
			return app.getResources().getResourceEntryName(id);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** What the screen shows: its title, the texts, fields, switches and buttons, then a dialog. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		Activity activity = current();
		if (activity == null) {
			return "(no screen)\n";
		}
		out.append("== ").append(activity.getClass().getSimpleName());
		CharSequence title = activity.getTitle();
		if (activity instanceof AppCompatActivity) {
			ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
			if (bar != null && bar.getTitle() != null) {
				title = bar.getTitle();
			}
			for (int i = 0; bar != null && bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS && i < bar.getTabCount(); i++) {
				out.append(i == bar.getSelectedNavigationIndex() ? " [" : " (").append(bar.getTabAt(i).getText())
						.append(i == bar.getSelectedNavigationIndex() ? "]" : ")");
			}
		}
		out.append(" - ").append(title).append('\n');
		describe(root(), out, "  ");
		Dialog dialog = topDialog();
		if (dialog != null) {
			out.append("== dialog\n");
			describe(dialog.getWindow().getDecorView(), out, "  ");
		}
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			out.append("== notification: ").append(notificationText(notification)).append('\n');
		}
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null) {
			out.append("== toast: ").append(toast).append('\n');
		}
		return out.toString();
	}

	/** A posted notification's title and text. */
	public static String notificationText(Notification notification) {
		CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
		return (title != null ? title + ": " : "") + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	private void describe(View view, StringBuilder out, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = idName(view.getId());
		String line = null;
		if (view instanceof CompoundButton) {
			line = "[" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] " + ((CompoundButton) view).getText();
		} else if (view instanceof EditText) {
			EditText field = (EditText) view;
			line = "[" + field.getText() + "]" + (field.getHint() != null ? " (" + field.getHint() + ")" : "");
		} else if (view instanceof TextView && (((TextView) view).getText().length() > 0 || ((TextView) view).getHint() != null)) {
			TextView text = (TextView) view;
			line = text.getText().length() > 0 ? text.getText().toString().replace('\n', ' ') : "(" + text.getHint() + ")";
			if (view.isClickable() || view.hasOnClickListeners()) {
				line = "<" + line + ">" + (view.isEnabled() ? "" : " (disabled)");
			}
		} else if (view instanceof Spinner) {
			Object item = ((Spinner) view).getSelectedItem();
			line = "{" + item + "}";
		} else if (view instanceof SeekBar || view instanceof ProgressBar) {
			line = "--" + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax() + "--";
		}
		if (line != null) {
			out.append(indent).append(line).append(id != null ? "   #" + id : "").append('\n');
		}
		if (view instanceof AdapterView && !(view instanceof Spinner) && ((AdapterView<?>) view).getAdapter() != null) {
			List<View> items = items((AdapterView<?>) view);
			for (int i = 0; i < items.size(); i++) {
				out.append(indent).append("- item ").append(i).append('\n');
				describe(items.get(i), out, indent + "    ");
			}
		} else if (view instanceof ViewGroup && !(view instanceof ListView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), out, indent);
			}
		}
	}
}
