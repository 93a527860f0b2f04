// Stand-in for the task library's task. The stand-in tasks are complete when made, so a listener
// added to one runs at once.
package com.google.android.gms.d;

public class b<T> {
    private final boolean successful;

    public b(boolean successful) {
        this.successful = successful;
    }

    public boolean a() {
        return successful;
    }

    public b<T> a(a<T> listener) {
        listener.a(this);
        return this;
    }
}
