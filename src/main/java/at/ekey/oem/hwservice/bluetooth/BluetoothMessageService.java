/*
 * The work runs on three kinds of thread. Callers and manager callbacks use the main thread,
 * connect and write tasks queue on one worker, and each socket has its own reader thread. send
 * queues its handler in mPending before writing, and the reader hands each answer to the oldest
 * handler in that queue. A failed write or the end of the reader's stream counts as a lost link:
 * the remaining handlers get NoConnection, and the service then reconnects if retry is on or tells
 * the manager otherwise. After disconnect, link losses are ignored until connect runs again.
 */
package at.ekey.oem.hwservice.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.handler.ResultHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/*
 * Holds the RFCOMM link to one device: connects off the UI thread, writes each message and hands
 * the answer, read up to EOT, to the message's handler. Answers carry no request id, so they are
 * matched to the requests in the order those were sent.
 */
public class BluetoothMessageService {
    private static final String TAG = BluetoothMessageService.class.getSimpleName();
    // Serial port profile
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int EOT = 0x04;
    // One byte a character, so firmware bytes pass unchanged
    private static final Charset CHARSET = Charset.forName("ISO-8859-1");

    // The service the manager uses now; a replaced service calls nobody back
    private static volatile BluetoothMessageService sCurrent;
    /**
     * Static, so message ids keep rising across every service instance in the process.
     */
    private static int sMsgCount = 0;

    private final BluetoothManager mManager;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    // Connects and writes one after the other
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
	public Thread newThread(Runnable r) {
	    Thread thread = new Thread(r, "BtMessageService");
	    thread.setDaemon(true);
	    return thread;
	}
    });
    // Handlers waiting for an answer, oldest first
    private final LinkedList<ResultHandler<String>> mPending = new LinkedList<ResultHandler<String>>();
    // Handlers that timed out; their late answers are dropped
    private final Set<ResultHandler<String>> mTimedOut = new HashSet<ResultHandler<String>>();

    private BluetoothDevice mDevice;
    /**
     * Written on the worker thread and read on the reader thread and by callers of disconnect.
     */
    private volatile BluetoothSocket mSocket;
    private volatile OutputStream mOut;
    private Thread mReader;
    /**
     * Set by connect and disconnect on the caller's thread and read by onLinkLost on the worker or
     * reader thread.
     */
    private volatile boolean mClosed = false;
    private boolean mRetry = false;

    public BluetoothMessageService(BluetoothManager manager) {
	mManager = manager;
	// The newest service becomes sCurrent at once, so callbacks that an older service has still
	// queued are dropped from then on.
	sCurrent = this;
    }

    // Whether a lost link is connected again by the service itself
    public void setRetry(boolean retry) {
	mRetry = retry;
    }

    public void connect(final BluetoothDevice device) {
	mDevice = device;
	// Clears an earlier disconnect so that link losses are handled again.
	mClosed = false;
	callBack(new Runnable() {
	    public void run() {
		mManager.onConnecting();
	    }
	});

	mWorker.execute(new Runnable() {
	    public void run() {
		try {
		    // Any earlier socket is dropped first, and that socket's reader then ends without
		    // calling onLinkLost.
		    closeSocket();
		    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
		    // mSocket is set under the same lock that closeSocket uses, so a disconnect during the
		    // blocking connect() below can close this socket, and connect() then fails into the
		    // catch.
		    synchronized (BluetoothMessageService.this) {
			mSocket = socket;
		    }
		    // Blocks the worker until the link is up or fails. Sends queued meanwhile wait behind
		    // this task, so they only write after mOut is set.
		    socket.connect();
		    mOut = socket.getOutputStream();
		    // The reader starts before onConnected is posted, so no answer to a first request can
		    // arrive before something is reading.
		    startReader(socket, socket.getInputStream());
		    Log.i(TAG, "connected to " + device.getAddress());
		    callBack(new Runnable() {
			public void run() {
			    mManager.onConnected();
			}
		    });
		} catch (final IOException e) {
		    Log.w(TAG, "connect failed", e);
		    closeSocket();
		    callBack(new Runnable() {
			public void run() {
			    mManager.onBluetoothError(e);
			    mManager.onConnectionLost();
			}
		    });
		}
	    }
	});
    }

    public void send(final String message, final ResultHandler<String> handler) {
	// The id is set on the caller's thread before anything is queued; for example, the third send
	// in the process gets "3".
	handler.setMsgId(String.valueOf(++sMsgCount));
	// A timeout only marks a handler that is still waiting. Its entry stays in mPending, so the
	// late answer still uses that slot and later answers still match their own requests.
	handler.setTimeoutListener(new ResultHandler.TimeoutListener<String>() {
	    public void onTimeout(ResultHandler<String> timedOut) {
		synchronized (mPending) {
		    if (mPending.contains(timedOut)) {
			mTimedOut.add(timedOut);
		    }
		}
	    }
	});

	mWorker.execute(new Runnable() {
	    public void run() {
		synchronized (mPending) {
		    // Added before the write, so an answer that arrives right after the write already
		    // finds its handler.
		    mPending.add(handler);
		}
		// Timing starts when the write is about to happen, so time spent queued behind a slow
		// connect does not count.
		handler.startTimeoutDetection();
		try {
		    if (mOut == null) {
			throw new IOException("not connected");
		    }
		    mOut.write(message.getBytes(CHARSET));
		    mOut.flush();
		} catch (IOException e) {
		    Log.w(TAG, "send failed", e);
		    synchronized (mPending) {
			// Removed first so that failPending, called through onLinkLost, does not also send
			// this handler NoConnection on top of its own exception.
			mPending.remove(handler);
		    }
		    handler.onServiceError(e);
		    onLinkLost();
		}
	    }
	});
    }

    public void disconnect() {
	// Set before the socket is closed, so the reader's end and onLinkLost neither reconnect nor
	// report a loss.
	mClosed = true;
	closeSocket();
	failPending();
    }

    // Reads answers up to EOT and hands each to the oldest waiting handler
    private void startReader(final BluetoothSocket socket, final InputStream in) {
	mReader = new Thread("BtMessageReader") {
	    @Override
	    public void run() {
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		try {
		    int b;
		    // -1 means the far side closed the stream. An IOException, such as the one from
		    // closeSocket closing the socket, also ends the loop.
		    while ((b = in.read()) != -1) {
			answer.write(b);
			if (b == EOT) {
			    deliver(new String(answer.toByteArray(), CHARSET));
			    answer.reset();
			}
		    }
		} catch (IOException e) {
		    Log.i(TAG, "reading stopped: " + e.getMessage());
		}
		// Only the reader of the current socket reports a loss. A reader whose socket was closed
		// or replaced stops without reporting.
		if (socket == mSocket) {
		    onLinkLost();
		}
	    }
	};
	mReader.setDaemon(true);
	mReader.start();
    }

    private void deliver(String answer) {
	ResultHandler<String> handler;
	synchronized (mPending) {
	    handler = mPending.poll();
	    // An answer for a timed-out handler still uses up its slot and is dropped. An answer with
	    // no handler waiting is dropped as well.
	    if (handler == null || mTimedOut.remove(handler)) {
		Log.w(TAG, "answer without request dropped");
		return;
	    }
	}
	// Called outside the lock, on the reader thread.
	handler.onServiceResult(answer);
    }

    private void onLinkLost() {
	if (mClosed) {
	    return;
	}
	// Clearing mSocket here means the reader that is ending does not call onLinkLost a second
	// time.
	closeSocket();
	failPending();
	// Retry reconnects to the device last passed to connect; in that case onConnectionLost is not
	// reported.
	if (mRetry && mDevice != null) {
	    connect(mDevice);
	    return;
	}
	callBack(new Runnable() {
	    public void run() {
		mManager.onConnectionLost();
	    }
	});
    }

    private void failPending() {
	LinkedList<ResultHandler<String>> pending;
	synchronized (mPending) {
	    // Handlers are copied under the lock and called after it is released.
	    pending = new LinkedList<ResultHandler<String>>(mPending);
	    // Timed-out handlers have already had their outcome, so they get no second error.
	    pending.removeAll(mTimedOut);
	    mPending.clear();
	    mTimedOut.clear();
	}
	for (ResultHandler<String> handler : pending) {
	    handler.onServiceError(new HWException(HWExceptionEnum.NoConnection));
	}
    }

    private synchronized void closeSocket() {
	if (mSocket != null) {
	    BluetoothSocket socket = mSocket;
	    // The fields are cleared before close, so a reader that ends because of this close sees
	    // that its socket is no longer current.
	    mSocket = null;
	    mOut = null;
	    try {
		socket.close();
	    } catch (IOException e) {
		Log.w(TAG, "close failed", e);
	    }
	    if (mReader != null) {
		mReader.interrupt();
		mReader = null;
	    }
	}
    }

    // Runs a manager callback on the UI thread, unless this service has been replaced
    private void callBack(final Runnable callback) {
	if (mManager == null) {
	    return;
	}
	Runnable guarded = new Runnable() {
	    public void run() {
		// Checked when the task runs, not when it is posted, so a service replaced in the meantime
		// stays silent.
		if (sCurrent == BluetoothMessageService.this) {
		    callback.run();
		}
	    }
	};
	// On the main thread the callback runs at once instead of after tasks already posted.
	if (Looper.myLooper() == Looper.getMainLooper()) {
	    guarded.run();
	} else {
	    mMainHandler.post(guarded);
	}
    }
}
