package at.ekey.oem.data.enums;

/**
 * Three brightness levels; only BrightnessDimmed is referenced in the code shown here.
 */
public enum BrightnessEnum 
{
	BrightnessOff, 
	BrightnessDimmed, 
	BrightnessOn
}
