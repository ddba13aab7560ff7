/*
 * Turns a list of users into an alphabetical list view in which a non-clickable letter header
 * comes before each run of names sharing a first letter. initWithUsers builds UserListItem rows:
 * headers carry only the letter, and user rows carry the user and its letter. isEnabled keeps
 * headers from being selected, and getView inflates either a header or a user cell for each row.
 * The delete icon on a user row opens a confirmation dialog and, on OK, passes that user to the
 * owning UserFragment for deletion.
 */
package at.ekey.oem.gui.screens.homeviewpager.user;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.ekey.oem.R;
import at.ekey.oem.data.User;
import at.ekey.oem.gui.screens.homeviewpager.UserFragment;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.util.Util;

import java.util.List;

public class UserListAdapter extends ArrayAdapter<UserListItem> {

    Context mContext;

    UserFragment mFragment;

    public UserListAdapter(Context context, int textViewResourceId, UserFragment fragment) {
        super(context, textViewResourceId);
        mContext = context;
        mFragment = fragment;
    }

    /**
     * Replaces all rows and groups only consecutive users, so callers should pass them sorted by
     * name; e.g. Anna, Alex, Bob gives header A, Anna, Alex, header B, Bob, while Anna, Bob, Alex
     * shows an A header twice.
     */
    public void initWithUsers(List<User> users) {
        this.clear();
        char hdr = ' ';
        for (final User user : users) {
            char firstAlpha = ' ';
            try {
                // A null or empty name throws here, which leaves the letter as a space, so such
                // users sit under a header showing a space.
                firstAlpha = user.getName().toUpperCase().charAt(0);
            } catch (Exception e) {}

            // The first user always gets a header; users without a letter share one too.
            if (this.isEmpty() || hdr != firstAlpha) {
                hdr = firstAlpha;
                UserListItem hdrItem = new UserListItem(mContext, null, hdr, true);
                this.add(hdrItem);
            }
            UserListItem item = new UserListItem(mContext, user, hdr, false);
            this.add(item);
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows report themselves as disabled so that taps and selection skip them.
        return !super.getItem(position).isHeader();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final UserListItem currItem = super.getItem(position);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = null;

        // The child views in each row.
        if (currItem.isHeader()) {
            row = inflater.inflate(R.layout.layout_header, null);
        } else {
            row = inflater.inflate(R.layout.cell_list_user, null);
        }

        // Headers show only their letter; user rows get the name, the picture and the delete
        // action.
        if (currItem.isHeader()) {
            ((TextView)row.findViewById(R.id.layout_header_txt)).setText(String.valueOf(currItem.getHdr()));
        } else {
            TextView tvUser = (TextView)row.findViewById(R.id.cell_list_user_name);
            ImageView iv = (ImageView)row.findViewById(R.id.cell_list_user_userimg);
            ImageView ivDelete = (ImageView)row.findViewById(R.id.cell_list_user_delete);

            ivDelete.setOnClickListener(new View.OnClickListener() {
                // The adapter's context must be an Activity for the dialog; this cast runs when
                // each user row is built, not when the icon is clicked.
                Activity activity = (Activity) getContext();
                @Override
                public void onClick(View v) {
                    Dialogs.showTextOnlyDialog(activity, mContext.getString(R.string.warning),
                            mContext.getString(R.string.warning_user_delete, currItem.getUser().getName()),
                            mContext.getString(R.string.cancel), null, mContext.getString(R.string.ok),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // currItem is captured per row, so OK deletes the user of the
                                    // row whose icon was tapped.
                                    mFragment.deleteUser(currItem.getUser());
                                }
                            });
                }
            });

            // Rows without a user keep the layout's default text and image.
            if (super.getItem(position).getUser() != null){
                tvUser.setText(currItem.getUser().getName());
                Bitmap bmp = currItem.getUser().getImg();
                if (bmp != null) {
                    iv.setImageBitmap(bmp);
                } else {
                    iv.setImageDrawable(getContext().getResources().getDrawable(R.drawable.img_user));
                }
            }
        }
        // Headers and user rows get the same left and right padding of Util.DPI2PX(15), with zero
        // at top and bottom.
        row.setPadding(Util.DPI2PX(15), 0, Util.DPI2PX(15), 0);
        return row;
    }
}
