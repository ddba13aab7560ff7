/*
 * Maps company constants to integer codes, which jump from 1 to 10. byValue looks up a constant by
 * its code with a linear scan.
 */
package at.ekey.oem.data.enums;

public enum CompanyEnum 
{
	EKEY(0), 
	SCHUECO(1), 
	OEM(10),
	MSL(11),
	GLUTZ(12),
	BKS(13);
	
	
	private final int value;
	
	private  CompanyEnum(int value) {
	    this.value = value;
	}
	
	public int getValue() {
	    return this.value;
	}
	
	public static CompanyEnum byValue(int value)
	{
		for(CompanyEnum ce : CompanyEnum.values())
		{
			if(ce.getValue() == value)
			{
				return ce;
			}
		}
		
		// A code with no constant, such as 2, gives null rather than an exception.
		return null;
	}
}
