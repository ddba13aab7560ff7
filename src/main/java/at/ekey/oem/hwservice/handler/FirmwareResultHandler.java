package at.ekey.oem.hwservice.handler;

public class FirmwareResultHandler extends ResultVoidHandler  {
	/**
	 * Called from the service side; the post hands the values to the UI thread so onProgress can
	 * touch views.
	 */
	public final void onServiceProgress(final int total, final int progress) {
		_handler.post(new Runnable() {
			public void run() {
				onProgress(total, progress);
			}
		});
	}

	/**
	 * Is executed whenever the firmware service has updated the progress.
	 *
	 * Runs on the UI thread!
	 * @param total     total amount of packets that need to be transferred
	 * @param progress  current amount of packets that need to be transferred
	 */
	protected void onProgress(int total, int progress) {
	}
}
