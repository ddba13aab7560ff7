/*
 * Subclass of UserFragment that supplies the layout and binds the view. onCreateView inflates
 * fragment_user when the parent returns no view. onViewCreated then finds the user list in that
 * view and calls initViews. builder() creates instances that carry an empty argument Bundle.
 */
package at.oem.ekey.gui.screens.homeviewpager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import at.oem.ekey.R;

public final class UserFragment_
    extends UserFragment
{

    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void afterSetContentView_() {
        mList = ((ListView) findViewById(R.id.fragment_user_list));
        // initViews is called only after the lookup, because it sets a click listener on mList and
        // attaches the adapter.
        initViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_user, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        afterSetContentView_();
    }

    public View findViewById(int id) {
        // Returns null until onCreateView has stored the content view, so lookups work only from
        // onViewCreated onward.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    public static UserFragment_ .FragmentBuilder_ builder() {
        return new UserFragment_ .FragmentBuilder_();
    }

    private void init_(Bundle savedInstanceState) {
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public UserFragment build() {
            UserFragment_ fragment_ = new UserFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}
