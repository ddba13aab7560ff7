/*
 * Subclass of RelaysFragment that supplies the layout and binds the views. onCreateView inflates
 * fragment_relays when the parent returns no view. onViewCreated then looks up the list and the
 * divider in that view and calls afterViews. builder() creates instances that carry an empty
 * argument Bundle.
 */
package at.oem.ekey.gui.screens.homeviewpager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import at.oem.ekey.R;

public final class RelaysFragment_
    extends RelaysFragment
{

    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ runs before the parent onCreate; its body is empty.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void afterSetContentView_() {
        mRelayList = ((ListView) findViewById(R.id.fragment_relays_list));
        mDivider = ((RelativeLayout) findViewById(R.id.cell_common_divider));
        // afterViews is called only after both fields are assigned, because it uses mRelayList at
        // once.
        afterViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_relays, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        afterSetContentView_();
    }

    public View findViewById(int id) {
        if (contentView_ == null) {
            // Returns null until onCreateView has stored the content view, so lookups work only
            // from onViewCreated onward.
            return null;
        }
        return contentView_.findViewById(id);
    }

    public static RelaysFragment_ .FragmentBuilder_ builder() {
        return new RelaysFragment_ .FragmentBuilder_();
    }

    private void init_(Bundle savedInstanceState) {
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public RelaysFragment build() {
            RelaysFragment_ fragment_ = new RelaysFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}
