package com.fenmerio.osuminiz;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.a.e;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    /**
     * Created on the first getDelegate call and never reset, so all calls share one instance.
     */
    private e delegate;

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams p) {
        getDelegate().b(view, p);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().a();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().d();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().a(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike the other hooks, both delegate calls come before super.onCreate; keep this order.
        getDelegate().f();
        getDelegate().a(savedInstanceState);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delegate is told only after the platform teardown has run.
        getDelegate().e();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().b(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().c();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().b();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().a(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every setContentView overload goes to the delegate instead of PreferenceActivity.
        getDelegate().b(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams p) {
        getDelegate().a(view, p);
    }

    // Lazily creates the delegate that all view and lifecycle calls are forwarded to
    private e getDelegate() {

        if (delegate == null) {
            // The first call, normally from onCreate, creates it with a null second argument.
            delegate = e.a(this, null);
        }
        return delegate;
    }
}
