/*
 * Turns a list of users into an alphabetical list with letter headers, renders it, and asks the
 * owning UserFragment to delete a user once the user confirms a delete tap. initWithUsers fills
 * the adapter with UserListItem entries, mixing header rows and user rows. getView then picks a
 * layout for each entry, and isEnabled keeps header rows from being selected.
 */
package at.oem.ekey.gui.screens.homeviewpager.user;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.oem.ekey.R;
import at.oem.ekey.data.User;
import at.oem.ekey.gui.screens.homeviewpager.UserFragment;
import at.oem.ekey.gui.widgets.Dialogs;
import at.oem.ekey.util.Util;

import java.util.List;

public class UserListAdapter extends ArrayAdapter<UserListItem> {

    Context mContext;
    UserFragment mFragment;

    public UserListAdapter(Context context, int resource, UserFragment fragment) {
        super(context, resource);
        mContext = context;
        mFragment = fragment;
    }


    /**
     * Rebuilds the whole item list and adds a header entry before each user whose upper-cased
     * first letter differs from the previous user's. The input must already be sorted by name to
     * get one header per letter. For users Anna, anton and Bob, the items are header A, Anna,
     * anton, header B, Bob.
     */
    public void initWithUsers(List<User> users) {
        clear();
        char currentHeader = ' ';

        for (User u : users) {
            char header = ' ';

            // A null or empty name throws here and the exception is swallowed, so the header stays
            // a space.
            try {
                String name = u.getName();
                String buchstabe = name.toUpperCase();
                header = buchstabe.charAt(0);
            } catch (Exception e) {
                /*
                 ignore
                 */
            }

            if (isEmpty() ||
                currentHeader != header){
                add(new UserListItem(mContext, null, header, true));
                currentHeader = header;

            }
            // User rows carry the letter of the group they sit in, while the header rows added
            // above carry a null user.
            add(new UserListItem(mContext, u, currentHeader, false));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserListItem currItem = super.getItem(position);


        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row;

        if (currItem.isHeader()) {
            row = inflater.inflate(R.layout.layout_header, null);
        } else {
            row = inflater.inflate(R.layout.cell_list_user, null);
        }



        // If this is a header, just show a heading
        if (currItem.isHeader()){
            TextView txt = (TextView)row.findViewById(R.id.layout_header_txt);
            txt.setText(String.valueOf(currItem.getHdr()));
        }
        // Otherwise, show other cell ui things are set.
        else {
            TextView name    = (TextView)row.findViewById(R.id.cell_list_user_name);
            ImageView img    = (ImageView)row.findViewById(R.id.cell_list_user_userimg);
            ImageView delete = (ImageView)row.findViewById(R.id.cell_list_user_delete);

            // The cast of getContext() to Activity happens when this listener is built, so the
            // adapter's context must be an Activity. Deletion happens only through the OK button
            // of the warning dialog, and cancel does nothing.
            delete.setOnClickListener(new View.OnClickListener() {

                Activity a = (Activity)getContext();

                @Override
                public void onClick(View v) {

                    Dialogs.showTextOnlyDialog(a,
                            mContext.getString( R.string.warning ),
                            mContext.getString(R.string.warning_user_delete, currItem.getUser().getName() ),
                            mContext.getString( R.string.cancel ), null, mContext.getString( R.string.ok ), new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    mFragment.deleteUser( currItem.getUser() );
                                }
                            } );


                }
            });

            // A user without an image shows the default img_user drawable instead.
            if (currItem.getUser() != null) {
                name.setText(currItem.getUser().getName());

                Bitmap userImg = currItem.getUser().getImg();

                if (userImg != null) {
                    img.setImageBitmap(currItem.getUser().getImg());
                } else {
                    img.setImageDrawable(getContext().getResources().getDrawable(R.drawable.img_user));
                }
            }

        }

        row.setPadding( Util.DPI2PX(15), 0, Util.DPI2PX(15), 0);

        return row;
    }

    /**
     * Header rows return false, so they cannot be clicked or selected in the list.
     */
    @Override
    public boolean isEnabled(int position) {
        UserListItem item  = super.getItem(position);
        return item.isHeader() ? false : true;
    }
}
