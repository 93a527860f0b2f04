/*
 * Drives MainActivity under Robolectric the way a user would: each test seeds the two preference
 * stores, opens the activity, clicks views or dialog items, and waits through TestSupport until
 * the expected text or row count appears. The per-mode cache keys end in the mode index, in the
 * icon order standard, taiko, catch, mania, and the selected mode is the icon carrying a colour
 * filter. Helpers build the activity, read texts, flatten a recent-play row into one string and
 * write records in the best-play chain's format, so assertions compare plain strings. awaitStandIn
 * runs once before the class, settle after every test.
 */
package com.fenmerio.osuminiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The main screen's jobs (M1-M10), run as a user runs them against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    @BeforeClass
    public static void standIn() throws Exception {
        TestSupport.awaitStandIn();
    }

    @After
    public void settle() throws Exception {
        TestSupport.settle();
    }

    /**
     * The settings screen's store; auto_username, auto_gamemode and autoload are read from it when
     * the activity starts.
     */
    static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The app's own cache, the private (0) file named variable: names, stats texts and recent-play
     * records per mode.
     */
    static SharedPreferences variables() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("variable", 0);
    }

    /**
     * setup() takes the activity through create, start and resume, so its views can be found and
     * clicked at once.
     */
    static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The layout holding one child per recent-play row.
     */
    static LinearLayout rows(MainActivity activity) {
        return activity.findViewById(R.id.recentpplayout);
    }

    /** Every text in one recent-play row, in drawing order. */
    static String rowText(View view) {
        // TextViews end the recursion, each adding its text and a bar; other leaf views add
        // nothing, so the bars mark field borders. Example: a rank view reading SS and then a
        // title view give SS |title|.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(rowText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** A record as the best-play chain stores it, with the counts 300, 100, 50, miss, katu, geki. */
    static String record(String rank, String mods, int setId, int[] counts, int age, int maxCombo, int combo) {
        // Fields are joined by double backticks and end in a newline. The mods text is shown up to
        // its underscore, and 123 and 4.56 appear in rows as 123pp and 4.56★. A row shows FC when
        // combo equals maxCombo, otherwise combo x /maxCombo x.
        return "Artist``Title``Diff``" + mods + "``123``4.56``" + rank + "``100``0``" + setId + "``" + counts[0] + "``" + counts[1]
                + "``" + counts[2] + "``" + counts[3] + "``" + counts[4] + "``" + counts[5] + "``" + age + "``" + maxCombo + "``" + combo + "``4.56\n";
    }

    /** Loads a name through the username control's dialog, confirmed with OK. */
    static void lookUp(MainActivity activity, String name) {
        // The dialog's view is the EditText; OK submits whatever was typed, an empty string
        // included.
        activity.findViewById(R.id.username).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void openingShowsTheSettingsModeFromCacheAndFetchesTheAutoUser() throws Exception {
        // Mode 2 cache values, which must show with no lookup since autoload is off.
        variables().edit().putString("username", "Kanon").putString("pp_raw2", "1,801 pp").putString("levelprogress2", "55").commit();
        settings().edit().putString("auto_gamemode", "2").putBoolean("autoload", false).commit();
        MainActivity activity = open();
        assertEquals("1,801 pp", text(activity, R.id.ppraw));
        assertEquals(55, ((ProgressBar) activity.findViewById(R.id.pbar)).getProgress());
        // Only the selected mode's icon has a colour filter.
        assertNotNull(((ImageView) activity.findViewById(R.id.mode_ctb)).getColorFilter());
        assertNull(((ImageView) activity.findViewById(R.id.mode_standard)).getColorFilter());
        Bitmap placeholder = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.avatar)).getDrawable()).getBitmap();
        // Before any avatar is fetched a white placeholder bitmap is shown.
        assertEquals(0xFFFFFFFF, placeholder.getPixel(1, 1));
        // Start-up stores the widget size as float text, read back through getPref.
        assertTrue(Float.parseFloat(activity.getPref("widget_W")) > 0);
        assertTrue(Float.parseFloat(activity.getPref("widget_H")) > 0);

        // Second start with autoload on: the auto name is copied into username, and the fetch then
        // fills the pp text.
        settings().edit().putString("auto_gamemode", "0").putBoolean("autoload", true).putString("auto_username", "Rookie").commit();
        MainActivity next = open();
        assertEquals("Rookie", next.getPref("username"));
        TestSupport.idleUntil(() -> text(next, R.id.ppraw).equals("120 pp"));
        assertEquals("Rookie", text(next, R.id.username));
    }

    @Test
    public void lookingUpAPlayerShowsTheStatsSummaryAndRecentPlays() throws Exception {
        MainActivity activity = open();
        lookUp(activity, "kanon");
        // Waits on both, because the rows alone don't show that the mod summary is filled.
        TestSupport.idleUntil(() -> rows(activity).getChildCount() == 5 && text(activity, R.id.mostmod).length() > 0);
        assertTrue(ShadowDialog.getLatestDialog() != null);
        assertEquals("Kanon", text(activity, R.id.username));
        // Stats come formatted with thousands separators, the rank with #, the country rank in
        // brackets.
        assertEquals("7,321 pp", text(activity, R.id.ppraw));
        assertEquals("#1,234", text(activity, R.id.rank));
        assertEquals("(#KR 56)", text(activity, R.id.rank_country));
        assertEquals("98.12%", text(activity, R.id.acc));
        assertEquals("45,210", text(activity, R.id.pc));
        // The level text and the progress bar share the percentage, 43 here.
        assertEquals("101 (43%)", text(activity, R.id.level));
        assertEquals(43, ((ProgressBar) activity.findViewById(R.id.pbar)).getProgress());
        assertEquals("30,123,456,789", text(activity, R.id.rankscore));
        assertEquals("150,123,456,789", text(activity, R.id.totalscore));
        assertEquals("SS : 120 / S : 870 / A : 1400", text(activity, R.id.rankcount));
        assertEquals("300 : 9,876,543\n100 : 456,789\n50 : 34,567", text(activity, R.id.totalhit));
        // best-play summary: HD is on three of the eight best plays
        assertEquals("HD", text(activity, R.id.mostmod));
        assertEquals("(3/8)", text(activity, R.id.mostmod2));
        // Min and max combo over the same best plays, and the full-combo count over their number.
        assertEquals("Min combo : 34\nMax combo : 84", text(activity, R.id.minmaxCombo));
        assertEquals("4", text(activity, R.id.tv_fcCount));
        assertEquals("/8", text(activity, R.id.tv_fcCount_deno));
        // the avatar from a.ppy.sh is shown and cached under the name
        TestSupport.idleUntil(() -> new File(activity.getCacheDir(), "Kanon.png").exists());
        // A pixel colour unlike the white placeholder shows that the fetched image replaced it.
        assertEquals(0xFF3C78DC, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.avatar)).getDrawable()).getBitmap().getPixel(5, 5));
    }

    @Test
    public void recentPlayRowsShowTheScoreAndOpenTheBeatmap() throws Exception {
        MainActivity activity = open();
        activity.findViewById(R.id.username).performClick();
        EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        input.setText("Kanon");
        // The keyboard search action submits just as OK does.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.idleUntil(() -> rows(activity).getChildCount() == 5);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            all.append(rowText(rows(activity).getChildAt(i))).append('\n');
        }
        String text = all.toString();
        // plays within 7 days only: 2, 20, 30, 50 and 100 hours old, not 200 hours or older
        assertFalse(text, text.contains("Midnight Express"));
        assertFalse(text, text.contains("Frost"));
        String first = rowText(rows(activity).getChildAt(0));
        // The star figure is matched loosely, any value starting with 1 to 9; rank, title with
        // mods, age, FC, pp and accuracy are fixed.
        assertTrue(first, first.matches("SS \\|Sakura Drive - Neon Rain \\[Insane\\] HD, DT\\|2 hours ago\\|[1-9][.\\d]*★ FC\\|413pp\\|100.0%\\|"));
        assertTrue(text, text.contains("2 days ago"));
        assertTrue(text, text.contains("4 days ago"));
        // A play short of full combo shows its combo, the map's max and the miss count.
        assertTrue(text, text.contains("56x /96x 2m"));
        // a tap opens the beatmap set's page
        rows(activity).getChildAt(0).performClick();
        // The row tap starts a view intent for the set's page, built from the set id.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://osu.ppy.sh/s/501", page.getDataString());
    }

    @Test
    public void unknownOrEmptyNamesToastAndAnUnplayedModeIsBlank() throws Exception {
        MainActivity activity = open();
        lookUp(activity, "nobody here");
        // An unknown name ends in a toast, and the latest dialog is no longer showing.
        TestSupport.idleUntil(() -> "Can't find that user".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Reset so the next wait can't pass on the first toast.
        ShadowToast.reset();
        lookUp(activity, "");
        TestSupport.idleUntil(() -> "Can't find that user".equals(ShadowToast.getTextOfLatestToast()));

        // "blue moon" has never played catch: its stats stay blank, its other modes load
        activity.findViewById(R.id.mode_ctb).performClick();
        lookUp(activity, "Blue Moon");
        // Waits on the standard summary key (mode 0), so all modes come from this one lookup.
        TestSupport.idleUntil(() -> activity.getPref("mostmod0").equals("NMD"));
        // The shown name is lower case though it was typed capitalized, so it comes from the
        // fetched data.
        assertEquals("blue moon", text(activity, R.id.username));
        assertEquals("", text(activity, R.id.ppraw));
        assertEquals("", text(activity, R.id.acc));
        assertEquals("", text(activity, R.id.level));
        // no mods value repeats among its two standard plays
        activity.findViewById(R.id.mode_standard).performClick();
        // No wait after the switch: standard's data is already cached from the lookup.
        assertEquals("4,013 pp", text(activity, R.id.ppraw));
        assertEquals("NMD", text(activity, R.id.mostmod));
        assertEquals("(0/2)", text(activity, R.id.mostmod2));
    }

    @Test
    public void switchingModesShowsThatModesCacheWithoutNetwork() throws Exception {
        // Only taiko (mode 1) is cached; standard has nothing.
        variables().edit().putString("pp_raw1", "555 pp").putString("username1", "Cached")
                .putString("recentpp1", record("A", "HD_#f1d910", 42, new int[]{90, 10, 0, 0, 0, 0}, -3, 100, 80)).commit();
        // Autoload off, so the screen is built from the cache alone.
        settings().edit().putBoolean("autoload", false).commit();
        MainActivity activity = open();
        activity.findViewById(R.id.mode_taiko).performClick();
        assertEquals("555 pp", text(activity, R.id.ppraw));
        assertEquals("Cached", text(activity, R.id.username));
        assertNotNull(((ImageView) activity.findViewById(R.id.mode_taiko)).getColorFilter());
        assertNull(((ImageView) activity.findViewById(R.id.mode_standard)).getColorFilter());
        // 90 300s and 10 100s read 95.0% here, combo 80 of 100 is not FC, and the HD_ mods text
        // shows as HD.
        assertEquals("A |Artist - Title [Diff] HD|3 hours ago|4.56★ 80x /100x|123pp|95.0%|", rowText(rows(activity).getChildAt(0)));
        activity.findViewById(R.id.mode_standard).performClick();
        // Standard has no cached records, so its list is empty.
        assertEquals(0, rows(activity).getChildCount());
    }

    @Test
    public void accuracyFollowsEachModesFormula() throws Exception {
        // The same kind of record in every mode, only counts and age differ; each row must show
        // its own mode's accuracy formula.
        SharedPreferences.Editor editor = variables().edit();
        editor.putString("recentpp0", record("S", "_#000000", 1, new int[]{95, 4, 1, 0, 0, 0}, 50, 10, 10));
        editor.putString("recentpp1", record("S", "_#000000", 1, new int[]{90, 10, 0, 0, 0, 0}, 24, 10, 10));
        editor.putString("recentpp2", record("S", "_#000000", 1, new int[]{90, 5, 3, 1, 1, 0}, -1, 10, 10));
        editor.putString("recentpp3", record("S", "_#000000", 1, new int[]{40, 3, 1, 1, 5, 50}, 0, 10, 10));
        editor.commit();
        settings().edit().putBoolean("autoload", false).commit();
        MainActivity activity = open();
        int[] icons = {R.id.mode_standard, R.id.mode_taiko, R.id.mode_ctb, R.id.mode_mania};
        // Worked: standard (300*95+100*4+50*1)/(300*100) = 96.5%; taiko (90+10/2)/100 = 95.0%;
        // catch (90+5+3)/(90+5+3+1+1) = 98.0%; mania (300*(50+40)+200*5+100*3+50*1)/(300*100) =
        // 94.5%.
        String[] expected = {"2 days ago|4.56★ FC|123pp|96.5%|", "1 day ago|4.56★ FC|123pp|95.0%|",
                "1 hour ago|4.56★ FC 1m|123pp|98.0%|", "0 hours ago|4.56★ FC 1m|123pp|94.5%|"};
        for (int mode = 0; mode < 4; mode++) {
            // Each icon click rebuilds the rows from that mode's cache.
            activity.findViewById(icons[mode]).performClick();
            String row = rowText(rows(activity).getChildAt(0));
            assertTrue(row, row.endsWith(expected[mode]));
        }
    }

    @Test
    public void thePeriodDialogSetsTheWindowOfRecentPlays() throws Exception {
        // A saved name is needed for the rows to reload after the period changes.
        variables().edit().putString("username", "Kanon").commit();
        MainActivity activity = open();
        activity.findViewById(R.id.tv_datestd).performClick();
        // Cancel keeps the default of 7 days.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("7", text(activity, R.id.tv_datestd));
        activity.findViewById(R.id.tv_datestd).performClick();
        // Item 3 is the 30 day choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("30", text(activity, R.id.tv_datestd));
        // 30 days take in the 200 and 500 hour old plays, not the 1000 hour old one
        TestSupport.idleUntil(() -> rows(activity).getChildCount() == 7);
        // The extra idle shows that no late rows arrive past the seven.
        TestSupport.idleFor(300);
        assertEquals(7, rows(activity).getChildCount());
    }

    @Test
    public void refreshRefetchesTheSavedName() throws Exception {
        variables().edit().putString("username", "Rookie").commit();
        MainActivity activity = open();
        // The saved name isn't shown at start; the view keeps its placeholder text until a fetch.
        assertEquals("username", text(activity, R.id.username));
        activity.findViewById(R.id.refresh).performClick();
        TestSupport.idleUntil(() -> text(activity, R.id.ppraw).equals("120 pp"));
        assertEquals("Rookie", text(activity, R.id.username));
        assertEquals("23 (8%)", text(activity, R.id.level));
        // its best play on a beatmap the API no longer has is left out; the next keeps its own counts
        TestSupport.idleUntil(() -> rows(activity).getChildCount() == 1);
        String row = rowText(rows(activity).getChildAt(0));
        // The kept row's own combo and misses: 21 of 36 with 3 misses.
        assertTrue(row, row.contains("Glass Heart") && row.contains("21x /36x 3m"));
    }

    @Test
    public void theAvatarOpensTheProfileOnceAUserIdIsKnown() {
        MainActivity activity = open();
        // Drops anything the start itself launched, so the first check sees only the avatar tap.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.avatar).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Once a user id is saved, the profile intent carries it.
        activity.savePref("userid", "2001");
        activity.findViewById(R.id.avatar).performClick();
        assertEquals("http://osu.ppy.sh/u/2001", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Draws the window frame by frame, as the screen does, while the drawer slides. */
    static void slide(MainActivity activity) {
        // The canvas size doesn't matter; each frame advances looper time by 16 ms and runs a draw
        // pass, 60 frames covering about 0.96 s of the slide.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void theSideMenuOpensClosesAndNavigates() {
        MainActivity activity = open();
        DrawerLayout drawer = activity.findViewById(R.id.drawerlayout);
        activity.findViewById(R.id.slidemenu).performClick();
        slide(activity);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        assertTrue(activity.findViewById(R.id.sidebar_ln3).isShown());
        activity.findViewById(R.id.slidemenu).performClick();
        slide(activity);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        // Settings opens on top and the main screen stays.
        activity.findViewById(R.id.sidebar_ln3).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());
        // The first item starts the main screen anew and finishes the current one.
        activity.findViewById(R.id.sidebar_ln1).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsAreUsedAtTheNextStart() throws Exception {
        SettingsActivity settingsScreen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settingsScreen.findViewById(android.R.id.list);
        // The settings list holds three preferences; setting them writes the default store read at
        // the next start.
        assertEquals(3, list.getAdapter().getCount());
        ((EditTextPreference) settingsScreen.findPreference("auto_username")).setText("Kanon");
        ((ListPreference) settingsScreen.findPreference("auto_gamemode")).setValue("3");
        // autoload reads true though the test never sets it.
        assertTrue(settings().getBoolean("autoload", false));

        MainActivity activity = open();
        // The next start selects mania (mode 3) and fetches the auto name.
        assertNotNull(((ImageView) activity.findViewById(R.id.mode_mania)).getColorFilter());
        TestSupport.idleUntil(() -> text(activity, R.id.ppraw).equals("3,050 pp"));
        assertEquals("Kanon", text(activity, R.id.username));
    }
}
