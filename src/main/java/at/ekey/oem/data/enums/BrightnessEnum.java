package at.ekey.oem.data.enums;

/**
 * Three brightness levels; the unit exchanges them by their ordinal.
 */
public enum BrightnessEnum 
{
	BrightnessOff, 
	BrightnessDimmed, 
	BrightnessOn
}
