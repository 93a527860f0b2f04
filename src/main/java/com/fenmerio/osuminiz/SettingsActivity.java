/*
 * Shows the general preference screen, read from an XML resource, in the AppCompat-backed
 * preference activity.
 */
package com.fenmerio.osuminiz;

import android.os.Bundle;

public class SettingsActivity extends AppCompatPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_general);
    }
}
