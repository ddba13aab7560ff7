/*
 * Holds one entry of the user list, which is either a header carrying only a letter or a user row
 * carrying the user and its group's letter.
 */
package at.oem.ekey.gui.screens.homeviewpager.user;

import android.content.Context;
import android.widget.RelativeLayout;

import at.oem.ekey.data.User;

/**
 * Although this is a RelativeLayout, the adapter uses it only as a data holder and inflates
 * separate rows for display.
 */
public class UserListItem extends RelativeLayout {
    private User user;
    private char hdr;
    private boolean isHeader;

    public UserListItem( Context context, User user, char hdr, boolean isHeader) {
        super( context);
        this.user = user;
        this.hdr = hdr;
        this.isHeader = isHeader;
    }

    public User getUser() {
        return user;
    }

    public void setUser( User user) {
        this.user = user;
    }

    public boolean isHeader() {
        return isHeader;
    }

    public void setHeader(boolean header) {
        isHeader = header;
    }

    public char getHdr() {
        return hdr;
    }

    public void setHdr(char hdr) {
        this.hdr = hdr;
    }
}
