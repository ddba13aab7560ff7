/*
 * Wraps raw firmware bytes and replaces the JSON form: instead of Jackson output it returns the
 * bytes as text, one ISO-8859-1 character per byte so that every byte value survives, preceded by
 * a newline.
 */
package at.ekey.oem.data;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FirmwareBytes extends EkeyBtEntity {
	/**
	 * Held by reference; setData and getData neither copy nor check for null.
	 */
	private byte[] mData;

	public FirmwareBytes(byte[] data) {
		this.setData(data);
	}

	/**
	 * @return the data
	 */
	@JsonIgnore
	public byte[] getData() {
		return mData;
	}

	/**
	 * @param data
	 *            the data to set
	 */
	public void setData(byte[] data) {
		this.mData = data;
	}

	@Override
	@JsonIgnore
	public String getJsonString() {
		try {
			String jsonS = new String(mData, "ISO-8859-1");
			jsonS = "\n" + jsonS;
			return jsonS;
		} catch (UnsupportedEncodingException e) {
			Log.e(getClass().getName(), "Error while encoding data", e);
			throw new RuntimeException(e);
		}
	}
}
