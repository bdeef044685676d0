package tw.com.jalvibex.debugger.scan;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import tw.com.jalvibex.debugger.R;

/**
 * The settings screen: the preferences of res/xml/pref_main.xml, read by the GATT-server page.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_main);
    }
}
