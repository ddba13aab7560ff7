/*
 * Mutable pair of a Relay and an open flag, with plain getters and setters; the relay is whatever
 * the constructor received, possibly null.
 */
package at.ekey.oem.gui.screens.maintabactivity;

import at.ekey.oem.data.Relay;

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
