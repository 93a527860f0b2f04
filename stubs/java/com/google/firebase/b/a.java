// Stand-in for the remote config service. Its console is the file remote_config.properties in
// stubs/config (on the class path): fetch reads it, activate makes the fetched values current,
// and a(key) gives a current value, "" for a key it does not hold.
package com.google.firebase.b;

import com.google.android.gms.d.b;

import java.io.InputStream;
import java.util.Properties;

public class a {
    private static final a instance = new a();
    private Properties fetched = new Properties();
    private Properties active = new Properties();

    public static a a() {
        return instance;
    }

    public void a(e settings) {}

    public b<Void> a(long cacheExpirationSeconds) {
        Properties values = new Properties();
        try (InputStream in = a.class.getResourceAsStream("/remote_config.properties")) {
            values.load(in);
            fetched = values;
            return new b<>(true);
        } catch (Exception e) {
            return new b<>(false);
        }
    }

    public boolean b() {
        active = fetched;
        return true;
    }

    public String a(String key) {
        return active.getProperty(key, "");
    }
}
