// Stand-in for the remote config service. Its console is the file remote_config.properties in
// stubs/config (on the class path): fetch reads it, activateFetched makes the fetched values
// current, and getString gives a current value, "" for a key it does not hold.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.InputStream;
import java.util.Properties;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private Properties fetched = new Properties();
    private Properties active = new Properties();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /**
     * Ignores the settings, which the library's service applies.
     */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {}

    public Task<Void> fetch(long cacheExpirationSeconds) {
        Properties values = new Properties();
        try (InputStream in = FirebaseRemoteConfig.class.getResourceAsStream("/remote_config.properties")) {
            values.load(in);
            fetched = values;
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Always true here; the library returns false when nothing fetched awaits activation.
     */
    public boolean activateFetched() {
        active = fetched;
        return true;
    }

    public String getString(String key) {
        return active.getProperty(key, "");
    }
}
