/*
 * Shows one image at full width in a WebView by wrapping the constructor's postData in a small
 * HTML page, with the starting zoom picked from the screen height. Visibility changes drive the
 * page's lifecycle: going GONE pauses the WebView and its timers and marks it gone, and becoming
 * VISIBLE resumes both after a short wait. Detaching destroys the WebView only when it was marked
 * gone, while destroyWebView clears history, caches and form data before tearing it down.
 */
package at.ekey.oem.util;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import java.lang.reflect.Method;

//This is the View for showing an image inside a WebView
public class AnimationView extends WebView {
	private boolean misThreadRunning;
	private boolean mIsgone = false;

	public AnimationView(Context context, AttributeSet attributes, String postData) {
		super(context, attributes);
		// Get the screen height to choose the initial scale
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int height = size.y;
		getSettings().setUseWideViewPort(true);
		getSettings().setLoadWithOverviewMode(true);
		
		// For example, a screen 1920 pixels tall gets scale 75, 800 gets 50 and 400 gets 36; below
		// 320 no initial scale is set and the WebView default applies.
		if (height > 1280)
			this.setInitialScale(75);
		else if (height >= 480)
			this.setInitialScale(50);
		else if (height >= 320)
			this.setInitialScale(36);
		
		
		// postData goes straight after src= with no quotes added, so the caller must pass a source
		// that is already quoted or has no spaces.
		String pagedata = "<!DOCTYPE html>"+
						  "<html>"+
					      "<body style = \"margin:0;padding:0;text-align:center\">"+
						  "<img style=\"border-style:hidden;border-width:0px;border-color:black;width:100%;\" "+
						  "src= " + postData + " alt=\"page Not Found\">"+
					  	  "</body></html>";
		this.loadDataWithBaseURL(null, pagedata,"text/html", "UTF-8", null);
		
		
		while(misThreadRunning)
		{
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
			
	}
	
	@Override
	public void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		//This is called before the window gone
		if (visibility == View.GONE) {

			try {
				Method mMethod = WebView.class.getMethod( "onPause" );

				mMethod.invoke(this);
			}catch(Exception e) {
				Log.i("onCloseWindow", e.toString());
			}
		
			// pauseTimers and resumeTimers act on every WebView in the process, not just this one.
			pauseTimers();
			misThreadRunning = false;
			mIsgone = true;
		}
		//This is called after the window visible
		else if (visibility == View.VISIBLE) {
			
			try {
				Thread.sleep(200);
				
				Method mMethod = WebView.class.getMethod( "onResume" );
				mMethod.invoke(this);
			}catch(Exception e) {
				Log.i("OnShowWindow", e.toString());
			}
			resumeTimers();
			misThreadRunning = true;
			mIsgone = false;
		}
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Only a view whose last visibility change was to GONE is destroyed here; one detached
		// while visible keeps its WebView.
		if(mIsgone) {
			try {
				misThreadRunning = false;
				destroy();
			} catch(Exception e)
				{
				
				}
			}
	}
	
	
	public void destroyWebView()
	{
		clearHistory();
        // NOTE: clears RAM cache, if you pass true, it will also clear the disk cache.     
        clearCache( true );
        clearFormData();
        loadUrl( "about:blank" );
        onPause();
        removeAllViews();
        pauseTimers();
        destroy();
	}
}
