/*
 * Subclass that provides the fragment's view and list. onCreateView inflates fragment_fingerscan
 * when the base class returns no view, and onViewCreated looks up the list into mList before
 * calling afterViews. findViewById searches only this inflated view. The builder creates an
 * instance with an empty argument bundle.
 */
package at.ekey.oem.gui.screens.homeviewpager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import at.ekey.oem.R;

public final class FingerscanFragment_
    extends FingerscanFragment
{

    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The empty init step runs before the base onCreate builds the rows.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void afterSetContentView_() {
        mList = ((ListView) findViewById(R.id.fragment_fscanner_list));
        afterViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_fingerscan, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        afterSetContentView_();
    }

    /**
     * Returns null until onCreateView has produced a view.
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

    @SuppressWarnings("unused")
    private void init_(Bundle savedInstanceState) {
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        /**
         * Each call creates a new fragment with the builder's bundle.
         */
        public FingerscanFragment build() {
            FingerscanFragment_ fragment_ = new FingerscanFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}
