package com.fenmerio.osuminiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The widget's jobs (W1-W10), with Robolectric's AppWidgetManager as the home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WidgetTest.ReleasingHost.class)
public class WidgetTest {
    /** Records each id released through deleteAppWidgetId, as "host id:widget id". */
    @Implements(AppWidgetHost.class)
    public static class ReleasingHost extends ShadowAppWidgetHost {
        /**
         * Static, so it outlives a single test; a test that reads it clears it first. The override
         * records the call instead of running the shadow's own deleteAppWidgetId.
         */
        static final List<String> released = new ArrayList<>();

        @Implementation
        protected void deleteAppWidgetId(int appWidgetId) {
            // For example, host 1 releasing widget 5 records "1:5".
            released.add(getHostId() + ":" + appWidgetId);
        }
    }

    Application app;
    /**
     * Set afresh before each test. It binds ids, creates widget views and gives the view last sent
     * for an id.
     */
    ShadowAppWidgetManager host;

    @BeforeClass
    public static void standIn() throws Exception {
        TestSupport.awaitStandIn();
    }

    @After
    public void settle() throws Exception {
        TestSupport.settle();
    }

    @Before
    public void bindPlaceholder() {
        app = RuntimeEnvironment.getApplication();
        host = shadowOf(AppWidgetManager.getInstance(app));
        // The receiver redraws id 0 after broadcasts without a widget id; Android ignores an
        // update of an unbound id, Robolectric's manager throws, so id 0 is bound as a placeholder.
        host.bindAppWidgetId(0, new ComponentName(app, osuRank.class));
    }

    String pref(String key) {
        // Reads through the app's own getter, so values compare as the strings it stores. The
        // waits here treat "0" as a stat not fetched yet.
        return osuRank.getPref(app, key);
    }

    /** The bitmap the widget shows now. */
    Bitmap shown(int id) {
        ImageView image = host.getViewFor(id).findViewById(R.id.widget);
        // The cast expects the widget's ImageView to hold a BitmapDrawable, that is, an image set
        // from a bitmap; any other drawable fails here with ClassCastException.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** The host binds an id and opens configure with it, as a home screen does. */
    configure place() {
        int id = host.createWidget(osuRank.class, R.layout.osu_rank);
        // setup() runs create, start and resume, so the activity's views exist when this returns.
        return Robolectric.buildActivity(configure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
    }

    configure placeFor(String name) throws Exception {
        configure screen = place();
        ((EditText) screen.findViewById(R.id.config_username)).setText(name);
        screen.findViewById(R.id.config_confirm).performClick();
        // Waits for user_id to move off "0", the sign that the fetch stored a player. The extra
        // 300 ms lets work that follows the stored stats deliver too.
        TestSupport.idleUntil(() -> !pref("user_id" + screen.appWidgetId).equals("0"));
        TestSupport.idleFor(300);
        return screen;
    }

    @Test
    public void addingAWidgetFetchesAndDrawsThePlayer() throws Exception {
        configure screen = place();
        int id = screen.appWidgetId;
        screen.findViewById(R.id.config_confirm).performClick();
        // A confirm with the name field still empty must leave the screen open.
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.config_username)).setText("Kanon");
        screen.findViewById(R.id.config_confirm).performClick();
        assertTrue(screen.isFinishing());
        // -1 is Activity.RESULT_OK, which the home screen needs before it keeps the widget.
        assertEquals(-1, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The cached avatar file is the last sign of the fetch that can be polled.
        TestSupport.idleUntil(() -> new File(app.getCacheDir(), "Kanon.png").exists());
        TestSupport.idleFor(300);
        assertEquals("7321.456", pref("pp_raw" + id));
        assertEquals("101", pref("level" + id));
        assertEquals("43", pref("level_progress" + id));
        Bitmap bitmap = shown(id);
        // The bitmap is widget_W wide and a quarter of that high; for example, 640 gives 640 by
        // 160.
        float w = Float.parseFloat(pref("widget_W"));
        assertEquals((int) w, bitmap.getWidth());
        assertEquals((int) (w / 4), bitmap.getHeight());
        // the avatar from s.ppy.sh sits at the left
        int h = bitmap.getHeight();
        // With h = 160 this reads pixel (72, 72), a point the test expects the avatar to cover.
        assertEquals(Color.rgb(60, 120, 220), bitmap.getPixel((int) (0.45f * h), (int) (0.45f * h)));
        // A fresh render from the stored preferences must equal what is shown, so the widget draws
        // from those preferences alone. "" is the normal state; later tests use "error".
        assertTrue(osuRank.renderWidget(id, "", app).sameAs(bitmap));
    }

    /** The configure screen as the widget's edit tap opens it: ACTION_MAIN with the id as data. */
    configure edit(int id) {
        // The id travels as text in the data, for example "12", not as an extra, because the
        // pencil's intent carries it there (see the pencil test).
        Intent tap = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(app, configure.class)).setData(Uri.parse(Integer.toString(id)));
        return Robolectric.buildActivity(configure.class, tap).setup().get();
    }

    void broadcast(String action, int... ids) throws Exception {
        // Ids go in EXTRA_APPWIDGET_IDS, as in the system's own update. Called with no ids, the
        // receiver falls back to id 0.
        app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, osuRank.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        // 100 ms lets the receiver run and its first tasks post; callers wait longer when a
        // download must finish.
        TestSupport.idleFor(100);
    }

    static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Only exact ARGB matches count, so anti-aliased edges in other shades do not.
                // This is why the tests use thresholds such as > 20.
                n += bitmap.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void tappingTheWidgetRefetchesAndItsPencilOpensConfigure() throws Exception {
        int id = placeFor("Kanon").appWidgetId;
        osuRank.setPref(app, "pp_raw" + id, "1");
        host.getViewFor(id).findViewById(R.id.widget_inf).performClick();
        TestSupport.idleUntil(() -> pref("pp_raw" + id).equals("7321.456"));
        host.getViewFor(id).findViewById(R.id.widget_edit).performClick();
        // The pencil must start configure with the id as its data string.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(configure.class.getName(), opened.getComponent().getClassName());
        assertEquals(Integer.toString(id), opened.getDataString());
    }

    @Test
    public void theModeDialogStoresTheModeAndRefetches() throws Exception {
        int id = placeFor("Kanon").appWidgetId;
        configure screen = edit(id);
        screen.findViewById(R.id.config_mode).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("1", pref("mode" + id));
        ImageView icon = screen.findViewById(R.id.config_mode);
        assertEquals(R.drawable.mode_taiko, shadowOf(icon.getDrawable()).getCreatedFromResId());
        TestSupport.idleUntil(() -> pref("pp_raw" + id).equals("2104.2"));
    }

    @Test
    public void thePickedColourFillsTheLevelBar() throws Exception {
        int id = placeFor("Kanon").appWidgetId;
        edit(id).findViewById(R.id.config_color).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is measured only after the looper runs, so its views have a width before the
        // touch.
        shadowOf(Looper.getMainLooper()).idle();
        // full saturation and brightness at the square's top right, hue 0 at the bar's top: red
        View square = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, square.getWidth(), 0, 0));
        picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.toString(Color.RED), pref("color" + id));
        Bitmap bitmap = shown(id);
        // The sample point is 1/64 of the width plus 10 px in and 15/16 of the height down. On a
        // 640 by 160 bitmap that is (20, 150).
        assertEquals(Color.RED, bitmap.getPixel(bitmap.getWidth() / 64 + 10, bitmap.getHeight() * 15 / 16));
    }

    @Test
    public void stylesChangeTheBackgroundTextAndLayout() throws Exception {
        int id = placeFor("Kanon").appWidgetId;
        configure screen = edit(id);
        int[] blank = new int[4];
        for (int style = 0; style < 4; style++) {
            screen.findViewById(R.id.config_style).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(style);
            assertEquals(Integer.toString(style), pref("widgetStyle" + id));
            Bitmap bitmap = shown(id);
            // Samples the top row at 60% of the width, a point the test expects only the
            // background to fill.
            blank[style] = bitmap.getPixel((int) (bitmap.getWidth() * 0.6f), 1);
        }
        assertEquals(Color.argb(125, 0, 0, 0), blank[0]);
        assertEquals(Color.rgb(236, 236, 240), blank[1]);
        // 0 is fully transparent, so style 2 draws no background there.
        assertEquals(0, blank[2]);
        // style 3 draws its own yellow level bar along the bottom
        Bitmap compact = shown(id);
        // x = height + width/8 + 5, y = 0.9 of the height; on a 640 by 160 bitmap that is (245,
        // 144).
        assertEquals(Color.rgb(255, 255, 91), compact.getPixel(compact.getHeight() + compact.getWidth() / 8 + 5, (int) (compact.getHeight() * 0.9f)));

        screen.findViewById(R.id.config_style).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // On light style 1 no pixel is pure black until text style 1 is picked. After that, more
        // than 20 black pixels are expected.
        assertEquals(0, count(shown(id), Color.BLACK));
        screen.findViewById(R.id.config_text_style).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("1", pref("textStyle" + id));
        assertTrue(count(shown(id), Color.BLACK) > 20);
    }

    @Test
    public void theBoxesHideTheAvatarAndShowChangesAgainstTheBaseline() throws Exception {
        int id = placeFor("Kanon").appWidgetId;
        configure screen = edit(id);
        int h = shown(id).getHeight();
        ((CheckBox) screen.findViewById(R.id.avatarToggle)).setChecked(true);
        assertEquals("1", pref("hideavatar" + id));
        // The avatar point sampled by the first test must no longer hold the avatar's colour.
        assertFalse(shown(id).getPixel((int) (0.45f * h), (int) (0.45f * h)) == Color.rgb(60, 120, 220));

        View reset = screen.findViewById(R.id.flucReset);
        ((CheckBox) screen.findViewById(R.id.flucToggle)).setChecked(true);
        assertEquals("1", pref("togglefluc" + id));
        assertEquals(View.VISIBLE, reset.getVisibility());
        // Reset copies the four current stats into the _prev keys, the baseline that later
        // drawings compare against.
        reset.performClick();
        assertEquals("7321.456", pref("pp_raw_prev" + id));
        assertEquals("1234", pref("pp_rank_prev" + id));
        assertEquals("45210", pref("playcount_prev" + id));
        assertEquals("98.1234567", pref("accuracy_prev" + id));
        // reopened through its pencil after another widget was placed, it shows its own boxes
        place();
        configure reopened = edit(id);
        assertTrue(((CheckBox) reopened.findViewById(R.id.avatarToggle)).isChecked());
        assertTrue(((CheckBox) reopened.findViewById(R.id.flucToggle)).isChecked());
        ((CheckBox) screen.findViewById(R.id.flucToggle)).setChecked(false);
        assertEquals(View.INVISIBLE, reset.getVisibility());
    }

    /** Widget 7 drawn with changes shown, its stats against the given baseline. */
    Bitmap againstBaseline(String... previous) {
        // previous must give four values in the order of stats.
        String[][] stats = {{"pp_raw", "5000"}, {"pp_rank", "2000"}, {"playcount", "100"}, {"accuracy", "97"}};
        // widget_W is fixed at 640 so the drawing has a known size without a placed widget.
        osuRank.setPref(app, "widget_W", "640");
        osuRank.setPref(app, "togglefluc7", "1");
        for (int i = 0; i < stats.length; i++) {
            osuRank.setPref(app, stats[i][0] + "7", stats[i][1]);
            osuRank.setPref(app, stats[i][0] + "_prev7", previous[i]);
        }
        return osuRank.renderWidget(7, "", app);
    }

    @Test
    public void changesAreGreenWhenBetterAndRedWhenWorse() {
        // Rank counts as better when its number falls: 2000 against a baseline of 3000 should draw
        // green.
        int green = Color.rgb(103, 158, 54), red = Color.rgb(225, 49, 49);
        Bitmap same = againstBaseline("5000", "2000", "100", "97");
        assertEquals(0, count(same, green) + count(same, red));
        // better: more pp, a smaller rank number, more plays, higher accuracy
        Bitmap up = againstBaseline("4000", "3000", "50", "96");
        assertTrue(count(up, green) > 20);
        assertEquals(0, count(up, red));
        Bitmap down = againstBaseline("6000", "1000", "100", "98");
        assertTrue(count(down, red) > 20);
        assertEquals(0, count(down, green));
    }

    @Test
    public void thePeriodSetsTheNextUpdateAlarm() throws Exception {
        int id = placeFor("Kanon").appWidgetId;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        configure screen = edit(id);
        screen.findViewById(R.id.config_period).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Choice 1 stores "30" under one key shared by all widgets, not per id.
        assertEquals("30", pref("period"));
        long before = System.currentTimeMillis();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
        long at = alarms.peekNextScheduledAlarm().triggerAtTime;
        // The alarm must fall 30 minutes after the broadcast, bounded by the clock read before and
        // after it.
        assertTrue(at >= before + 30 * 60000 && at <= System.currentTimeMillis() + 30 * 60000);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());

        // Disabling, which Android sends when the last widget is removed, must cancel the pending
        // alarm.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertNull(alarms.peekNextScheduledAlarm());

        screen.findViewById(R.id.config_period).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Choice 0 stores "-1", and an update then schedules nothing.
        assertEquals("-1", pref("period"));
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void eachPeriodChoiceIsStoredInMinutesAndUnsetMeansAnHour() throws Exception {
        int id = host.createWidget(osuRank.class, R.layout.osu_rank);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long before = System.currentTimeMillis();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
        // With period never set, the alarm is at least an hour out.
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime >= before + 60 * 60000);

        configure screen = edit(id);
        // Index by index, the minutes stored for each dialog choice.
        String[] minutes = {"-1", "30", "60", "180", "360", "720", "1440"};
        for (int choice = 0; choice < minutes.length; choice++) {
            screen.findViewById(R.id.config_period).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
            assertEquals(minutes[choice], pref("period"));
        }
    }

    @Test
    public void aSystemUpdateRefetchesEveryNamedWidget() throws Exception {
        int named = placeFor("blue moon").appWidgetId;
        assertEquals("blue moon", pref("usernameInput" + named));
        // A widget without a name must not be fetched; its pp_raw keeps the "0" of an unset value.
        int unnamed = host.createWidget(osuRank.class, R.layout.osu_rank);
        osuRank.setPref(app, "pp_raw" + named, "1");
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, named, unnamed);
        TestSupport.idleUntil(() -> pref("pp_raw" + named).equals("4012.9"));
        assertEquals("0", pref("pp_raw" + unnamed));
    }

    @Test
    public void unknownNamesShowTheErrorAndAForcedEmptyDownloadKeepsTheValues() throws Exception {
        configure screen = place();
        int id = screen.appWidgetId;
        ((EditText) screen.findViewById(R.id.config_username)).setText("nobody here");
        ((EditText) screen.findViewById(R.id.config_username)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Passes once the shown image equals a render in the "error" state.
        TestSupport.idleUntil(() -> osuRank.renderWidget(id, "error", app).sameAs(shown(id)));

        int named = placeFor("Kanon").appWidgetId;
        // a stored mode the API refuses gives an empty download
        osuRank.setPref(app, "mode" + named, "%");
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, named);
        TestSupport.idleFor(500);
        // The update broadcast counts as forced, so an empty answer keeps the stored stats and the
        // normal drawing.
        assertEquals("7321.456", pref("pp_raw" + named));
        assertTrue(osuRank.renderWidget(named, "", app).sameAs(shown(named)));
        // a tap is not forced: the same empty download shows the error
        host.getViewFor(named).findViewById(R.id.widget_inf).performClick();
        TestSupport.idleUntil(() -> osuRank.renderWidget(named, "error", app).sameAs(shown(named)));
    }

    @Test
    public void helpAndTheUpdateButton() throws Exception {
        int id = placeFor("Kanon").appWidgetId;
        configure screen = edit(id);
        screen.findViewById(R.id.fab).performClick();
        // The floating button opens a dialog titled Help.
        assertEquals("Help", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        osuRank.setPref(app, "pp_raw" + id, "1");
        screen.findViewById(R.id.config_update).performClick();
        TestSupport.idleUntil(() -> pref("pp_raw" + id).equals("7321.456"));
    }

    @Test
    public void removingAWidgetReleasesItsId() throws Exception {
        int id = host.createWidget(osuRank.class, R.layout.osu_rank);
        ReleasingHost.released.clear();
        // the system names the removed widget in EXTRA_APPWIDGET_ID
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(new ComponentName(app, osuRank.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        TestSupport.idleFor(100);
        // Expects exactly one release: this id, on host id 1.
        assertEquals(List.of("1:" + id), ReleasingHost.released);
    }
}
