/*
 * Declares two no-argument callbacks, for entering and leaving edit search mode.
 */
package at.ekey.oem.interfaces.delegate;

public interface IsInEditSearchMode {

	public void isInEditSearchMode();

	public void isNotInEditSearchMode();
}
