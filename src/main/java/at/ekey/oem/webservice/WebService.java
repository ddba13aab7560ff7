/*
 * A process-wide singleton that runs the firmware check and firmware download calls of
 * WebServiceInterface_ on a background executor. It reports back through a ResultHandler. A
 * non-null result goes to onServiceResult, while a null result or any exception goes to
 * onServiceError. The handler therefore runs on the background thread, not the caller's.
 */
package at.ekey.oem.webservice;

import at.ekey.oem.data.FirmwareInfo;
import at.ekey.oem.data.FirmwareUpdate;
import at.ekey.oem.hwservice.handler.ResultHandler;

import com.googlecode.androidannotations.api.BackgroundExecutor;

public class WebService {

	private static WebService instance;

	public static WebService getInstance() {
		if (instance == null) {
			instance = new WebService();
		}

		return instance;
	}

	// region Attributes
	protected WebServiceInterface mWebServiceInterface = new WebServiceInterface_();
	// endregion

	// region Methods
	private WebService() {
	}

	public void getFirmwareInfo(final String serial, final String version, final ResultHandler<FirmwareInfo> handler) {
		BackgroundExecutor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					FirmwareInfo result = mWebServiceInterface.getFirmwareInfo(serial, version);
					if (result == null) {
						throw new Exception();
					}

					handler.onServiceResult(result);
				}
				catch (Exception ex) {
					handler.onServiceError(ex);
				}
			}
		});
	}

	public void getFirmwareUpdate(final String serial, final String version, final ResultHandler<FirmwareUpdate> handler) {
		BackgroundExecutor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					FirmwareUpdate result = mWebServiceInterface.getFirmwareUpdate(serial, version);
					if (result == null) {
						throw new Exception("Result is null");
					}

					// checkHash runs before the handler sees the update, so any exception it
					// throws reaches onServiceError instead of onServiceResult.
					result.checkHash();
					handler.onServiceResult(result);
				}
				catch (Exception ex) {
					handler.onServiceError(ex);
				}
			}
		});
	}

	// endregion
}
