/*
 * Keeps one lazily created HWServiceImpl subclass bound to an application context. getInstance_
 * builds it on the first call, and later calls return that same object whatever context they pass.
 */
package at.ekey.oem.hwservice.service;

import android.app.Activity;
import android.content.Context;
import android.view.View;

@SuppressWarnings("unused")
public final class HWServiceImpl_ extends HWServiceImpl {

    private Context context;
    private static HWServiceImpl_ instance;

    public static HWServiceImpl_ getInstance_(Context context) {
        if (instance == null) {
            instance = new HWServiceImpl_(context.getApplicationContext());
            // Not calling init here as it will be called in the constructor
        }
        return instance;
    }

    private void init_() {
        if (context instanceof Activity) {
            Activity activity = ((Activity) context);
        }
    }

    public void rebind(Context context) {
    }

    /**
     * Runs the base constructor first, so the DAOs are fetched before the context is stored and
     * init_ runs.
     */
    private HWServiceImpl_(Context context) {
        super();
        this.context = context;
        init_();
    }

    public View findViewById(int id) {
        return ((Activity) context).findViewById(id);
    }

    public void afterSetContentView_() {
        if (!(context instanceof Activity)) {}
    }

}
