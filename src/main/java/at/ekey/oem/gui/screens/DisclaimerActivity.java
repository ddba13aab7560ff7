/*
 * Shows a disclaimer page from the app's assets in a web view and offers an OK item that closes
 * the screen. It records the disclaimer as read whenever the screen is destroyed.
 */
package at.ekey.oem.gui.screens;

import android.os.Bundle;
import android.webkit.WebView;

import at.ekey.oem.R;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.gui.base.BaseActivity;

import androidx.appcompat.app.ActionBar;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.OptionsMenu;
import com.googlecode.androidannotations.annotations.ViewById;

/**
 * Shows the disclaimer file from the assets in a web view.
 */

@EActivity(R.layout.activity_disclaimer)
@OptionsMenu(R.menu.menu_ok)
public class DisclaimerActivity extends BaseActivity {
	
	@ViewById(R.id.webview)
	WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	setWithDividerTheme(BundleSettings.getCompany());
        super.onCreate(savedInstanceState);
    }
	
    @AfterViews
    void init(){
		ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        String fileName = getString(R.string.disclaimer_file);
        mWebView.loadUrl("file:///android_asset/" + fileName);
    }
    
    @OptionsItem(R.id.menu_item_ok)
    void onOkClicked(){
    	this.finish();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Runs on every destroy, so leaving by back or through a configuration change also marks
    	// the disclaimer read, not only pressing OK.
    	BundleSettings.setDisclaimerRead(true);
    }

}
