// Stand-in for the support library's Toolbar: a horizontal bar that shows the title given to it
// before its own children.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Toolbar extends LinearLayout {
    private TextView title;

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(CharSequence text) {
        if (title == null) {
            title = new TextView(getContext());
            title.setTextColor(Color.WHITE);
            title.setTextSize(20);
            addView(title, 0);
        }
        title.setText(text);
    }
}
