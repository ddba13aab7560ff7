/*
 * Supplies layout inflation and view binding for UserFragment. onCreateView inflates fragment_user
 * when the base class returns no view, and onViewCreated then finds the list inside that root and
 * calls initViews. builder() creates instances that carry an empty argument bundle.
 */
package at.ekey.oem.gui.screens.homeviewpager;

import android.view.View;
import android.widget.ListView;

import at.ekey.oem.R;

public final class UserFragment_
        extends UserFragment {

    private View contentView_;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        // init_ runs before the base onCreate, but its body is empty.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        // The root view is kept because findViewById searches only inside it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_user, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        afterSetContentView_();
    }

    private void afterSetContentView_() {
        // mList must be assigned before initViews, which sets its listener and adapter.
        mList = ((ListView) findViewById(R.id.fragment_user_list));
        initViews();
    }

    /**
     * Returns null until onCreateView has stored a root view.
     */
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    private void init_(android.os.Bundle savedInstanceState) {
    }

    public static class FragmentBuilder_ {

        private android.os.Bundle args_;

        private FragmentBuilder_() {
            args_ = new android.os.Bundle();
        }

        public UserFragment build() {
            UserFragment_ fragment_ = new UserFragment_();
            // The fragment always gets an argument bundle, even when it is empty.
            fragment_.setArguments(args_);
            return fragment_;
        }
    }

}
