/*
 * Runs the app end to end for screenshots, not checks. It launches MainActivity with the launcher
 * intent, looks a name up through the dialog, waits for the rows and draws the whole window into a
 * PNG. It then binds a widget id to the osuRank provider through the shadow widget manager, opens
 * configure for that id, submits the name and saves the bitmap the widget shows. The qualifiers
 * fix the screen size, and so the screenshot's dimensions.
 */
package com.fenmerio.osuminiz;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.FileOutputStream;

/**
 * The start command (mvn test -Pstart): opens the app from the launcher, looks a player up as a
 * user would, and places one widget through the host; screenshots go to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Called before the activity is built, as MainScreenTest does once per class.
        TestSupport.awaitStandIn();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        activity.findViewById(R.id.username).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        ((EditText) dialog.getView()).setText("Kanon");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LinearLayout rows = activity.findViewById(R.id.recentpplayout);
        // Five rows mean the lookup is done; the extra 500 ms lets later updates land before
        // drawing.
        TestSupport.idleUntil(() -> rows.getChildCount() == 5);
        TestSupport.idleFor(500);
        activity.loadingDialog.dismiss();
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        save(shot, "target/main-screen.png");

        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // Binds id 0 to the provider before the widget is created.
        host.bindAppWidgetId(0, new ComponentName(activity, osuRank.class));
        int id = host.createWidget(osuRank.class, R.layout.osu_rank);
        configure configureScreen = Robolectric.buildActivity(configure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        ((EditText) configureScreen.findViewById(R.id.config_username)).setText("Kanon");
        configureScreen.findViewById(R.id.config_confirm).performClick();
        // The per-widget key user_id plus the id reads 0 until configure has stored a user, so the
        // wait ends once it changes.
        TestSupport.idleUntil(() -> !osuRank.getPref(activity, "user_id" + id).equals("0"));
        TestSupport.idleFor(500);
        // The widget's ImageView holds the bitmap that is saved.
        ImageView widget = host.getViewFor(id).findViewById(R.id.widget);
        save(((BitmapDrawable) widget.getDrawable()).getBitmap(), "target/widget.png");
        System.out.println("Screenshots: target/main-screen.png, target/widget.png");
    }

    static void save(Bitmap bitmap, String path) throws Exception {
        // The relative path resolves against the working directory; try-with-resources closes the
        // file even if compress throws.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
