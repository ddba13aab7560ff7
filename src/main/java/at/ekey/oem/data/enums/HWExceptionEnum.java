/*
 * Maps numeric status codes to named outcomes, from connection failures through HTTP-like results
 * to a deserialization failure. getEnumByValue scans every constant and falls back to Unkown.
 */
package at.ekey.oem.data.enums;

public enum HWExceptionEnum
{
	NoConnection 					 (0),
	ConnectionTimeout 				 (1),
	Ok 								 (200),
	Created 						 (201),
	LastAccessDeleted 				 (202),
	NotFound 						 (401),
	AccessDenied 					 (402),
	AccessBlocked 					 (403),
	MaxReached 						 (405),
	ScanTimeout 					 (406),
	AccessProtected 				 (407),
	PairControlUnitFirst 			 (410),
	EnterCodeOnControlUnit 			 (411),
	NotCompatibleFingerScanner 		 (412),
	FunctionNotAllowed 				 (413),
	CodeIdentical 					 (414),
	DeserializationFailed 			 (600),
	Unkown 							 (666);

	private final int statusCode;

	HWExceptionEnum(int statusCode)
	{
		this.statusCode = statusCode;
	}

	public int getStatusCode() 
	{
		return statusCode;
	}
	
	public static HWExceptionEnum getEnumByValue(int statusCode)
	{
		for(HWExceptionEnum hwee : HWExceptionEnum.values())
		{
			if(hwee.getStatusCode() == statusCode)
			{
				return hwee;
			}
		}
		
		// A code with no constant, such as 404, maps to Unkown and never to null, unlike
		// CompanyEnum.byValue.
		return Unkown;
	}
}
