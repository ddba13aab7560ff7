/*
 * Extends DiscoverDevicesActivity with the setup its annotations describe. onCreate sets
 * mProgressHelper, runs the base onCreate, then sets the layout. Every setContentView overload
 * ends in afterSetContentView_, which binds the device list and progress view, routes list taps to
 * onDeviceSelected, and lets the progress helper bind its views. It then calls initViews, which
 * builds the adapter the base class needs before any scan. connectAndSwitchFS, showToast and
 * onBlueoothError are re-posted to a Handler. IntentBuilder_ opens the screen, and startForResult
 * is the way to receive the chosen device.
 */
package at.ekey.oem.gui.screens;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import at.ekey.oem.R;
import at.ekey.oem.gui.common.ProgressHelper_;

import com.googlecode.androidannotations.api.SdkVersionHelper;

public final class DiscoverDevicesActivity_ extends DiscoverDevicesActivity {

    /**
     * Bound to the looper of the constructing thread, the main thread for an activity; all posted
     * calls run there.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Triggers view binding and initViews here, well before onResume starts discovery.
        setContentView(R.layout.activity_discover_devices);
    }

    private void init_(Bundle savedInstanceState) {
        mProgressHelper = ProgressHelper_.getInstance_(this);
    }

    private void afterSetContentView_() {
        mLstDevices = ((ListView) findViewById(R.id.discovered_device_list));
        mViewProgress = findViewById(R.id.progress_view);
        {
            // Same list view as mLstDevices; if the id is missing, no listener is set.
            AdapterView<?> view = ((AdapterView<?> ) findViewById(R.id.discovered_device_list));
            if (view!= null) {
                view.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    @Override
                    @SuppressWarnings("unchecked")
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The adapter is the base's mListAdapter of BluetoothDevice items, so the
                        // item at the tapped position can be cast directly.
                        onDeviceSelected(((BluetoothDevice) parent.getAdapter().getItem(position)));
                    }

                }
                );
            }
        }
        ((ProgressHelper_) mProgressHelper).afterSetContentView_();
        // Called last, so initViews finds mLstDevices and mViewProgress already set.
        initViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        afterSetContentView_();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below API level 5 the back key is not routed to onBackPressed, so it is bridged here
        // once per press before default handling.
        if (SdkVersionHelper.getSdkInt() < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    public static DiscoverDevicesActivity_.IntentBuilder_ intent(Context context) {
        return new DiscoverDevicesActivity_.IntentBuilder_(context);
    }

    @Override
    public void connectAndSwitchFS(final BluetoothDevice device) {
        // The call returns at once and the base body runs later on the handler's thread, whichever
        // thread called it. Runtime exceptions are logged, not rethrown.
        handler.post(new Runnable() {


            @Override
            public void run() {
                try {
                    DiscoverDevicesActivity_.super.connectAndSwitchFS(device);
                } catch (RuntimeException e) {
                    Log.e("DiscoverDevicesActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void showToast(final String message) {
        // Same deferral for toasts: they show after the current call finishes.
        handler.post(new Runnable() {


            @Override
            public void run() {
                try {
                    DiscoverDevicesActivity_.super.showToast(message);
                } catch (RuntimeException e) {
                    Log.e("DiscoverDevicesActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void onBlueoothError(final Exception ex) {
        // Same deferral and exception logging for the base error handler.
        handler.post(new Runnable() {


            @Override
            public void run() {
                try {
                    DiscoverDevicesActivity_.super.onBlueoothError(ex);
                } catch (RuntimeException e) {
                    Log.e("DiscoverDevicesActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    public static class IntentBuilder_ {

        private Context context;
        private final Intent intent;

        public IntentBuilder_(Context context) {
            this.context = context;
            intent = new Intent(context, DiscoverDevicesActivity_ .class);
        }

        public Intent get() {
            return intent;
        }

        public DiscoverDevicesActivity_.IntentBuilder_ flags(int flags) {
            // Replaces any flags already set on the intent.
            intent.setFlags(flags);
            return this;
        }

        public void start() {
            context.startActivity(intent);
        }

        public void startForResult(int requestCode) {
            // Only an Activity receives the result with "serial" and "mac". Other contexts start
            // the screen plainly and lose requestCode.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
        }

    }

}
