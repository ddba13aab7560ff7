package at.ekey.oem.hwservice.bluetooth;

import at.ekey.oem.data.EkeyBtEntity;
import at.ekey.oem.hwservice.handler.ResultHandler;

import java.util.List;

/**
 * A request to the device as the BluetoothManager sends it, kept whole so that it can be sent
 * again once the link is up.
 */
public class BluetoothRequest<T> {
	private BluetoothAction action;
	private String path;
	private List<BluetoothParam> params;
	private EkeyBtEntity entity;
	private ResultHandler<T> handler;
	private boolean sendAppCode;

	public BluetoothRequest(BluetoothAction action, String path, List<BluetoothParam> params, EkeyBtEntity entity,
			ResultHandler<T> handler, boolean sendAppCode) {
		this.action = action;
		this.path = path;
		this.params = params;
		this.entity = entity;
		this.handler = handler;
		this.sendAppCode = sendAppCode;
	}

	public BluetoothAction getAction() {
		return action;
	}

	public String getPath() {
		return path;
	}

	public List<BluetoothParam> getParams() {
		return params;
	}

	public EkeyBtEntity getEntity() {
		return entity;
	}

	public ResultHandler<T> getHandler() {
		return handler;
	}

	public boolean isSendAppCode() {
		return sendAppCode;
	}
}
