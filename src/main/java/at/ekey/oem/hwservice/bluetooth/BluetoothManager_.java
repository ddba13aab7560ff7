/*
 * Subclass of the Bluetooth manager that keeps a context and a Handler, and runs the parent's
 * connection handling through that Handler. getInstance_ builds the object; onConnected queues the
 * parent's work instead of running it at once.
 */
package at.ekey.oem.hwservice.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

public final class BluetoothManager_
    extends BluetoothManager
{

    /**
     * Tied to the looper of the thread that constructs this object, so posted work runs on that
     * thread.
     */
    private Handler handler_ = new Handler();

    private Context context_;

    private BluetoothManager_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
    }

    /**
     * Needs context_ to be an Activity, because of the cast.
     */
    public View findViewById(int id) {
        return (((Activity) context_).findViewById(id));
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    /**
     * Creates a new BluetoothManager bound to the given context.
     * 
     * @param context
     *            The base context to use.
     * @return A new BluetoothManager_ for this context.
     */
    public static BluetoothManager_ getInstance_(Context context) {
        // Each call returns a new object; BluetoothManager.getInstance caches the first one.
        return new BluetoothManager_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void onConnected() {
        // The state change and the flush of stored requests happen later, on the handler's thread,
        // not before this call returns.
        handler_.post(new Runnable() {

            public void run() {
                try {
                    BluetoothManager_.super.onConnected();
                } catch (RuntimeException e) {
                    Log.e("BluetoothManager_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

}
