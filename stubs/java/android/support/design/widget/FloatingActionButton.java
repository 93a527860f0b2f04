// Stand-in for the design library's FloatingActionButton: a round button with a word on it.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * This is a Button that shows text; the library's class is an image button.
 */
public class FloatingActionButton extends Button {
    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(Color.rgb(255, 64, 129));
        setBackground(circle);
        setTextColor(Color.WHITE);
        setAllCaps(false);
    }
}
