// Stand-in for the font library the app registers its asset fonts with: it loads a Typeface from
// an asset and keeps the regular and the bold face for the app.
package com.a.a;

import android.content.Context;
import android.graphics.Typeface;

public class a {
    private static final a instance = new a();
    private Typeface regular;
    private Typeface bold;

    public static a a() {
        return instance;
    }

    public static Typeface a(Context context, String assetPath) {
        return Typeface.createFromAsset(context.getAssets(), assetPath);
    }

    public a a(Typeface typeface) {
        regular = typeface;
        return this;
    }

    public a b(Typeface typeface) {
        bold = typeface;
        return this;
    }
}
