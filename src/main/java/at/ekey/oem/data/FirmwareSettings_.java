/*
 * Gives typed access to the offered-firmware entries in the default shared preferences, the same
 * file BundleSettings uses, so its keys share one namespace with the keys there. Each accessor
 * returns a field bound to a fixed key and default (empty string for text, 0 for the types), and
 * its exists, get, put and remove calls act on that key. edit returns an editor that sets several
 * of the same keys together.
 */
package at.ekey.oem.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.googlecode.androidannotations.api.sharedpreferences.EditorHelper;
import com.googlecode.androidannotations.api.sharedpreferences.IntPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.IntPrefField;
import com.googlecode.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import com.googlecode.androidannotations.api.sharedpreferences.StringPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.StringPrefField;

public final class FirmwareSettings_ extends SharedPreferencesHelper {
    
    public FirmwareSettings_(Context context) {
        super(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public FirmwareSettingsEditor_ edit() {
        return new FirmwareSettingsEditor_(getSharedPreferences());
    }

    /**
     * The keys are literal strings repeated in the editor below; renaming one without the other
     * makes the two address different entries.
     */
    public StringPrefField changeLogSE() {
        return stringField("changeLogSE", "");
    }

    public StringPrefField serialNumberSE() {
        return stringField("serialNumberSE", "");
    }

    public StringPrefField versionNumberSE() {
        return stringField("versionNumberSE", "");
    }

    public IntPrefField typeSE() {
        return intField("typeSE", 0);
    }

    public StringPrefField changeLogFS() {
        return stringField("changeLogFS", "");
    }

    public StringPrefField serialNumberFS() {
        return stringField("serialNumberFS", "");
    }

    public StringPrefField versionNumberFS() {
        return stringField("versionNumberFS", "");
    }

    public IntPrefField typeFS() {
        return intField("typeFS", 0);
    }

    /**
     * Each method returns a field whose setter hands this editor back, so several keys can be
     * chained on one editor.
     */
    public static final class FirmwareSettingsEditor_ extends EditorHelper<FirmwareSettingsEditor_> {

        /**
         * Package-private, so instances come only from FirmwareSettings_.edit.
         */
        FirmwareSettingsEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public StringPrefEditorField<FirmwareSettingsEditor_> changeLogSE() {
            return stringField("changeLogSE");
        }

        public StringPrefEditorField<FirmwareSettingsEditor_> serialNumberSE() {
            return stringField("serialNumberSE");
        }

        public StringPrefEditorField<FirmwareSettingsEditor_> versionNumberSE() {
            return stringField("versionNumberSE");
        }

        public IntPrefEditorField<FirmwareSettingsEditor_> typeSE() {
            return intField("typeSE");
        }

        public StringPrefEditorField<FirmwareSettingsEditor_> changeLogFS() {
            return stringField("changeLogFS");
        }

        public StringPrefEditorField<FirmwareSettingsEditor_> serialNumberFS() {
            return stringField("serialNumberFS");
        }

        public StringPrefEditorField<FirmwareSettingsEditor_> versionNumberFS() {
            return stringField("versionNumberFS");
        }

        public IntPrefEditorField<FirmwareSettingsEditor_> typeFS() {
            return intField("typeFS");
        }

    }

}
