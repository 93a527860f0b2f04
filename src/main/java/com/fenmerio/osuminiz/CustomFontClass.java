package com.fenmerio.osuminiz;

import android.app.Application;

import com.tsengvn.typekit.Typekit;

/**
 * As the Application subclass, onCreate runs once per process, before any activity.
 */
public class CustomFontClass  extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Register the regular and bold asset fonts used across the app
        Typekit.getInstance()
                .addNormal(Typekit.createFromAsset(this, "210Cloud.ttf"))
                .addBold(Typekit.createFromAsset(this, "210Cloud_bold.ttf"));
    }
}
