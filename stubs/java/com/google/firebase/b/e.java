// Stand-in for the remote config settings and their builder; the stand-in service keeps no setting.
package com.google.firebase.b;

public class e {
    public static class a {
        public a a(boolean developerMode) {
            return this;
        }

        public e a() {
            return new e();
        }
    }
}
