/*
 * Holds a firmware update read from JSON with capitalised keys, skipping unknown keys, and
 * verifies it. The firmware and its hash arrive Base64-encoded. checkHash decodes both, takes the
 * expected SHA-1 digest and some extra bytes out of the hash field, and compares that digest with
 * one computed over the firmware.
 */
package at.ekey.oem.data;

import at.ekey.oem.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Formatter;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.util.ByteArrayBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FirmwareUpdate {
	@JsonProperty(value = "Serial")
	String							serial;

	@JsonProperty(value = "Version")
	int								version;

	@JsonProperty(value = "Result")
	int								result;

	@JsonProperty(value = "Firmware")
	String							firmware;

	@JsonProperty(value = "FirmwareHash")
	String							firmwareHash;

	@JsonProperty(value = "Param")
	String							param;

	@JsonProperty(value = "ParamHash")
	String							paramHash;

	// Getters and Setters ##########################################

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	/**
	 * Decodes the Base64 firmware text again on each call; checkHash relies on it.
	 */
	public byte[] getFirmwareData() {
		return Base64.decode(getFirmware(), 0);
	}

	public String getFirmware() {
		return firmware;
	}

	/**
	 * Formats each byte as two lowercase hex digits, with negative bytes printed unsigned, e.g.
	 * {10, -1} gives "0aff".
	 */
	private static String byteToHex(byte[] raw) {
		Formatter formatter = new Formatter();
		for (byte b : raw) {
			formatter.format("%02x", b);
		}
		String hex = formatter.toString();
		formatter.close();
		return hex;
	}

	public boolean checkHash() {

		byte[] rawHashData = Base64.decode(this.firmwareHash, 0);
		// Anything other than exactly 64 decoded bytes fails the check; only the first 40 are used
		// below.
		if (rawHashData.length != 64) {
			return false;
		}

		// even bytes of the first 40 form the hash, odd bytes are appended to the firmware before hashing
		ByteArrayBuilder hashBuilder = new ByteArrayBuilder();
		ByteArrayBuilder fillBuilder = new ByteArrayBuilder();

		byte[] safeHash;
		byte[] fillBytes;

		try {

			// Indices 0, 2, ..., 38 give the 20 expected digest bytes and 1, 3, ..., 39 the 20
			// fill bytes; 20 is the SHA-1 digest length.
			for (int i = 0; i < 40; i++) {
				if (i % 2 == 0) {
					hashBuilder.append(rawHashData[i]);
				} else {
					fillBuilder.append(rawHashData[i]);
				}
			}

			safeHash = hashBuilder.toByteArray();
			fillBytes = fillBuilder.toByteArray();

		} catch (Exception e) {
			return false;
		} finally {
			hashBuilder.close();
			fillBuilder.close();
		}

		byte[] firmware = getFirmwareData();
		// The firmware followed by the fill bytes, e.g. a 1000-byte image gives 1020 bytes to
		// hash.
		byte[] data = new byte[firmware.length + fillBytes.length];
		System.arraycopy(firmware, 0, data, 0, firmware.length);
		System.arraycopy(fillBytes, 0, data, firmware.length, fillBytes.length);

		byte[] sha1;

		try {
			sha1 = getSHA1(data);
			// Arrays.equals compares length and content, so digests of different lengths never
			// match.
			if (!Arrays.equals(sha1, safeHash)) {
				System.out.println("fubar hash dirty");
				return false;
			}
		} catch (NoSuchAlgorithmException e) {
			System.out.println("fubar hash nosuch");
			return false;
		}

		System.out.println("fubar hash success");
		return true;

	}

	/**
	 * NoSuchAlgorithmException, thrown when no provider offers SHA-1, reaches checkHash, which
	 * returns false.
	 */
	private byte[] getSHA1(byte[] msg) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		digest.update(msg, 0, msg.length);

		return digest.digest();
	}

}
