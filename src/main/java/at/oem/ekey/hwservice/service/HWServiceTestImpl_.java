/*
 * Moves the test service's background work off the calling thread. Each method that
 * HWServiceTestImpl marks @Background is overridden to wrap the superclass call in a Runnable
 * handed to BackgroundExecutor, so the call returns at once and the result arrives later through
 * the handler on a worker thread. A RuntimeException thrown inside a task is logged under the
 * class name and not passed to the handler, so the caller then gets no callback. Methods not
 * overridden, such as loginSecCode or updateFirmware, still run on the caller's thread.
 */
package at.oem.ekey.hwservice.service;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import at.oem.ekey.data.Access;
import at.oem.ekey.data.Relay;
import at.oem.ekey.data.User;
import at.oem.ekey.hwservice.handler.ResultDeviceHandler;
import at.oem.ekey.hwservice.handler.ResultListAccessHandler;
import at.oem.ekey.hwservice.handler.ResultListRelayHandler;
import at.oem.ekey.hwservice.handler.ResultListUserHandler;
import at.oem.ekey.hwservice.handler.ResultUserHandler;
import at.oem.ekey.hwservice.handler.ResultVoidHandler;

import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class HWServiceTestImpl_ extends HWServiceTestImpl {

    /**
     * Set by the constructor and by rebind; of the methods here, only findViewById and the
     * Activity checks read it.
     */
    private Context context_;

    private HWServiceTestImpl_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return;
        }
    }

    /**
     * Valid only when the context is an Activity; any other Context makes the cast throw
     * ClassCastException.
     */
    public View findViewById(int id) {
        return ((Activity) context_).findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
        }
    }

    /**
     * Returns a new instance on every call with no caching, which is why HWServiceManager keeps
     * one to share.
     */
    public static HWServiceTestImpl_ getInstance_(Context context) {
        return new HWServiceTestImpl_(context);
    }

    /**
     * Swaps the Context for later findViewById calls; the service methods never read it.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Parameters are final so the anonymous Runnable can capture them. The handler runs on the
     * worker thread, so any UI work inside it must be posted to the UI thread, as
     * HWServiceManager.showToast does.
     */
    @Override
    public void deleteUser(final int pUserId, final ResultVoidHandler resultVoidHandler) {
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // Only RuntimeException is caught here, because the superclass already turns
                // SQLException into onServiceError.
                try {
                    HWServiceTestImpl_.super.deleteUser(pUserId, resultVoidHandler);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void updateUser(final User updatedUser, final ResultVoidHandler resultVoidHandler) {
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    HWServiceTestImpl_.super.updateUser(updatedUser, resultVoidHandler);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    /**
     * The free-id loop in the superclass runs inside this task, so its repeated lookups do not
     * block the caller.
     */
    @Override
    public void createUser(final User newUser, final ResultUserHandler resultVoidHandler) {
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    HWServiceTestImpl_.super.createUser(newUser, resultVoidHandler);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    /**
     * DatabaseManager calls the handler from inside the task, so list results also arrive on the
     * worker thread.
     */
    @Override
    public void getUser(final ResultListUserHandler resultListHandler, final at.oem.ekey.hwservice.service.HWService.ServiceRqMode mode) {
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    HWServiceTestImpl_.super.getUser(resultListHandler, mode);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void getAccessRightsByRelay(final int relayId, final ResultListAccessHandler resultListHandler, final at.oem.ekey.hwservice.service.HWService.ServiceRqMode mode) {
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    HWServiceTestImpl_.super.getAccessRightsByRelay(relayId, resultListHandler, mode);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void getAccessRightsByUser(final int userId, final ResultListAccessHandler resultListHandler, final at.oem.ekey.hwservice.service.HWService.ServiceRqMode mode) {
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    HWServiceTestImpl_.super.getAccessRightsByUser(userId, resultListHandler, mode);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void deleteAccessRight(final Access oldAccessRight, final ResultVoidHandler resultVoidHandler) {
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    HWServiceTestImpl_.super.deleteAccessRight(oldAccessRight, resultVoidHandler);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    /**
     * The codes are stored only when the task runs, so callers should wait for this handler's
     * result before calling loginSecCode, which reads the stored device code directly.
     */
    @Override
    public void changeAppAndHWCode(final String appCode, final String hwCode, final String userCode, final ResultVoidHandler resultVoidHandler) {
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    HWServiceTestImpl_.super.changeAppAndHWCode(appCode, hwCode, userCode, resultVoidHandler);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void updateRelay(final Relay relay, final ResultVoidHandler resultVoidHandler) {
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    HWServiceTestImpl_.super.updateRelay(relay, resultVoidHandler);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    /**
     * Only the two-argument login is wrapped; the three-argument form and loginSecCode run
     * directly on the caller's thread.
     */
    @Override
    public void login(final String serialnumber, final ResultDeviceHandler resultHandler) {
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    HWServiceTestImpl_.super.login(serialnumber, resultHandler);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    /**
     * The settings and database reset in resetAppData runs inside this task, off the caller's
     * thread.
     */
    @Override
    public void resetScanSystem(final String serialnumber, final ResultVoidHandler resultVoidHandler) {
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    HWServiceTestImpl_.super.resetScanSystem(serialnumber, resultVoidHandler);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    /**
     * The superclass sleeps about 10.5 seconds inside this task, holding a worker thread for that
     * long before the access write and the handler call.
     */
    @Override
    public void createAccessRight(final Access newAccessRight, final ResultVoidHandler resultVoidHandler) {
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    HWServiceTestImpl_.super.createAccessRight(newAccessRight, resultVoidHandler);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void getRelays(final ResultListRelayHandler resultListHandler, final at.oem.ekey.hwservice.service.HWService.ServiceRqMode mode) {
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    HWServiceTestImpl_.super.getRelays(resultListHandler, mode);
                } catch (RuntimeException e) {
                    Log.e("HWServiceTestImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

}
