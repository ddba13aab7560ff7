/*
 * Pairs a relay with a mutable open flag. The fragment's grid reads the flag to hide the slider
 * while the relay shows as open, and openRelay sets the flag and later clears it.
 */
package at.oem.ekey.gui.screens.maintabactivity;

import at.oem.ekey.data.Relay;

/**
 * Represents one entry in the OpenRelays tab.
 */
class OpenRelayItem {
	
    private Relay mRelay = null;
    private boolean mOpen = false;
	
    public OpenRelayItem(Relay relay, boolean open) {
	mRelay = relay;
	mOpen = open;
    }

    public Relay getRelay() {
	return mRelay;
    }	

    public void setRelay(Relay relay) {
	mRelay = relay;
    }

    public boolean isOpen() {
	return mOpen;
    }	

    public void setOpen(boolean open) {
	mOpen = open;
    }

}
