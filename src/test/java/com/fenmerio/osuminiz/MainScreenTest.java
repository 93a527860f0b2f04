package com.fenmerio.osuminiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @BeforeClass
    public static void standIn() throws Exception {
        TestSupport.awaitStandIn();
    }

    @Test
    public void autoloadFetchesTheSettingsUser() throws Exception {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        settings.edit().putString("auto_username", "Kanon").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout rows = activity.findViewById(R.id.recentpplayout);
        TestSupport.idleUntil(() -> rows.getChildCount() >= 4);
        assertEquals("Kanon", ((TextView) activity.findViewById(R.id.username)).getText().toString());
        assertEquals("7,321 pp", ((TextView) activity.findViewById(R.id.ppraw)).getText().toString());
    }
}
