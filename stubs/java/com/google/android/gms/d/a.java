// Stand-in for the task library's completion listener.
package com.google.android.gms.d;

public interface a<T> {
    void a(b<T> task);
}
