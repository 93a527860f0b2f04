// Stand-in for the remote config settings and their builder; the stand-in service keeps no setting.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    public static class Builder {
        /**
         * Drops the flag that the library's builder keeps.
         */
        public Builder setDeveloperModeEnabled(boolean developerMode) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
