/*
 * Subclass of OpenRelayFragment that hooks into the fragment lifecycle. onCreate runs init_ before
 * the parent's onCreate, and onCreateView keeps the parent's view in contentView_. onViewCreated
 * then calls afterViews, so afterViews always sees a view already in place. Instances come from
 * builder(), which attaches an argument Bundle.
 */
package at.ekey.oem.gui.screens.maintabactivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class OpenRelayFragment_
    extends OpenRelayFragment
{

    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void afterSetContentView_() {
        afterViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        afterSetContentView_();
    }

    /**
     * Looks up views inside the fragment's own view, and returns null before onCreateView has
     * stored one.
     */
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    public static OpenRelayFragment_.FragmentBuilder_ builder() {
        return new OpenRelayFragment_.FragmentBuilder_();
    }

    private void init_(Bundle savedInstanceState) {
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        /**
         * Each call creates a new fragment, but every fragment built here is given this builder's
         * one Bundle object.
         */
        public OpenRelayFragment build() {
            OpenRelayFragment_ fragment_ = new OpenRelayFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }
}
