/*
 * Supplies layout inflation and view binding for RelaysFragment. onCreateView inflates
 * fragment_relays when the base class returns no view. onViewCreated then looks up the list and
 * divider inside that root and calls afterViews. builder() creates instances that carry an empty
 * argument bundle.
 */
package at.ekey.oem.gui.screens.homeviewpager;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import at.ekey.oem.R;

public final class RelaysFragment_
        extends RelaysFragment {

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
            contentView_ = inflater.inflate(R.layout.fragment_relays, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding runs after the base onViewCreated, so the views already exist and afterViews
        // sees a non-null mRelayList.
        afterSetContentView_();
    }

    private void afterSetContentView_() {
        mRelayList = ((ListView) findViewById(R.id.fragment_relays_list));
        mDivider = ((RelativeLayout) findViewById(R.id.cell_common_divider));
        afterViews();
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

        public RelaysFragment build() {
            RelaysFragment_ fragment_ = new RelaysFragment_();
            // The fragment always gets an argument bundle, even when it is empty.
            fragment_.setArguments(args_);
            return fragment_;
        }
    }

}
