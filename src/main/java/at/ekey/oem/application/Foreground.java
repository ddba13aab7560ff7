package at.ekey.oem.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks whether an activity of the app is showing, and tells its listeners when the app goes to
 * the background and when it comes back from there.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

	public interface Listener {
		public void onBecameForeground();

		public void onBecameBackground(Activity activity);
	}

	private static Foreground instance;

	/**
	 * Activities between onStart and onStop. While one screen opens the next, the new one starts
	 * before the old one stops, so the count only reaches 0 when the app leaves the screen.
	 */
	private int startedActivities = 0;
	/**
	 * False until the app first goes to the background, so the first start is not reported.
	 */
	private boolean wasInBackground = false;
	private List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	public static Foreground get(Application application) {
		if (instance == null) {
			instance = new Foreground();
			application.registerActivityLifecycleCallbacks(instance);
		}
		return instance;
	}

	public static Foreground get() {
		if (instance == null) {
			throw new IllegalStateException("Foreground is not initialised, call get(Application) first");
		}
		return instance;
	}

	public boolean isForeground() {
		return startedActivities > 0;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedActivities++;
		if (startedActivities == 1 && wasInBackground) {
			wasInBackground = false;
			for (Listener listener : listeners) {
				listener.onBecameForeground();
			}
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		startedActivities--;
		// A rotation stops and restarts the activity; that is no trip to the background.
		if (startedActivities == 0 && !activity.isChangingConfigurations()) {
			wasInBackground = true;
			for (Listener listener : listeners) {
				listener.onBecameBackground(activity);
			}
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
