/*
 * Shows a player's profile stats and top scores for four game modes, numbered 0 to 3. The data
 * comes from a web API and is cached as strings in the private "variable" preferences file.
 * refreshUserData starts one UserFetchTask per mode. Its get_user reply saves the stats and chains
 * a get_user_best request, whose reply saves per-score values and queues a BeatmapFetchTask for
 * each score inside the chosen period. Each BeatmapFetchTask appends a delimited record to its
 * mode's buffer and saved string, and showRecentPlays turns those records into cards. The screen
 * is redrawn from saved preferences, and the counters queuedBestCount and fetchedBestCount pair
 * queued lookups with their results.
 */
package com.fenmerio.osuminiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.tsengvn.typekit.Typekit;
import com.fenmerio.osuminiz.mods.ModUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * These are set in initViews from asset fonts and applied to the views built here. Because
     * they are static, they stay set after this activity instance ends, until the next initViews
     * call replaces them.
     */
    public static Typeface typefaceLight;
    public static Typeface typefaceLightItalic;
    public static Typeface typefaceSemibold;
    public static Typeface typefaceBold;
    public static Typeface typefaceCloud;
    /**
     * Set to true at the start of every refresh.
     */
    boolean loading;

    /**
     * Every read through this helper returns "0" for a key never saved. Callers treat "0" as
     * "nothing stored", for example for username, userid and recentpp. The modeSelect path instead
     * reads most keys with a default of "", so the two paths can show different text for the same
     * missing key.
     */
    public String getPref(String key) {
        SharedPreferences pref = getSharedPreferences("variable", MODE_PRIVATE);
        return pref.getString(key, "0");
    }
    /**
     * The field initializer and setupRemoteConfig both fetch the same instance, so remoteConfig
     * can be used even before setupRemoteConfig runs.
     */
    private FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    public void setupRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings remoteConfigSettings =
                new FirebaseRemoteConfigSettings.Builder()
                        .build();
        remoteConfig.setConfigSettings(remoteConfigSettings);
        // 43200 seconds, or twelve hours. A fetch inside that window reuses the cached config
        // instead of asking the server again.
        long cacheExpiration = 60 * 60 * 12;
        apiKey = remoteConfig.getString("api");
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Activation makes the fetched values current, so the getString just
                            // below returns them rather than the previous ones.
                            remoteConfig.activateFetched();
                        }
                        // apiKey is assigned in this callback whether or not the check above
                        // passes. Request URLs built before the callback runs use the value
                        // activated last, read above.
                        apiKey = remoteConfig.getString("api");
                    }
                });
    }

    /**
     * commit writes synchronously, so a getPref right after this call sees the new value. Most
     * callers run on the UI thread, and every call waits for its write to finish.
     */
    public void savePref(String what, String save) {
        SharedPreferences pref = getSharedPreferences("variable", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(what, save);
        editor.commit();
    }

    /**
     * Sidebar click handler. sidebar_ln1 starts a fresh MainActivity and finishes this one, so the
     * screen reloads from scratch. sidebar_ln3 opens settings and keeps this activity underneath,
     * so returning restores it as it was.
     */
    public void activity(View v) {
        switch (v.getId()) {
            case R.id.sidebar_ln1:
                Intent mainIntent = new Intent(MainActivity.this, MainActivity.class);
                startActivity(mainIntent);
                finish();
                break;
            case R.id.sidebar_ln3:
                Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(settingsIntent);

                break;

        }
    }

    /**
     * Rebuilds the card list for the current gameMode from the saved "recentpp" string of that
     * mode. Each record is parsed inside its own try. A record that has too few fields or a
     * non-numeric count throws, is caught with no message, and simply gets no card, while the
     * others are still drawn.
     */
    public void showRecentPlays() {
        LinearLayout recentPlayList = (LinearLayout) findViewById(R.id.recentpplayout);
        LinearLayout.LayoutParams recentparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        recentPlayList.setLayoutParams(recentparams);
        // Old cards are removed first, because this runs again after every handled beatmap result
        // and would otherwise stack duplicates.
        recentPlayList.removeAllViews();

        // "0" is both the missing-key default and the value written when a mode's records are
        // reset, so either case leaves the list empty.
        if (!getPref("recentpp" + gameMode).equals("0")) {
            // Records end in "\n". String.split drops trailing empty strings, so the final newline
            // does not produce an empty record.
            String[] records = getPref("recentpp" + gameMode).split("\n");
            DecimalFormat acFormat = new DecimalFormat("#.##");
            for (int cc = 0; cc < records.length; cc++) {
                try {

                    TextView txt = new TextView(MainActivity.this);
                    txt.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (16 * densityScale), getResources().getDisplayMetrics()));
                    recentparams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (20 * densityScale), getResources().getDisplayMetrics());
                    txt.setTypeface(typefaceCloud);
                    txt.setBackgroundResource(R.drawable.shape1);
                    txt.setLayoutParams(recentparams);
                    String[] fields = records[cc].split("``");
                    // Records written by parseBeatmapJson carry twenty fields, numbered 0 to 19.
                    // Fields 7 and 8, the weight percent and the list position, are not read here.
                    if (fields.length > 16) {
                        String artist = fields[0];
                        String title = fields[1];
                        String difficulty = fields[2];

                        String modsString = fields[3];
                        String pp = fields[4];
                        String starsText = fields[5];
                        String rank = fields[6];
                        String beatmapSetId = fields[9];

                        int count300 = Integer.parseInt(fields[10]);
                        int count100 = Integer.parseInt(fields[11]);
                        int count50 = Integer.parseInt(fields[12]);
                        int misses = Integer.parseInt(fields[13]);
                        int katus = Integer.parseInt(fields[14]);
                        int gekis = Integer.parseInt(fields[15]);

                        int time = Integer.parseInt(fields[16]);
                        int maxcombo = Integer.parseInt(fields[17]);
                        int gotcombo = Integer.parseInt(fields[18]);
                        float stars = Float.parseFloat(fields[19]);
                        // accuracy per game mode, scaled by 10000 before rounding to two decimals
                        double acc = 0;
                        if (gameMode == 0) {
                            // Standard scoring, worked example: 90 300s, 8 100s, 2 50s and 0
                            // misses give 27900 * 10000 / 30000 = 9300, which is shown as 93.0.
                            // The float factor makes the division floating-point, so integer
                            // division does not truncate the result.
                            acc = (count300 * 300 + count100 * 100 + count50 * 50) * 10000f / ((count300 + misses + count100 + count50) * 300);
                        } else if (gameMode == 1) {
                            // A 100 counts as half a 300. Worked example: 95 300s, 10 100s and 5
                            // misses give 100 * 10000 / 110 ≈ 9090.9, which is shown as 90.91.
                            acc = (count300 + count100 * 0.5f) * 10000f / (count300 + misses + count100);
                        } else if (gameMode == 2) {
                            // Every caught object counts fully, and katus appear only in the
                            // denominator. Worked example: 200 + 40 + 50 caught, 5 misses and 5
                            // katus give 290 * 10000 / 300 ≈ 9666.7, which is shown as 96.67.
                            acc = (count300 + count100 + count50) * 10000f / (count300 + misses + count100 + count50 + katus);
                        } else {
                            // gekis and 300s are worth 300, katus 200, 100s 100 and 50s 50. All
                            // judged notes weigh 300 in the denominator, so only gekis and 300s
                            // give a full score.
                            acc = (gekis * 300 + count300 * 300 + katus * 200 + count100 * 100 + count50 * 50) * 10000f / ((count300 + (gekis + misses) + katus + count100 + count50) * 300);
                        }
                        // Rounding the scaled value and dividing by 100 keeps two decimals. For
                        // example, 9090.9 becomes 9091 and then 90.91.
                        float roundedAcc = Math.round(acc) / 100f;
                        LinearLayout recentPlay = new LinearLayout(MainActivity.this);
                        // The card's view id is the beatmap set id. A non-numeric id throws here
                        // and drops the record.
                        recentPlay.setId(Integer.parseInt(beatmapSetId));
                        LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Because densityScale cancels the DIP conversion, the card is about 150
                        // pixels tall on any screen density.
                        layoutparam.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (150 * densityScale), getResources().getDisplayMetrics());
                        layoutparam.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (16 * densityScale), getResources().getDisplayMetrics());
                        recentPlay.setLayoutParams(layoutparam);
                        recentPlay.setBackgroundResource(R.drawable.shape1);

                        // A cached thumbnail for this set replaces the shape1 background when
                        // present. Otherwise shape1 stays.
                        File f = new File(getCacheDir() + "/thumbnail_" + beatmapSetId + ".png");
                        if (f.exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                            Drawable dr = new BitmapDrawable(bitmap);
                            recentPlay.setBackground(dr);
                        }
                        LinearLayout actionRanking= new LinearLayout(MainActivity.this);
                        LinearLayout.LayoutParams actionRanking_param = new LinearLayout.LayoutParams(
                                0, LinearLayout.LayoutParams.MATCH_PARENT);
                        // The rank, text and score columns have weights 1.2, 10 and 1.8 with zero
                        // width. They therefore split the card by weight: about 9%, 77% and 14% of
                        // its width.
                        actionRanking_param.weight = 1.2f;
                        actionRanking.setGravity(Gravity.CENTER);
                        actionRanking.setLayoutParams(actionRanking_param);
                        LinearLayout textLayout = new LinearLayout(MainActivity.this);
                        LinearLayout.LayoutParams text_param = new LinearLayout.LayoutParams(
                                0, LinearLayout.LayoutParams.MATCH_PARENT);

                        textLayout.setOrientation(LinearLayout.VERTICAL);
                        text_param.weight = 10f;
                        textLayout.setLayoutParams(text_param);
                        LinearLayout scoreLayout = new LinearLayout(MainActivity.this);
                        LinearLayout.LayoutParams score_param = new LinearLayout.LayoutParams(
                                0, LinearLayout.LayoutParams.MATCH_PARENT);
                        score_param.weight = 1.8f;
                        score_param.gravity = Gravity.RIGHT;
                        scoreLayout.setLayoutParams(score_param);
                        // generateViewId returns ids unused by other views. rankTextId is also
                        // used in the RIGHT_OF rule given to titleText's params.
                        int ppTextId = View.generateViewId();
                        int titleTextId = View.generateViewId();
                        int rankTextId = View.generateViewId();
                        TextView ppText = new TextView(MainActivity.this);
                        TextView titleText = new TextView(MainActivity.this);
                        TextView rankText = new TextView(MainActivity.this);
                        TextView accText = new TextView(MainActivity.this);
                        TextView timeText = new TextView(MainActivity.this);
                        TextView starsComboText = new TextView(MainActivity.this);

                        ppText.setTypeface(typefaceBold);
                        titleText.setTypeface(typefaceCloud);
                        accText.setTypeface(typefaceCloud);
                        rankText.setTypeface(typefaceBold);
                        starsComboText.setTypeface(typefaceLightItalic);

                        // A positive time is an age of at least 48 hours and is shown as whole
                        // days, so 75 becomes 3. Zero or a negative time is an age in hours and is
                        // shown negated, so -30 becomes 30. The singular word goes with a shown 1.
                        if (time > 0) {
                            String textword= time / 24 == 1 ? getString(R.string.day_ago) : getString(R.string.days_ago);
                            timeText.setText(buildColoredText(time / 24 + " " + textword, "#f7a3a3",""));
                        } else {
                            String textword= -time == 1 ? getString(R.string.hour_ago) : getString(R.string.hours_ago);
                            timeText.setText(buildColoredText(-time + " " + textword, "#f7a3a3",""));

                        }
                        timeText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        timeText.setGravity(Gravity.RIGHT);
                        ppText.setId(ppTextId);
                        ppText.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (16 * densityScale), getResources().getDisplayMetrics()));
                        ppText.setText(buildColoredText(pp + "pp","#a6a5e8", "bold"));
                        titleText.setId(titleTextId);
                        // The title line reads "artist - title [difficulty] " followed by the mod
                        // names, each piece in its own color.
                        titleText.setText(buildColoredText(artist + " - " + title + " [","#303632", ""));
                        titleText.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (14 * densityScale), getResources().getDisplayMetrics()));
                        titleText.append(buildColoredText(difficulty,"#ff4081", ""));
                        titleText.append(buildColoredText("] ","#303632", ""));
                        // Field 3 is split on commas, and each piece is cut at its first
                        // underscore. Only the part before the underscore is shown as the mod
                        // name.
                        String[] splitmods = modsString.split(",");
                        rankText.setId(rankTextId);
                        rankText.setText(buildColoredText(rank + " " ,ModUtil.gradeColor(rank), "bold"));


                        for (int mods = 0; mods < splitmods.length; mods++) {

                            String modName = splitmods[mods].split("_")[0];
                            titleText.append(buildColoredText(modName,"#91c2ff","bold"));

                            // A comma goes between mod names but not after the last one.
                            if (mods != splitmods.length - 1) {
                                titleText.append(buildColoredText(",","#91c2ff",""));
                            }
                            // With any mod whose name contains HD, an S or SS grade is redrawn in
                            // #AAAAAA in place of the color from ModUtil.gradeColor.
                            if (modName.contains("HD")) {
                                if (rank.equals("S") || rank.equals("SS")) {
                                    rankText.setText(buildColoredText(rank + " ","#AAAAAA","bold"));
                                }
                            }
                        }


                        rankText.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (30 * densityScale), getResources().getDisplayMetrics()));
                        // SS is drawn at 16 instead of 30, so the two-letter grade takes less
                        // width in the narrow rank column.
                        if (rank.equals("SS") ) {
                                rankText.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (16 * densityScale), getResources().getDisplayMetrics()));
                        }
                        // This one params object is given to both ppText and accText, so both get
                        // the 16-unit top margin.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                16 * densityScale,
                                getResources().getDisplayMetrics()
                        ), 0, 0);
                        ppText.setLayoutParams(params);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                        scoreLayout.setOrientation(LinearLayout.VERTICAL);
                        scoreLayout.addView(ppText);
                        accText.setLayoutParams(params);
                        accText.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (12 * densityScale), getResources().getDisplayMetrics()));
                        accText.setText(buildColoredText(roundedAcc + "%","#303632", ""));
                        scoreLayout.addView(accText);

                        RelativeLayout.LayoutParams rankTextParams =
                                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        rankTextParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (8 * densityScale), getResources().getDisplayMetrics());

                        rankText.setLayoutParams(rankTextParams);
                        actionRanking.addView(rankText);
                        RelativeLayout.LayoutParams titleTextParams =
                                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        titleText.setLayoutParams(titleTextParams);
                        titleTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
                        titleTextParams.addRule(RelativeLayout.RIGHT_OF, rankTextId);
                        LinearLayout titleLayout = new LinearLayout(MainActivity.this);
                        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                        titleLayoutParams.weight = 2f;
                        titleLayout.setLayoutParams(titleLayoutParams);
                        titleLayout.addView(titleText);

                        LinearLayout infoLayout = new LinearLayout(MainActivity.this);
                        LinearLayout.LayoutParams infoLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                        infoLayoutParams.weight = 1f;
                        infoLayoutParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (16 * densityScale), getResources().getDisplayMetrics());
                        infoLayout.setGravity(Gravity.RIGHT);
                        infoLayout.setLayoutParams(infoLayoutParams);

                        RelativeLayout timeLayout = new RelativeLayout(MainActivity.this);
                        RelativeLayout.LayoutParams timeTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        timeTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        timeText.setLayoutParams(timeTextParams);
                        RelativeLayout.LayoutParams starsComboTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        timeTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        starsComboText.setLayoutParams(starsComboTextParams);
                        // "#.##" drops trailing zeros: 5.236 is shown as "5.24★ " and 5.0 as "5★
                        // ".
                        starsComboText.setText(buildColoredText(""+ acFormat.format(stars) + "★ " , "#cebd00",""));
                        // gotcombo is the player's combo and maxcombo is the beatmap's max_combo
                        // from field 17. When they are equal, the card shows FC. Otherwise it
                        // shows, for example, "512x /730x".
                        if (gotcombo == maxcombo) {
                            starsComboText.append(buildColoredText("FC","#ee7423","bold"));
                        } else {
                            starsComboText.append(buildColoredText(gotcombo + "x /" + maxcombo + "x" , "#bdbeae",""));
                        }
                        // The miss count is shown only when it is not zero, for example " 3m".
                        if (misses != 0) {
                            starsComboText.append(buildColoredText(" " + misses + "m" ,"#f74e4e",""));
                        }


                        // Both texts sit in one RelativeLayout. timeText is aligned to the right
                        // edge, and starsComboText fills the same box from the left.
                        timeLayout.addView(timeText);
                        timeLayout.addView(starsComboText);
                        infoLayout.addView(timeLayout);

                        textLayout.addView(titleLayout);
                        textLayout.addView(infoLayout);

                        recentPlay.addView(actionRanking);
                        recentPlay.addView(textLayout);
                        recentPlay.addView(scoreLayout);
                        txt.append(buildColoredText(rank + " ",ModUtil.gradeColor(rank),"bold"));
                        txt.append(artist + " - " + title + " [");
                        txt.append(buildColoredText(difficulty,"#ff4081",""));
                        txt.append("] ");
                        txt.append("\n");
                        txt.append(buildColoredText(pp + "pp","#9492dc","bold"));
                        txt.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (12 * densityScale), getResources().getDisplayMetrics()));
                        txt.append(buildColoredText(" | ","#000000",""));
                        txt.append("(" + acFormat.format(roundedAcc) + "%)");
                        txt.append(buildColoredText(" | ","#000000",""));
                        txt.append(buildColoredText("★","#ffba34",""));
                        txt.append(buildColoredText(starsText,"#000000",""));
                        // The listener captures this record's fields array, so each card opens the
                        // page of its own beatmap set id in a browser.
                        recentPlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("http://osu.ppy.sh/s/" + fields[9]));
                                startActivity(intent);
                            }
                        });

                        // A card is added only if every step above succeeded. An exception
                        // anywhere earlier leaves it out.
                        recentPlayList.addView(recentPlay);

                    }

                } catch (Exception e) {
                }



            }
        }
    }
    int pendingRequests = 0;
    /**
     * Layout click handler that reloads all four modes.
     */
    public void btnclick(View v) {
        refreshUserData();
    }
    /**
     * Clears per-fetch state and starts one get_user request for each mode from 0 to 3. Each reply
     * chains a best-scores request, which in turn queues one beatmap lookup per score within the
     * chosen period. The per-mode arrays hold 100 entries, matching limit=100 on that request;
     * bestIndexes holds 400, as the four modes share one queue.
     */
    public void refreshUserData() {
        // Clears the per-score mods and ranks so the coming best-score replies fill them fresh.
        for (int cc2 = 0; cc2 < 100; cc2++) {
            bestEnabledMods[cc2] = 0;
            bestRanks[cc2] = "";
        }
        // The name sent to the API is whatever was saved last, by setUsername, onCreate or an
        // earlier get_user reply.
        username = getPref("username");
        recentPpText.setText("");
        for (int pp3 = 0; pp3 < 4; pp3++) {
            // Each mode's buffer starts empty, so parseBeatmapJson appends only this refresh's
            // records.
            recentPpBuffers[pp3] = "";
        }
        // Both counters restart at 0. The first lookup queued after this writes bestIndexes[0],
        // and the first result handled reads it.
        fetchedBestCount = 0;
        pendingRequests = 0;
        for (int cc2 = 0; cc2 < 100; cc2++) {
            bestIndexes[cc2] = 0;
            beatmapIds[cc2] = 0;
        }
        queuedBestCount = 0;
        loading = true;
        try {
            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
            for (int i = 0; i < 4; i++) {
                // The username is URL-encoded as UTF-8, so "a b" is sent as "a+b". requestUrl is
                // overwritten on each pass, but each task receives its own copy of the string in
                // the array.
                requestUrl = "https://osu.ppy.sh/api/get_user?k=" + apiKey + "&u=" + URLEncoder.encode(username, "UTF-8") + "&m=" + i + "&type=string&event_days=30";
                // execute() uses AsyncTask's serial executor, so the four get_user requests run
                // one after another. Their get_user_best follow-ups use the thread pool instead.
                new UserFetchTask().execute(new String[]{requestUrl, String.valueOf(i), "get_user"});
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Click handler for the four mode icons. It clears every icon's tint, dims the chosen one with
     * halfdim and sets gameMode. It then redraws all stats from the keys saved for that mode and
     * rebuilds the card list. It makes no network request, so it shows only what the last refresh
     * saved. An unknown view falls back to mode 0.
     */
    public void modeSelect(View v) {
        ((ImageView) findViewById(R.id.mode_standard)).clearColorFilter();
        ((ImageView) findViewById(R.id.mode_taiko)).clearColorFilter();
        ((ImageView) findViewById(R.id.mode_ctb)).clearColorFilter();
        ((ImageView) findViewById(R.id.mode_mania)).clearColorFilter();
        switch(v.getId()) {
            case R.id.mode_standard:
                gameMode = 0;
                ((ImageView) findViewById(R.id.mode_standard)).setColorFilter(getResources().getColor(R.color.halfdim));
                break;
            case R.id.mode_taiko:
                gameMode = 1;
                ((ImageView) findViewById(R.id.mode_taiko)).setColorFilter(getResources().getColor(R.color.halfdim));
                break;
            case R.id.mode_ctb:
                gameMode = 2;
                ((ImageView) findViewById(R.id.mode_ctb)).setColorFilter(getResources().getColor(R.color.halfdim));
                break;
            case R.id.mode_mania:
                gameMode = 3;
                ((ImageView) findViewById(R.id.mode_mania)).setColorFilter(getResources().getColor(R.color.halfdim));
                break;
            default:
                gameMode = 0;
                ((ImageView) findViewById(R.id.mode_standard)).setColorFilter(getResources().getColor(R.color.halfdim));
                break;
        }

        SharedPreferences pref2 = getSharedPreferences("variable", MODE_PRIVATE);
        ppRawText.setText(pref2.getString("pp_raw" + gameMode, ""));
        usernameText.setText(pref2.getString("username" + gameMode, "username"));
        playcountText.setText(pref2.getString("playcount" + gameMode, ""));
        accuracyText.setText(pref2.getString("accuracy" + gameMode, ""));
        rankText.setText(pref2.getString("pp_rank" + gameMode, ""));
        // This line goes through getPref, so a missing country rank shows "0", while the other
        // lines here default to "".
        rankCountryText.setText(getPref("pp_countryRank"+ gameMode));
        totalHitText.setText(getString(R.string.main_hit300) + " : " + pref2.getString("hit300" + gameMode, "") + "\n" +
                getString(R.string.main_hit100) + " : " + pref2.getString("hit100" + gameMode, "") + "\n" +
                getString(R.string.main_hit50) + " : " + pref2.getString("hit50" + gameMode, ""));
        levelText.setText(pref2.getString("levelall" + gameMode, ""));
        // levelprogress is saved as a whole-number string such as "37". parseInt reads it, and the
        // missing-key default is "0".
        levelBar.setProgress(Integer.parseInt(pref2.getString("levelprogress" + gameMode, "0")));
        rankedScoreText.setText(pref2.getString("ranked_score" + gameMode, ""));
        totalScoreText.setText(pref2.getString("total_score" + gameMode, ""));
        rankCountText.setText("SS : " + pref2.getString("count_rank_ss" + gameMode, "")
                + " / S : " + pref2.getString("count_rank_s" + gameMode, "") + " / A : " + pref2.getString("count_rank_a" + gameMode, ""));
        recentPpText.setText(pref2.getString("recentpp" + gameMode, ""));
        mostModText.setText(pref2.getString("mostmod" + gameMode, ""));
        mostModCountText.setText(pref2.getString("mostmodcount" + gameMode, ""));
        minMaxComboText.setText(getString(R.string.main_mincombo) + " : " + pref2.getString("mincombo" + gameMode, "") + "\n" + getString(R.string.main_maxcombo) + " : "
                + pref2.getString("maxcombo" + gameMode, ""));
        fcCountText.setText(pref2.getString("perfect" + gameMode, ""));
        // The denominator is the number of best scores returned for the mode.
        fcCountDenoText.setText("/" + pref2.getString("length_userbest" + gameMode, ""));
        showRecentPlays();
    }

    /**
     * A click routed here has no effect.
     */
    public void none(View v) {}

    /**
     * Set by setupRemoteConfig and read each time a request URL is built, so a URL built before
     * the config fetch completes carries the earlier value.
     */
    static String apiKey;
    /**
     * The mode shown on screen, 0 to 3, matching the mode_standard, mode_taiko, mode_ctb and
     * mode_mania icons. It is also the suffix of every per-mode preference key.
     */
    int gameMode = 0;
    /**
     * Scratch field overwritten by every request builder. Each task receives the URL string at
     * launch, so a later overwrite does not change a running request.
     */
    String requestUrl = "";
    /**
     * One record string per mode. It is set to "" by refreshUserData, appended to by
     * parseBeatmapJson and saved after every append.
     */
    String[] recentPpBuffers = new String[4];
    /**
     * Only best scores at most this many days old get beatmap lookups and cards. ppPeriod sets it
     * to 1, 3, 7 or 30.
     */
    int bestPpPeriodDays = 7;

    ImageView avatarView;
    TextView usernameText;
    TextView accuracyText;
    TextView playcountText;
    TextView rankText;
    TextView rankCountryText;
    TextView totalHitText;

    TextView levelText;
    TextView rankedScoreText;
    TextView totalScoreText;
    TextView rankCountText;

    TextView ppRawText;
    TextView playcountLabel;
    TextView accuracyLabel;

    TextView mostModText;
    TextView mostModCountText;

    TextView minMaxComboText;
    TextView recentPpText;
    TextView fcCountText;
    TextView fcCountDenoText;
    ProgressBar levelBar;
    /**
     * "#" prints whole numbers only, so 37.0 becomes "37".
     */
    DecimalFormat integerFormat;
    /**
     * Counts lookups queued since the last refresh and gives the next free slot in bestIndexes.
     */
    int queuedBestCount = 0;
    /**
     * Counts beatmap results handled since the last refresh, including dropped ones, and picks the
     * bestIndexes slot read by the next result.
     */
    int fetchedBestCount = 0;
    /**
     * Indexed by position in the best list. A non-zero entry marks a score inside the period that
     * still needs a lookup. handleUserResponse zeroes the array on every reply.
     */
    int[] beatmapIds = new int[100];
    int currentMods;
    /**
     * Holds list position plus one for each queued lookup, in queue order. The size of 400 allows
     * 100 per mode across all four modes.
     */
    int[] bestIndexes = new int[400];
    String[] bestRanks = new String[100];

    int userId = 0;
    String username = "";
    String currentRank;
    DrawerLayout drawerLayout;
    /**
     * "#,##0" groups thousands with the default locale's separator, for example 1234567 becomes
     * "1,234,567".
     */
    DecimalFormat groupedFormat;
    int[] bestEnabledMods = new int[100];
    ProgressDialog loadingDialog;

    /**
     * Fraction of the current level as a whole percent, for example 37 for level 98.37.
     */
    double levelProgress;
    Point screenSize;
    float densityScale;
    String[] permissions = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Downloads the avatar in the background. On the UI thread it copies the avatar into a new
     * ARGB bitmap of the same size, saves it as a PNG named after the saved username in the cache
     * directory, and loads that file into the avatar view. params[0] is the view and params[1] the
     * URL. Only the URL is read.
     */
    private class AvatarTask extends AsyncTask {
        /**
         * Any failure returns null, which makes post clear the avatar image.
         */
        protected Bitmap download(Object... params) {
            String requestUrl = params[1].toString();
            Bitmap output = null;
            try {
                InputStream in = new URL(requestUrl).openStream();
                output = BitmapFactory.decodeStream(in);
                in.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return output;
        }
        protected void post(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            ImageView avatarImageView = (ImageView) findViewById(R.id.avatar);
            if (bitmap != null) {
                Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                        bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                Paint paint = new Paint();
                Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                RectF rectF =  new RectF(rect);
                paint.setAntiAlias(true);
                // The canvas is cleared to transparent, and then a light grey rectangle with zero
                // corner radius is drawn over the whole area. With SRC_IN, the avatar's pixels are
                // kept only where that rectangle is, so the copy shows the full image.
                canvas.drawARGB(0, 0, 0, 0);
                paint.setColor(Color.LTGRAY);
                canvas.drawRoundRect(rectF, 0, 0, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bitmap, rect, rect, paint);
                File path = getCacheDir();
                String filename = getPref("username") + ".png";
                File file = new File(path, filename);
                try {
                    file.createNewFile();
                    FileOutputStream ostream = new FileOutputStream(file);
                    // PNG is lossless, so the quality value 90 has no effect.
                    output.compress(Bitmap.CompressFormat.PNG, 90, ostream);
                    ostream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The image is read back from the saved file, so what is shown matches what
                // initViews loads at the next start.
                File f = new File(getCacheDir() + "/"+ getPref("username") + ".png");
                if (f.exists()) {
                    Bitmap bitmap2 = BitmapFactory.decodeFile(f.getAbsolutePath());
                    avatarImageView.setImageBitmap(bitmap2);
                }
            } else {
                avatarImageView.setImageBitmap(null);
            }
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return download(params);
        }
        @Override
        protected void onPostExecute(Object result) {
            post((Bitmap) result);
        }
    }

    /**
     * Request code 1 is the one checked in onRequestPermissionsResult. Below API 23, permissions
     * are granted at install, so no request is made.
     */
    private void requestStoragePermissions(String[] listOfPermission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(listOfPermission, 1);
        }
    }
    /**
     * Loads the fonts, finds the views, applies typefaces and fills the mode 0 stats from cache.
     * It must run after setContentView and before modeSelect, which writes to the views found
     * here.
     */
    private void initViews() {
        Typekit.getInstance().addNormal(Typekit.createFromAsset(this, "210Cloud.ttf"))
                .addBold(Typekit.createFromAsset(this, "210Cloud_bold.ttf"));
        typefaceLight = Typeface.createFromAsset(getAssets(), "OpenSans-Light.ttf");
        typefaceLightItalic = Typeface.createFromAsset(getAssets(), "OpenSans-LightItalic.ttf");
        typefaceSemibold = Typeface.createFromAsset(getAssets(), "OpenSans-Semibold.ttf");
        typefaceBold = Typeface.createFromAsset(getAssets(), "210Cloud_bold.ttf");
        typefaceCloud = Typeface.createFromAsset(getAssets(), "210Cloud.ttf");
        avatarView = (ImageView) findViewById(R.id.avatar);
        usernameText = (TextView) findViewById(R.id.username);
        accuracyText = (TextView) findViewById(R.id.acc);
        playcountText = (TextView) findViewById(R.id.pc);
        accuracyLabel = (TextView) findViewById(R.id.acctxt);
        playcountLabel = (TextView) findViewById(R.id.pctxt);
        rankText = (TextView) findViewById(R.id.rank);
        rankCountryText = (TextView) findViewById(R.id.rank_country);

        totalHitText = (TextView) findViewById(R.id.totalhit);
        levelText = (TextView) findViewById(R.id.level);
        rankedScoreText = (TextView) findViewById(R.id.rankscore);
        totalScoreText = (TextView) findViewById(R.id.totalscore);
        rankCountText = (TextView) findViewById(R.id.rankcount);

        ppRawText = (TextView) findViewById(R.id.ppraw);
        mostModText = (TextView) findViewById(R.id.mostmod);
        mostModCountText = (TextView) findViewById(R.id.mostmod2);
        minMaxComboText = (TextView) findViewById(R.id.minmaxCombo);
        recentPpText = (TextView) findViewById(R.id.recentpp);
        fcCountText = (TextView) findViewById(R.id.tv_fcCount);
        fcCountDenoText = (TextView) findViewById(R.id.tv_fcCount_deno);
        levelBar = (ProgressBar) findViewById(R.id.pbar);

        usernameText.setTypeface(typefaceBold);
        playcountLabel.setTypeface(typefaceCloud);
        accuracyLabel.setTypeface(typefaceCloud);
        playcountText.setTypeface(typefaceCloud);
        accuracyText.setTypeface(typefaceCloud);
        rankText.setTypeface(typefaceLight);
        rankCountryText.setTypeface(typefaceLight);
        ppRawText.setTypeface(typefaceCloud);
        mostModText.setTypeface(typefaceCloud);
        mostModCountText.setTypeface(typefaceCloud);
        rankedScoreText.setTypeface(typefaceCloud);
        totalScoreText.setTypeface(typefaceCloud);
        levelText.setTypeface(typefaceCloud);
        rankCountText.setTypeface(typefaceCloud);
        totalHitText.setTypeface(typefaceCloud);
        minMaxComboText.setTypeface(typefaceCloud);
        recentPpText.setTypeface(typefaceCloud);
        fcCountText.setTypeface(typefaceCloud);
        fcCountDenoText.setTypeface(typefaceCloud);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerlayout);

        // Cached stats are shown only when a username has been saved and the "notify_1" preference
        // is exactly "1". Otherwise the list area shows the prompt to enter a username.
        if (!getPref("username").equals("0") && getPref("notify_1").equals("1")) {
            usernameText.setText(getPref("username"));
            playcountText.setText(getPref("playcount0"));
            accuracyText.setText(getPref("accuracy0"));
            rankText.setText(getPref("pp_rank0"));
            rankCountryText.setText(getPref("pp_countryRank0"));
            ppRawText.setText(getPref("pp_raw0"));
            mostModText.setText(getPref("mostmod0"));
            mostModCountText.setText(getPref("mostmodcount0"));
            rankedScoreText.setText(getPref("ranked_score0"));
            totalScoreText.setText(getPref("total_score0"));
            levelText.setText(getPref("levelall0"));
            rankCountText.setText("SS : " + getPref("count_rank_ss0") + " / S : " + getPref("count_rank_s0") + " / A : " + getPref("count_rank_a0"));
            totalHitText.setText(getString(R.string.main_hit300) + " : " + getPref("hit3000") + "\n" +
                    getString(R.string.main_hit100) + " : " + getPref("hit1000") + "\n" +
                    getString(R.string.main_hit50) + " : " + getPref("hit500"));
            minMaxComboText.setText(getString(R.string.main_mincombo) + " : " + getPref("mincombo0") + "\n" + getString(R.string.main_maxcombo) + " : " + getPref("maxcombo0"));
            fcCountText.setText(getPref("perfect0"));
            fcCountDenoText.setText("/" + getPref("length_userbest0"));
        } else {
            recentPpText.setText(getString(R.string.main_input_username_here));
        }

        // The avatar file is written by AvatarTask under the saved username. If no such file
        // exists, the white drawable is shown.
        File avatarFile = new File(getCacheDir() + "/"+ getPref("username") + ".png");
        if (avatarFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
            avatarView.setImageBitmap(bitmap);
        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.white);
            avatarView.setImageBitmap(bitmap);
        }
        ((TextView) findViewById(R.id.txt2)).setTypeface(typefaceCloud);
        ((TextView) findViewById(R.id.txt3)).setTypeface(typefaceCloud);
        ((TextView) findViewById(R.id.txt4)).setTypeface(typefaceCloud);
        ((TextView) findViewById(R.id.txt5)).setTypeface(typefaceCloud);
        ((TextView) findViewById(R.id.txt6)).setTypeface(typefaceCloud);
        ((TextView) findViewById(R.id.txt7)).setTypeface(typefaceCloud);
        ((TextView) findViewById(R.id.txt8)).setTypeface(typefaceCloud);
        ((TextView) findViewById(R.id.txt10)).setTypeface(typefaceCloud);
        ((TextView) findViewById(R.id.txt11)).setTypeface(typefaceCloud);
        ((TextView) findViewById(R.id.txt12)).setTypeface(typefaceCloud);
        ((TextView) findViewById(R.id.txt13)).setTypeface(typefaceCloud);
        ((TextView) findViewById(R.id.tv_datestd)).setTypeface(typefaceCloud);
        ((TextView) findViewById(R.id.toolbar_txt1)).setTypeface(typefaceLight);
        ((TextView) findViewById(R.id.toolbar_txt2)).setTypeface(typefaceSemibold);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // userid is saved only from a get_user reply that has pp_raw, so "0" means no
                // profile to open yet.
                if ( !getPref("userid").equals("0"))
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("http://osu.ppy.sh/u/" + getPref("userid")));
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Each instance does two downloads in the background, the beatmap file for a star rating and
     * the beatmap JSON. It then builds one record on the UI thread. The fields below are set in
     * doInBackground and read in onPostExecute on the same instance.
     */
    public class BeatmapFetchTask extends AsyncTask {
        /**
         * The lines are joined with no separator, which does not affect JSON parsing. A non-200
         * status or any exception returns "", which later fails to parse and drops the record.
         */
        private String fetchRaw(String urlString) {
            StringBuilder response = new StringBuilder();
            try {
                URL url = new URL(urlString);
                HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
                httpconn.setConnectTimeout(20000);
                httpconn.setReadTimeout(20000);
                if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedInputStream input = new BufferedInputStream(httpconn.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            input, "UTF-8"));
                    String strLine = null;
                    while ((strLine = reader.readLine()) != null) {
                        response.append(strLine);
                    }
                    input.close();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            return response.toString();
        }

        String beatmapRank;
        String coloredMods;
        String modeKey;
        int enabledMods;
        String beatmapUrl;
        String beatmapPosition;
        int weightPercent;
        double starRating;
        OsuCalc.DiffCalc diffCalc;

        protected String downloadBeatmap(Object... params) {
            // This text is returned only if reading the parameters throws. It is not JSON, so
            // parseBeatmapJson drops it.
            String beatmapText = "Json Download Failed";
            try {
                // Parameters as queued in handleUserResponse: 0 is the get_beatmaps URL, 1 the
                // rank, 2 enabled_mods, 3 the mode, 4 the list position and 5 the beatmap id.
                modeKey = params[3].toString();
                enabledMods = Integer.parseInt(params[2].toString());
                beatmapRank = params[1].toString();
                beatmapUrl = params[0].toString();
                beatmapPosition = params[4].toString();
                try {
                    // The beatmap file is downloaded and parsed first so a star rating can be
                    // computed. A failure here is only logged, starRating keeps its default of 0
                    // and the JSON lookup below still runs.
                    InputStream instream = new URL("https://osu.ppy.sh/osu/" + params[5].toString()).openStream();
                    try {
                        OsuCalc.Beatmap map = null;
                        BufferedReader r = null;
                        try {
                            r = new BufferedReader(new InputStreamReader(instream));
                            OsuCalc.Parser parser = new OsuCalc.Parser();
                            map = parser.parse(r);
                        } catch (IOException controlEx) {
                            controlEx.printStackTrace();
                        } finally {
                            try {
                                if (r != null) {
                                    // total becomes the star rating written into the record.
                                    diffCalc = new OsuCalc.DiffCalc().calc(map, enabledMods);
                                    starRating = diffCalc.total;
                                    r.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        instream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // The JSON lookup runs after the beatmap download, so each task makes two network
                // calls in sequence.
                beatmapText = fetchRaw(beatmapUrl);
            } catch (Exception e) {
            }
            return beatmapText;
        }
        /**
         * Builds one record from the beatmap JSON and the counts stored for the matching best
         * score, appends it to this mode's buffer, saves it and redraws. Any failure, including a
         * non-JSON or empty response, drops the record without a message; fetchedBestCount still
         * moves on to the next queued score.
         */
        protected void parseBeatmapJson(String textOfJson) {
            try {
                JSONArray jArray = new JSONArray(textOfJson);
                JSONObject jObject = jArray.getJSONObject(0);
                // The parsed value is not used, but a missing or non-numeric difficultyrating
                // throws here and drops the record.
                Float.parseFloat(jObject.getString("difficultyrating"));
                DecimalFormat df = new DecimalFormat("#.##");
                // The weight is 0.95 raised to the list position, as a percent: position 0 gives
                // 100 and position 10 gives round(59.87) = 60.
                weightPercent = (int) Math.round(100 * Math.pow(0.95f, Double.parseDouble(beatmapPosition)));
                beatmapRank = ModUtil.normalizeGrade(beatmapRank);

                // bestIndexes holds list position plus one, and fetchedBestCount counts the
                // records stored so far. This call therefore reads the counts of the n-th queued
                // score for the n-th result handled. The pairing relies on results being handled
                // in queue order, which the serial executor behind execute() gives, and on every
                // earlier result, dropped or not, having reached the increment in finally.
                float pp = Float.parseFloat(getPref("best_pp"+ modeKey + "_"
                        + (bestIndexes[fetchedBestCount] - 1)));
                int count300 = Integer.parseInt(getPref("300s" + modeKey + "_"
                        + (bestIndexes[fetchedBestCount] - 1)));
                int count100 = Integer.parseInt(getPref("100s" + modeKey + "_"
                        + (bestIndexes[fetchedBestCount] - 1)));
                int count50 = Integer.parseInt(getPref("50s" + modeKey + "_"
                        + (bestIndexes[fetchedBestCount] - 1)));
                int misses = Integer.parseInt(getPref("misses" + modeKey + "_"
                        + (bestIndexes[fetchedBestCount] - 1)));
                int katus = Integer.parseInt(getPref("katus" + modeKey + "_"
                        + (bestIndexes[fetchedBestCount] - 1)));
                int gekis = Integer.parseInt(getPref("gekis" + modeKey + "_"
                        + (bestIndexes[fetchedBestCount] - 1)));
                int time = Integer.parseInt(getPref("achieved" + modeKey + "_"
                        + (bestIndexes[fetchedBestCount] - 1)));
                int gotcombo = Integer.parseInt(getPref("got_combo" + modeKey + "_"
                        + (bestIndexes[fetchedBestCount] - 1)));
                // Math.round on a float rounds halves up, so 123.5 is stored as 124.
                int flpp = Math.round(pp);
                String artist = jObject.getString("artist");
                String title = jObject.getString("title");
                String difficulty = jObject.getString("version");
                String maxcombo = jObject.getString("max_combo");

                coloredMods = ModUtil.modsToColoredString(enabledMods);
                // Appends one record per fetched score in the layout showRecentPlays reads back:
                // twenty fields joined by two backticks, one record per line. Field 3 is the text
                // ModUtil.modsToColoredString gives for the enabled_mods value, field 4 the pp
                // rounded to an integer, field 5 the star rating to two decimals and field 19 the
                // unrounded rating. A value containing two backticks or a newline would shift or split the
                // record.
                recentPpBuffers[Integer.parseInt(modeKey)] = recentPpBuffers[Integer.parseInt(modeKey)] + artist + "``"
                        + title + "``" + difficulty + "``" +  coloredMods + "``" + flpp + "``" + df.format(starRating) + "``"
                        + beatmapRank + "``"
                        + weightPercent  + "``" + beatmapPosition + "``" + jObject.getString("beatmapset_id") + "``"
                        + count300 + "``" + count100 + "``" + count50 + "``" + misses + "``" + katus + "``" + gekis + "``" + time + "``" + maxcombo + "``" + gotcombo + "``" + starRating + "\n";
                // Saving before redrawing lets showRecentPlays read the new record. The redraw
                // shows the current gameMode, so a record for another mode is saved but not
                // displayed until that mode is selected.
                savePref("recentpp" + modeKey, recentPpBuffers[Integer.parseInt(modeKey)]);
                showRecentPlays();
            } catch (Exception e) {
            } finally {
                fetchedBestCount++;
            }
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return downloadBeatmap(params);
        }
        @Override
        protected void onPostExecute(Object result) {
            parseBeatmapJson((String) result);
        }
    }

    /**
     * Wraps the text in a color span and adds a bold span only when type is "bold"; any other
     * type, such as "", gives color only. Color.parseColor throws on a string it cannot read, so
     * every color passed here must be a valid color string such as "#RRGGBB".
     */
    private SpannableStringBuilder buildColoredText( String s, String color, String type) {
        SpannableStringBuilder i = new SpannableStringBuilder(s);
        i.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (type .equals("bold"))
            i.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return i;
    }
    /**
     * type and mode are set in doInBackground from the launch parameters and read in
     * onPostExecute, so one instance handles exactly one request.
     */
    private class UserFetchTask extends AsyncTask {
        String type;
        int mode;
        /**
         * Uses 5-second timeouts, against 20 seconds for beatmap lookups. On an exception it shows
         * a toast and returns what was read so far, usually "".
         */
        private String fetchRaw(String urlString) {
            StringBuilder response = new StringBuilder();
            try {
                URL url = new URL(urlString);
                HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
                httpconn.setConnectTimeout(5000);
                httpconn.setReadTimeout(5000);
                if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedInputStream input = new BufferedInputStream(httpconn.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            input, "UTF-8"));
                    String strLine = null;
                    while ((strLine = reader.readLine()) != null) {
                        response.append(strLine);
                    }
                    input.close();
                }
            }
            catch(Exception e) {
                // a toast has to be shown from the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "An error occured while receiving data. Try again later", Toast.LENGTH_SHORT).show();
                    }
                });
                e.printStackTrace();
            }
            return response.toString();
        }
        protected String fetchUserJson(String... params) {
            // Returned only if reading the parameters throws. Parsing it as JSON then fails and
            // reaches the error branch of handleUserResponse.
            String textOfJson = "Json Download Failed";
            try {
                type = params[2];
                mode = Integer.parseInt(params[1]);
                textOfJson = fetchRaw(params[0]);
            } catch (Exception e) {}
            return textOfJson;
        }
        protected void handleUserResponse(String textOfJson) {
            // The loading dialog opens with the mode 0 user response, unless the activity is
            // finishing. The mode 3 best-scores response closes it, as do an unknown name and a
            // failed response.
            if (mode == 0 && type == "get_user" && !isFinishing()) {
                loadingDialog.show();
            }
            if (mode == 3 && type == "get_user_best") {
                loadingDialog.dismiss();
            }
            try {
                // beatmapIds is zeroed on every reply, get_user included. Replies are handled one
                // at a time on the UI thread, so each best-scores reply fills and queues from a
                // clean array.
                for (int cc3 = 0; cc3 < 100; cc3++) {
                    beatmapIds[cc3] = 0;
                }

                switch(type)
                {
                    case "get_user":
                        // The API answers "[]" for an unknown name, which takes the
                        // widget_cantfind branch below.
                        if (!textOfJson.equals("[]"))
                        {
                            JSONArray jArray = new JSONArray(textOfJson);
                            int len = jArray.length();
                            for (int i = 0; i < len; i++) {
                                JSONObject jObject = jArray.getJSONObject(i);
                                // A player with no pp_raw in this mode gets blank stats.
                                // levelprogress is set to "0" so the later parseInt still works,
                                // and the username is still stored.
                                if (jObject.isNull("pp_raw")) {
                                    savePref("pp_raw" + mode, "");
                                    savePref("accuracy" + mode, "");
                                    userId = Integer.parseInt(jObject.getString("user_id"));
                                    savePref("ranked_score" + mode, "");
                                    savePref("total_score" + mode, "");
                                    savePref("pp_rank" + mode, "");
                                    savePref("pp_countryRank" + mode, "");
                                    savePref("pp_raw" + mode, "");
                                    savePref("username" + mode, jObject.getString("username"));
                                    savePref("playcount" + mode, "");
                                    savePref("hit300" + mode, "");
                                    savePref("hit100" + mode, "");
                                    savePref("levelprogress" + mode, "0");
                                    savePref("hit50" + mode, "");
                                    savePref("levelall" + mode, "");
                                    savePref("count_rank_ss" + mode, "");
                                    savePref("count_rank_s" + mode, "");
                                    savePref("count_rank_a" + mode, "");
                                } else {
                                    int flpp = Math.round(Float.parseFloat(jObject.getString("pp_raw")));
                                    // Worked example: level 98.37 gives wholeLevel 98 and a
                                    // fraction of about 0.37. The fraction times 100 is rounded to
                                    // 37, so "98 (37%)" and "37" are saved.
                                    double wholeLevel = Math.floor(Double.parseDouble(jObject.getString("level")));
                                    levelProgress = Double.parseDouble(jObject.getString("level")) - wholeLevel;
                                    levelProgress = Math.round(levelProgress * 100);
                                    savePref("pp_raw" + mode, jObject.getString("pp_raw"));
                                    double accuracyValue = Double.parseDouble(jObject.getString("accuracy"));
                                    DecimalFormat acFormat = new DecimalFormat("#.##");
                                    // "#.##" keeps up to two decimals, so 98.7654 is saved as
                                    // "98.77%".
                                    savePref("accuracy" + mode, acFormat.format(accuracyValue) + "%");
                                    userId = Integer.parseInt(jObject.getString("user_id"));
                                    savePref("userid", jObject.getString("user_id"));
                                    savePref("ranked_score" + mode, groupedFormat.format(Long.parseLong(jObject.getString("ranked_score"))));
                                    savePref("total_score" + mode, groupedFormat.format(Long.parseLong(jObject.getString("total_score"))));
                                    savePref("pp_rank" + mode, "#" + groupedFormat.format(Integer.parseInt(jObject.getString("pp_rank"))));
                                    // Saved as "(#", then the country field, a space, the grouped
                                    // country rank and ")". For example, country "AB" and rank
                                    // 1234 give "(#AB 1,234)".
                                    savePref("pp_countryRank" + mode, "(#" + jObject.getString("country") + " " + groupedFormat.format(Integer.parseInt(jObject.getString("pp_country_rank"))) + ")");
                                    // This second write replaces the raw value saved above with
                                    // the rounded, grouped one, for example "6543.21" becomes
                                    // "6,543 pp".
                                    savePref("pp_raw" + mode, groupedFormat.format(flpp) + " pp");
                                    savePref("username" + mode, jObject.getString("username"));
                                    // The shared "username" key takes the name as the API returns
                                    // it. Later refreshes and the avatar file name use that
                                    // spelling.
                                    savePref("username",jObject.getString("username"));
                                    savePref("playcount" + mode, groupedFormat.format(Integer.parseInt(jObject.getString("playcount"))));
                                    savePref("hit300" + mode, groupedFormat.format(Long.parseLong(jObject.getString("count300"))));
                                    savePref("hit100" + mode, groupedFormat.format(Long.parseLong(jObject.getString("count100"))));
                                    savePref("hit50" + mode, groupedFormat.format(Long.parseLong(jObject.getString("count50"))));
                                    savePref("levelall" + mode, integerFormat.format(wholeLevel) + " (" + integerFormat.format(levelProgress) + "%)");
                                    savePref("levelprogress" + mode, "" + integerFormat.format(levelProgress));
                                    savePref("count_rank_ss" + mode, jObject.getString("count_rank_ss"));
                                    savePref("count_rank_s" + mode, jObject.getString("count_rank_s"));
                                    savePref("count_rank_a" + mode, jObject.getString("count_rank_a"));
                                }
                            }
                            // Only the mode 0 reply starts the avatar download, using the user id
                            // from the last object in the reply.
                            if (mode == 0) {
                                String avatarUrl = "https://a.ppy.sh/" + userId;
                                AvatarTask avatarTask = new AvatarTask();
                                // The thread pool lets the avatar download run alongside the
                                // requests on the serial queue.
                                avatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, avatarView, avatarUrl);
                            }
                            requestUrl = "https://osu.ppy.sh/api/get_user_best?k=" + apiKey + "&u=" + URLEncoder.encode(username, "UTF-8") + "&m="
                                    + mode + "&limit=100&type=string";
                            // Best-score requests use the thread pool, so they do not wait behind
                            // the remaining get_user requests on the serial executor.
                            new UserFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{requestUrl, Integer.toString(mode), "get_user_best"});
                            // Views are updated only when this reply's mode is the one on screen.
                            // Other modes stay in preferences until modeSelect shows them.
                            if (gameMode == mode) {
                                ppRawText.setText(getPref("pp_raw"+ mode));
                                usernameText.setText(getPref("username" + mode));
                                playcountText.setText(getPref("playcount" + mode));
                                accuracyText.setText(getPref("accuracy" + mode));
                                rankText.setText(getPref("pp_rank" + mode));
                                rankCountryText.setText(getPref("pp_countryRank" + mode));
                                totalHitText.setText(getString(R.string.main_hit300) + " : " + getPref("hit300" + gameMode) + "\n" +
                                        getString(R.string.main_hit100) + " : " + getPref("hit100" + gameMode) + "\n" +
                                        getString(R.string.main_hit50) + " : " + getPref("hit50" + gameMode));
                                levelText.setText(getPref("levelall" + mode));
                                levelBar.setProgress(Integer.parseInt(getPref("levelprogress" + gameMode)));
                                rankedScoreText.setText(getPref("ranked_score" + mode));
                                totalScoreText.setText(getPref("total_score" + mode));
                                rankCountText.setText("SS : " + getPref("count_rank_ss" + mode) + " / S : " + getPref("count_rank_s" + mode) + " / A : " + getPref("count_rank_a" + mode));
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.widget_cantfind), Toast.LENGTH_SHORT).show();
                            loadingDialog.dismiss();

                        }

                        break;
                    case "get_user_best":
                        // The reply is parsed before the "[]" check, so an empty or failed
                        // response throws here and goes to the error branch.
                        JSONArray jArray = new JSONArray(textOfJson);
                        int len = jArray.length();
                        Date now = new Date(System.currentTimeMillis());
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        if (!textOfJson.equals("[]")) {
                            int mostmodmax = 0;
                            int perfects = 0;
                            int missCount = 0;
                            // Starting at 10000 lets the first score lower the minimum. If every
                            // combo is above 10000, 10000 is saved.
                            int mincombo = 10000;
                            int maxcombo = 0;
                            // store the best scores and mark those set within the chosen period
                            for (int i = 0; i < len; i++) {
                                JSONObject jObject = jArray.getJSONObject(i);

                                bestEnabledMods[i] = jObject.getInt("enabled_mods");
                                bestRanks[i] = jObject.getString("rank");
                                savePref("best_pp" + mode + "_" + i, jObject.getString("pp"));
                                savePref("300s" + mode + "_" + i, jObject.getString("count300"));
                                savePref("100s" + mode + "_" + i, jObject.getString("count100"));
                                savePref("50s" + mode + "_" + i, jObject.getString("count50"));
                                savePref("misses" + mode + "_" + i, jObject.getString("countmiss"));
                                savePref("katus" + mode + "_" + i, jObject.getString("countkatu"));
                                savePref("gekis" + mode + "_" + i, jObject.getString("countgeki"));
                                // got_combo is the player's combo on the score. The card compares
                                // it with the beatmap's max_combo.
                                savePref("got_combo" + mode + "_" + i, jObject.getString("maxcombo"));
                                // The date is parsed as UTC whatever the device's zone. A date
                                // that does not match "yyyy-MM-dd HH:mm:ss" throws and ends the
                                // whole handler through the catch at the bottom, so nothing after
                                // it is saved.
                                Date apiDate = sdf.parse(jObject.getString("date"));
                                // The API's clock is UTC+8, so the time parsed as UTC is moved
                                // eight hours earlier to give the real instant.
                                Date playedAt = new Date(apiDate.getTime() - (3600000 * 8));

                                mincombo = Math.min(mincombo, Integer.parseInt(jObject.getString("maxcombo")));
                                maxcombo = Math.max(maxcombo, Integer.parseInt(jObject.getString("maxcombo")));
                                // perfects sums the per-score perfect flags and missCount sums
                                // the misses. They are saved as "perfect" and "countmiss".
                                perfects += jObject.getInt("perfect");
                                missCount = jObject.getInt("countmiss") + missCount;
                                // Whole days, truncated: 7 days 23 hours counts as 7 and passes a
                                // 7-day period. The age is then taken again in hours. With a 1-day
                                // period, any passing score is under 48 hours old, so it is always
                                // shown in hours.
                                int age = (int) ((now.getTime() - playedAt.getTime()) / (1000 * 60 * 60 * 24));
                                if (age <= bestPpPeriodDays) {
                                    age = (int) ((now.getTime() - playedAt.getTime()) / (1000 * 60 * 60));
                                    if (age < 48) {
                                        age = -age;
                                    }
                                    savePref("achieved" + mode + "_" + i, age + "");
                                    // A non-zero id queues a beatmap lookup for this list position
                                    // below.
                                    beatmapIds[i] = Integer.parseInt(jObject.getString("beatmap_id"));
                                }
                            }

                            int count = 0;
                            // check most used mod
                            for (int i = 0; i < len; i++) {
                                // Counts how often each mods value repeats. Only a value seen at
                                // least twice can win, and on a tie the earlier one stays because
                                // the test is strict. Worked example: mods 64, 0, 64, 8 give 64
                                // with a count of 2, saved as "(2/4)". If no value repeats, the
                                // count stays 0 and mods 0 is used.
                                int occurrences = 0;
                                for (int j = 0; j < len; j++) {
                                    if (bestEnabledMods[i] == bestEnabledMods[j]) {
                                        occurrences++;
                                    }
                                }
                                if (occurrences > 1) {
                                    if (count < occurrences) {
                                        count = occurrences;
                                        mostmodmax = bestEnabledMods[i];

                                    }
                                }
                            }
                            String mostModString = ModUtil.modsToString(mostmodmax);
                            if (mostModString == "") {
                                mostModString = "NMD";
                            }
                            savePref("mostmod" + mode, mostModString);
                            savePref("length_userbest" + mode, "" + len);
                            savePref("mostmodcount" + mode, "(" + count + "/" + len + ")");
                            savePref("mincombo" + mode, groupedFormat.format(mincombo));
                            savePref("maxcombo" + mode, groupedFormat.format(maxcombo));
                            savePref("perfect" + mode, perfects + "");
                            savePref("countmiss" + mode, missCount + "");


                            // This mode's stored records are reset before it queues its lookups.
                            // New records arrive later through parseBeatmapJson.
                            savePref("recentpp" + mode, "0");
                            // Positions are scanned in list order, so lookups queue from the
                            // highest-ranked recent score down.
                            for (int i = 0; i < 100; i++) {
                                if (beatmapIds[i] != 0 ) {
                                    // Position plus one is stored so that a zero slot means empty.
                                    // parseBeatmapJson subtracts one before building its keys.
                                    bestIndexes[queuedBestCount] = i + 1;
                                    currentMods = bestEnabledMods[i];
                                    currentRank = bestRanks[i];
                                    queuedBestCount++;
                                    requestUrl = "https://osu.ppy.sh/api/get_beatmaps?k=" + apiKey + "&b=" + beatmapIds[i] + "&m=" + mode;

                                    // execute() puts the lookups of all modes on one serial
                                    // executor. They run, and their onPostExecute calls are
                                    // handled, in queue order, which the bestIndexes pairing
                                    // relies on. mode and i are passed as Integers and read back
                                    // with toString.
                                    new BeatmapFetchTask().execute(requestUrl, bestRanks[i], bestEnabledMods[i], mode, i, beatmapIds[i]);
                                }
                            }
                            if (gameMode == mode) {
                                if (ModUtil.modsToString(mostmodmax) == "") {
                                    mostModText.setText("NMD");
                                } else {
                                    mostModText.setText(ModUtil.modsToString(mostmodmax));
                                }
                                mostModCountText.setText("(" + count + "/" + len + ")");
                                minMaxComboText.setText(getString(R.string.main_mincombo) + " : " +groupedFormat.format(mincombo) + "\n" +
                                        getString(R.string.main_maxcombo) + " : " + groupedFormat.format(maxcombo));
                                fcCountText.setText(perfects + "");
                                fcCountDenoText.setText("/" + len);

                                // The list is cleared here, because the saved records were reset
                                // just above. Cards come back as beatmap results arrive.
                                showRecentPlays();
                            }
                        } else {
                            // An empty best list blanks this mode's summary stats and records
                            // but leaves the stored per-score values in place.
                            savePref("recentpp" + mode, "0");
                            savePref("mostmod" + mode, "");
                            savePref("length_userbest" + mode, "");
                            savePref("mostmodcount" + mode, "");
                            savePref("mincombo" + mode, "");
                            savePref("maxcombo" + mode, "");
                            savePref("perfect" + mode, "");
                            savePref("countmiss" + mode, "");
                        }
                        break;

                }
            }

            catch (Exception e) {
                // Any parse or format failure closes the loading dialog. For a download that
                // already failed, this toast follows the one fetchRaw showed.
                loadingDialog.dismiss();
                Toast.makeText(getApplicationContext(), "An error occured while receiving data. Try again later", Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchUserJson((String[]) params);
        }
        @Override
        protected void onPostExecute(Object textOfJson) {
            handleUserResponse((String)textOfJson);
        }
    }

    /**
     * Offers 1, 3, 7 and 30 days. The number is read from the front of the chosen label: "1 day"
     * has a space at index 1, so one character is parsed, while "30 days" parses two. Each choice
     * starts a full refresh.
     */
    public void ppPeriod(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.main_select_bestpp_period));
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add("1 " + getString(R.string.main_select_bestpp_period_day));
        arrayAdapter.add("3 " + getString(R.string.main_select_bestpp_period_days));
        arrayAdapter.add("7 " + getString(R.string.main_select_bestpp_period_days));
        arrayAdapter.add("30 " + getString(R.string.main_select_bestpp_period_days));
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if ((""+arrayAdapter.getItem(which).charAt(1)).equals(" ")) {
                    bestPpPeriodDays = Integer.parseInt(arrayAdapter.getItem(which).substring(0, 1));
                } else {
                    bestPpPeriodDays = Integer.parseInt(arrayAdapter.getItem(which).substring(0, 2));
                }
                ((TextView)findViewById(R.id.tv_datestd)).setText(""+bestPpPeriodDays);
                refreshUserData();
            }});
        builder.show();
    }
    /**
     * Saves the typed name and refreshes from either the keyboard search action or the confirm
     * button. The search action leaves the dialog open. An empty name is saved and sent as is.
     */
    public void setUsername(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.main_input_username_here));
        final EditText input = new EditText(this);
        input.setSingleLine();
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        savePref("username", input.getText().toString());
                        refreshUserData();
                        handled = true;
                        break;
                }
                return handled;
            }
        });
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                savePref("username", input.getText().toString());
                refreshUserData();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("back", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
    /**
     * Toggles the left drawer.
     */
    public void slidemenu(View v){
        if(drawerLayout.isDrawerOpen(Gravity.LEFT)){
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The dialog is created before any refresh can start, because handleUserResponse shows and
        // dismisses it.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage(getString(R.string.main_loading));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setVisibility(View.VISIBLE);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        screenSize = new Point();
        display.getSize(screenSize);
        // densityScale is the inverse of the display density, so applyDimension with
        // COMPLEX_UNIT_DIP and n * densityScale returns about n. At 480 dpi, densityScale is 1/3
        // and 16/3 dp converts to 16. Margins and heights built this way are raw pixel counts, and
        // text sizes become n sp.
        densityScale = (160f / metrics.densityDpi);
        integerFormat = new DecimalFormat("#");
        groupedFormat = new DecimalFormat("#,##0");
        initViews();
        ((ImageView) findViewById(R.id.mode_standard)).setColorFilter(getResources().getColor(R.color.halfdim));

        SharedPreferences manager = PreferenceManager.getDefaultSharedPreferences(this);

        int cellWidth = 80;
        int cellHeight = 100;
        // In landscape the cell is wider and shorter: 106 by 74 instead of 80 by 100.
        if (metrics.widthPixels > metrics.heightPixels) {
            cellWidth = 106;
            cellHeight = 74;
        }

        requestStoragePermissions(permissions);

        // Pixel sizes: width is four cells and height one cell, scaled by density. At density 3 in
        // portrait, that gives 960 and 300.
        savePref("widget_W", Float.toString(cellWidth * 4 * metrics.density));
        savePref("widget_H", Float.toString(cellHeight * metrics.density));
        // This runs before any refresh, so request URLs carry the last activated key at once.
        setupRemoteConfig();
        // Autoload is on by default, but it needs a saved auto_username. That name replaces the
        // stored username before the refresh.
        if (manager.getBoolean("autoload", true) && !manager.getString("auto_username", "").equals("")){
            savePref("username", manager.getString("auto_username", ""));
            refreshUserData();
        }
        // modeSelect runs after the refresh starts, so cached values for the chosen mode appear
        // while the requests are in flight. A value outside 0 to 3 falls back to standard.
        gameMode = Integer.parseInt(manager.getString("auto_gamemode", "0"));
        switch (gameMode) {
            case 0:
                modeSelect(findViewById(R.id.mode_standard));
                break;

            case 1:
                modeSelect(findViewById(R.id.mode_taiko));
                break;

            case 2:
                modeSelect(findViewById(R.id.mode_ctb));
                break;

            case 3:
                modeSelect(findViewById(R.id.mode_mania));
                break;

            default:
                modeSelect(findViewById(R.id.mode_standard));
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 is the request made in requestStoragePermissions.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0) {
                    boolean readGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean writeGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (readGranted && !writeGranted) {
                        }
                    }
                }
                return;
            }

        }
    }
}
