/*
 * Shows the preference screen built from R.xml.preferences; PreferenceActivity saves each edited
 * value to the default shared preferences.
 */
package gap.enekow.dlappse;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The dolly name and the video fps that ConnectionManager and TimelapseFragment read. */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
