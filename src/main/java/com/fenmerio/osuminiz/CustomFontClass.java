package com.fenmerio.osuminiz;

import android.app.Application;

import com.a.a.a;

/**
 * As the Application subclass, onCreate runs once per process, before any activity.
 */
public class CustomFontClass  extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Register the regular and bold asset fonts used across the app
        a.a()
                .a(a.a(this, "210Cloud.ttf"))
                .b(a.a(this, "210Cloud_bold.ttf"));
    }
}
