/*
 * Holds the data for one row of the user list: a header has a null user and the section letter,
 * and a user entry has the letter of the section it belongs to. The RelativeLayout base only takes
 * the Context, because the adapter inflates separate views to display each row.
 */
package at.ekey.oem.gui.screens.homeviewpager.user;

import android.content.Context;
import android.widget.RelativeLayout;

import at.ekey.oem.data.User;

public class UserListItem extends RelativeLayout {

    private User user;
    private char hdr;
    private boolean isHeader;

    public UserListItem(Context context, User user, char hdr, boolean isHeader) {
        super(context);
        this.user = user;
        this.hdr = hdr;
        this.isHeader = isHeader;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean isHeader() {
        return isHeader;
    }

    public void setHeader(boolean isHeader) {
        this.isHeader = isHeader;
    }

    public char getHdr() {
        return hdr;
    }

    public void setHdr(char hdr) {
        this.hdr = hdr;
    }
}
