/*
 * Wraps an HWExceptionEnum in a checked exception. The enum value is its only payload, and its
 * text becomes the exception message.
 */
package at.ekey.oem.hwservice.handler;

import at.ekey.oem.data.enums.HWExceptionEnum;

public class HWException extends Exception {

	/**
	 * Default id.
	 */
	private static final long serialVersionUID = 1L;

	private HWExceptionEnum errorType;
	
	
	public HWException(HWExceptionEnum errorType) {
		super();
		this.errorType = errorType;
	}
	
	/**
	 * Gets the error type.
	 */
	public HWExceptionEnum getErrorType() {
		return errorType;
	}

	/**
	 * Sets the error type.
	 */
	protected void setErrorType(HWExceptionEnum errorType) {
		this.errorType = errorType;
	}

	@Override
	public String getMessage() {
		// The message comes only from errorType, not from any text passed to the superclass.
		return this.errorType.toString();
	}

}
