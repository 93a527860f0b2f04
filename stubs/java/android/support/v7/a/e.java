// Stand-in for the support library's activity delegate (AppCompat), which no registry serves under
// this name. It puts content on the activity's own window and hands out a plain MenuInflater;
// the hooks that only an action bar would need do nothing.
package android.support.v7.a;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public class e {
    private final Activity activity;

    private e(Activity activity) {
        this.activity = activity;
    }

    public static e a(Activity activity, Object callback) {
        return new e(activity);
    }

    public MenuInflater a() {
        return new MenuInflater(activity);
    }

    public void a(View view) {
        activity.getWindow().setContentView(view);
    }

    public void a(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().setContentView(view, params);
    }

    public void b(int layoutResID) {
        activity.getWindow().setContentView(layoutResID);
    }

    public void b(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().addContentView(view, params);
    }

    public void a(Bundle savedInstanceState) {}

    public void b(Bundle savedInstanceState) {}

    public void a(Configuration newConfig) {}

    public void a(CharSequence title) {}

    public void b() {}

    public void c() {}

    public void d() {}

    public void e() {}

    public void f() {}
}
