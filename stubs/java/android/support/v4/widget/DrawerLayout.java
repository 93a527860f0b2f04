// Stand-in for the support library's DrawerLayout: the child laid out with layout_gravity
// start/left is the drawer, hidden until e(gravity) opens it over the content; f closes it and g
// says whether it is open.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (isDrawer(getChildAt(i), Gravity.LEFT)) {
                getChildAt(i).setVisibility(GONE);
            }
        }
    }

    private boolean isDrawer(View child, int gravity) {
        int childGravity = Gravity.getAbsoluteGravity(((LayoutParams) child.getLayoutParams()).gravity, getLayoutDirection());
        return (childGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == (gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    private View drawer(int gravity) {
        for (int i = 0; i < getChildCount(); i++) {
            if (isDrawer(getChildAt(i), gravity)) {
                return getChildAt(i);
            }
        }
        return null;
    }

    public void e(int gravity) {
        drawer(gravity).setVisibility(VISIBLE);
        drawer(gravity).bringToFront();
    }

    public void f(int gravity) {
        drawer(gravity).setVisibility(GONE);
    }

    public boolean g(int gravity) {
        return drawer(gravity).getVisibility() == VISIBLE;
    }
}
