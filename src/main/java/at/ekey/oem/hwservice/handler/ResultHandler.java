/*
 * Carries one request's outcome from the service to the thread that created the handler, with an
 * optional timeout. The service calls the onService* methods, which stop the timeout and post the
 * matching protected hook through _handler. Subclasses override those hooks and tryParse.
 * startTimeoutDetection schedules a task on a timer that all handlers share; if the task fires, it
 * reports a TimeoutException through the same error path.
 */
package at.ekey.oem.hwservice.handler;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

public abstract class ResultHandler<T> {

    public interface TimeoutListener<T> {
        public void onTimeout(ResultHandler<T> handler);
    }

    private static final int DEFAULT_TIMEOUT = 8000; // 8 seconds
    private long mTimeout;
    private ResultHandler<T>.TimeoutTask mTimeoutTask;
    /**
     * Because this timer is static, every handler's timeout task runs on this one timer thread and
     * never on the UI thread.
     */
    private static Timer mTimeoutTimer = new Timer();
    private String msgId;

    private TimeoutListener<T> mTimeoutListener;
    /**
     * When TimeoutTask calls this, it runs on the timer thread, before onError is posted.
     */
    private void notifyTimoutListener() {
        if(mTimeoutListener!=null) {
            mTimeoutListener.onTimeout(this);
        }
    }

    protected Handler _handler;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setTimeoutListener(TimeoutListener<T> listener) {
        this.mTimeoutListener = listener;
    }

    /**
     * Whether we have to use the database or not. Stays true until a result has been received.
     */
    private boolean dbNeeded;

    /**
     * Creates a new instance.
     *
     *
     * @param timeoutMillis the timout of the handler
     */
    public ResultHandler(long timeoutMillis) {
        this.mTimeout = timeoutMillis;
        // new Handler() binds to the Looper of the constructing thread, so the hooks run there.
        this._handler = new Handler();
        // Result and cancel clear this flag, but error does not, so a database result can still
        // arrive after a failure.
        this.dbNeeded = true;
    }

    /**
     * Creates a new instance.
     */
    public ResultHandler() {
        this(DEFAULT_TIMEOUT);
    }

    public long getTimeout() {
        return mTimeout;
    }

    /**
     * Called on UI Thread
     * @param response
     */
    protected void onResult(T response) {
    }

    public final void onServiceResult(final T result) {
        // Once cleared, any later database result is dropped by onServiceDbResult.
        this.dbNeeded = false;
        stopTimeoutDetection();
        _handler.post(new Runnable() {
            public void run() {
                onResult(result);
            }
        });
    }

    /**
     * Called on UI Thread
     * @param response
     */
    protected void onCancelled(T response) {
    }

    public final void onServiceCancelled(final T result) {
        this.dbNeeded = false;
        stopTimeoutDetection();
        _handler.post(new Runnable() {
            public void run() {
                onCancelled(result);
            }
        });
    }

    /**
     * Called on UI Thread
     * @param response
     */
    protected void onDbResult(T response) {
    }

    public final void onServiceDbResult(final T result) {
        // A database answer leaves the timeout running, because it does not end the request.
        if (this.dbNeeded) {
            _handler.post(new Runnable() {
                public void run() {
                    onDbResult(result);
                }
            });
        }
    }

    /**
     * Called on UI Thread
     * @param exception
     */
    protected void onError(Exception exception) {
    }

    public final void onServiceError(final Exception ex) {
        // A timeout also reaches this call, which cancels the running task and so only blocks
        // further runs.
        stopTimeoutDetection();
        _handler.post(new Runnable() {
            public void run() {
                onError(ex);
            }
        });
    }

    public T tryParse(String result) throws JsonParseException, JsonMappingException, IOException {
        System.out.println("fubar abstract tryparse");
        return null;
    }

    private void stopTimeoutDetection() {
        if (mTimeoutTask != null) {
            Log.d(this.getClass().getName(), "Stopping timeout timer for msg "+msgId);
            mTimeoutTask.cancel();
        }
        // Nulled even when no task existed, so a later start always schedules a fresh task.
        mTimeoutTask = null;
    }

    public void startTimeoutDetection() {
        // Restarting first cancels the pending task, so each handler has at most one task pending.
        if (mTimeoutTask != null) {
            stopTimeoutDetection();
        }
        // A timeout of zero or less disables detection; by default, the task fires 8000 ms after
        // this call.
        if (mTimeout > 0) {
            Log.d(this.getClass().getName(), "Starting timeout timer for msg "+msgId);
            mTimeoutTask = new TimeoutTask();
            // A TimerTask cannot be scheduled twice, which is why a new task is created each time.
            mTimeoutTimer.schedule(mTimeoutTask, mTimeout);
        }
    }

    private class TimeoutTask extends TimerTask {

        @Override
        public void run() {
            Log.d(this.getClass().getName(), "Timeout for msg "+msgId);
            notifyTimoutListener();
            onServiceError(new TimeoutException("Request " + msgId + " timed out"));
        }
    }

    public static long getDefaultTimeout() {
        return DEFAULT_TIMEOUT;
    }
}
