/*
 * Extends the fragment so that afterViews runs once its view exists: onCreateView keeps the view
 * the superclass inflates, onViewCreated then calls afterViews, and findViewById searches that
 * kept view. A nested builder creates instances that carry an empty arguments bundle.
 */
package at.oem.ekey.gui.screens.maintabactivity;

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
        // init_ runs before the superclass onCreate, and its body is empty.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void afterSetContentView_() {
        afterViews();
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onViewCreated(android.view.View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        afterSetContentView_();
    }

    public View findViewById(int id) {
        // Before onCreateView has stored a view, lookups return null instead of failing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    private void init_(Bundle savedInstanceState) {
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public OpenRelayFragment build() {
            // The builder creates this subclass rather than the base fragment, so the lifecycle
            // hooks above apply.
            OpenRelayFragment_ fragment_ = new OpenRelayFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}
