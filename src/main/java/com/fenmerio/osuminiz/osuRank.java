/*
 * Builds and refreshes a home-screen app widget showing one osu player's rank, performance points,
 * play count, accuracy and level. UserJsonTask downloads the player record from the get_user web
 * API and stores each field as a string in the "variable" SharedPreferences, keyed by field name
 * plus widget ID. renderWidget reads those strings back and paints a Bitmap, which updateWidget
 * places into RemoteViews. AvatarTask downloads the avatar, rounds its corners and caches it as a
 * PNG named after the username, where renderWidget looks for it. The provider callbacks read the
 * API key from Firebase Remote Config, record the widget width, schedule a one-shot refresh alarm
 * and start the download tasks.
 */
package com.fenmerio.osuminiz;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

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
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Values that must outlive a single callback, such as the alarm handles, the API key and the
 * loaded typefaces, are kept in static fields. Per-call data is kept in locals or in
 * SharedPreferences.
 */
public class osuRank extends AppWidgetProvider {
    /**
     * onUpdate rebuilds this for each widget inside its loop. Only the value from the current
     * iteration is meaningful.
     */
    String requestUrl = "";
    /**
     * renderWidget reloads all three faces from assets on every call, so these hold whatever the
     * latest render loaded.
     */
    public static Typeface geosansLight, allerLight, allerRegular;
    /**
     * Together with alarmIntent, this is set when onReceive schedules the next refresh and is read
     * by cancelAlarm. Both stay null until the first APPWIDGET_UPDATE is handled in this process.
     */
    private static AlarmManager alarmManager;
    private static PendingIntent alarmIntent;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * initRemoteConfig writes this once immediately and again when the fetch completes. Every
     * request URL embeds its value at the moment the URL is built.
     */
    private static String apiKey;

    /**
     * 1800 seconds × 1000 = 1,800,000 ms, which is thirty minutes.
     */
    private static long refreshIntervalMs = 1800 * 1000;

    /**
     * Draws one widget into a new ARGB bitmap whose size comes from the stored width. Widget style
     * "3" gets its own layout and every other style shares a second layout. A status of "update"
     * or "error" adds a grey panel with a message, and any other status adds no panel. Every value
     * is read from preferences, so the result reflects whatever the latest successful fetch
     * stored.
     */
    public static Bitmap renderWidget(int widgetID, String status, Context context) {
        geosansLight = Typeface.createFromAsset(context.getAssets(), "GeosansLight.ttf");
        allerLight = Typeface.createFromAsset(context.getAssets(), "Aller_Lt.ttf");
        allerRegular = Typeface.createFromAsset(context.getAssets(), "Aller_Rg.ttf");

        // The bitmap is four times wider than tall, and H is derived from widget_W rather than
        // read from widget_H. For example, a stored width of 640 gives H = 160.
        float W = Float.parseFloat(getPref(context, "widget_W"));
        float H = (Float.parseFloat(getPref(context, "widget_W")) / 4) * 1;
        // This is the side length of the mode icon in the non-"3" layout, for example 0.2 × 160 =
        // 32 px.
        int size = (int) (0.2f * H);

        // Before any fetch has stored a name, getPref returns its default "0", so "0" is drawn as
        // the name.
        String username = getPref(context, "username" + widgetID);
        double accuracy = 0.0;
        double accuracy_prev = 0.0;
        double pp_raw = 0.0;
        double pp_raw_prev = 0.0;
        int playcount = 0;
        int playcount_prev = 0;
        int pp_rank = 0;
        int pp_rank_prev = 0;
        double level_progress = 0.0;

        // All nine values are parsed in a single try block. The first parse that throws leaves
        // that value and every later one at zero. Before parsing, the strings are stripped of
        // decimal commas, "%", "pp", spaces, "#" and thousands commas, so both raw API numbers and
        // formatted text are accepted. For example, "#1,234" becomes 1234 and "98,5%" becomes
        // 98.5.
        try {
            accuracy = Double.parseDouble(getPref(context, "accuracy" + widgetID).replace(",", ".").replace("%",""));
            accuracy_prev = Double.parseDouble(getPref(context, "accuracy_prev" + widgetID).replace(",", ".").replace("%",""));
            pp_raw= Double.parseDouble(getPref(context, "pp_raw" + widgetID).replace("pp","").replace(" ",""));
            pp_raw_prev = Double.parseDouble(getPref(context, "pp_raw_prev" + widgetID).replace("pp","").replace(" ",""));
            playcount = Integer.parseInt(getPref(context, "playcount" + widgetID));
            playcount_prev = Integer.parseInt(getPref(context, "playcount_prev" + widgetID));
            pp_rank = Integer.parseInt(getPref(context, "pp_rank" + widgetID).replace("#","").replace(",",""));
            pp_rank_prev = Integer.parseInt(getPref(context, "pp_rank_prev" + widgetID).replace("#","").replace(",",""));
            level_progress = Double.parseDouble(getPref(context, "level_progress" + widgetID));

        } catch (Exception e) {
        }

        // Each entry is current minus previous, in the fixed order pp, play count, accuracy. The
        // fluctuation code below indexes the array by exactly these positions 0, 1 and 2.
        double[] array = {pp_raw - pp_raw_prev, playcount - playcount_prev, accuracy - accuracy_prev};
        // A negative result means the rank number fell, which is a climb. For example, 1200 − 1250
        // = −50.
        int rankq = pp_rank - pp_rank_prev;

        // Formats with thousands grouping and no decimals, rounding half-even. For example,
        // 12345.6 becomes "12,346".
        DecimalFormat df1 = new DecimalFormat("#,##0");

        // Formats with at most two decimals and no grouping. For example, 98.456 becomes "98.46"
        // and 98.0 becomes "98".
        DecimalFormat df2 = new DecimalFormat("#.##");

        Bitmap b = Bitmap.createBitmap((int) W, (int) H, Bitmap.Config.ARGB_8888);
        Canvas bCanvas = new Canvas(b);

        // This single Paint is reused for every draw. Colour, size, face, alignment, stroke and
        // filter each carry over until they are set again, so each section sets what it needs
        // before drawing.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(MainActivity.typefaceBold);



        // The style-"3" layout has a translucent black panel with the name at the top, a large
        // grey rank on the right, three label/value rows and a thick level bar along the bottom.
        if (getPref(context, "widgetStyle" + widgetID).equals("3")) {
            paint.setTypeface(allerRegular);

            // An alpha of 125 out of 255 makes the panel about 49% opaque.
            paint.setColor(Color.argb(125, 0, 0, 0));
            bCanvas.drawRect(0, 0, W, H, paint);

            //파트 1 이름, 아바타
            paint.setTextSize(0.23f * H);
            paint.setColor(Color.WHITE);
            // Letter spacing grows with height. For example, 8E-05 × 160 = 0.0128 em.
            paint.setLetterSpacing(8E-05f * H);

            bCanvas.drawText(username, 0.25f * W, 0.24f * H, paint);


            // In this layout the avatar is a square of 90% of H. It is drawn only when hideavatar
            // is "0" and a cached PNG exists and decodes. Otherwise the area stays empty.
            int jj = (int) (0.9f * H);
            if (getPref(context, "hideavatar" + widgetID).equals("0")) {
                Bitmap bm = null;
                // This path matches the one AvatarTask writes: the cache directory plus the stored
                // username plus ".png".
                File avatarFile = new File(context.getCacheDir() + "/" + getPref(context, "username" + widgetID) + ".png");
                if (avatarFile.exists()) {
                    bm = BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
                }
                if (bm != null) {
                    bCanvas.drawBitmap(Bitmap.createScaledBitmap(bm, jj, jj, true), 0.045f * H, 0.05f * H, paint);
                }
            }

            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(Color.rgb(150,150,150));
            paint.setTextSize(0.5f * H);
            paint.setTypeface(allerLight);
            // In this layout the rank is drawn as a plain integer without grouping, right-aligned
            // at 98.5% of the width.
            bCanvas.drawText("#" + pp_rank, 0.985f * W, 0.78f * H, paint);


            //플레이모드
            Bitmap A = BitmapFactory.decodeResource(context.getResources(), R.drawable.mode_standard);
            switch (getPref(context, "mode" + widgetID)) {
                case "0":
                    A = BitmapFactory.decodeResource(context.getResources(), R.drawable.mode_standard);
                    break;
                case "1":
                    A = BitmapFactory.decodeResource(context.getResources(), R.drawable.mode_taiko);
                    break;
                case "2":
                    A = BitmapFactory.decodeResource(context.getResources(), R.drawable.mode_ctb);
                    break;
                case "3":
                    A = BitmapFactory.decodeResource(context.getResources(), R.drawable.mode_mania);
                    break;
                default:
                    A = BitmapFactory.decodeResource(context.getResources(), R.drawable.mode_standard);
                    break;
            }
            int k = (int) (0.4f * H);

            // The icon is k wide and a little taller. For example, with H = 160, k = 64 and the
            // height is (int) 64.8 = 64.
            Bitmap B = Bitmap.createScaledBitmap(A, k, (int) (k + 0.005f * H), true);
            // drawBitmap applies the paint's alpha, so this grey of alpha 100 renders the icon at
            // about 39% opacity.
            paint.setColor(Color.argb(100, 0, 0, 0));
            bCanvas.drawBitmap(B, 0.96f * W - k, 0.1f * H, paint);

            paint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(Color.WHITE);
            paint.setTextSize(0.16f * H);
            paint.setLetterSpacing(8E-05f * H);
            bCanvas.drawText("Performance:", 0.25f * W, 0.45f * H, paint);
            bCanvas.drawText("Accuracy:", 0.25f * W, 0.625f * H, paint);
            bCanvas.drawText("Lv", 0.25f * W, 0.8f * H, paint);


            // Each label is measured at the 0.16H size it was drawn in, before the size drops to
            // 0.14H for the values. The values therefore start exactly where their labels end.
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTypeface(allerLight);
            float szPerf = 0.25f * W + (float) Math.ceil(paint.measureText("Performance:"));
            float szAcc = 0.25f * W + (float) Math.ceil(paint.measureText("Accuracy:"));
            float szLv = 0.25f * W + (float) Math.ceil(paint.measureText("Lv"));

            paint.setTextSize(0.14f * H);
            // Points are rounded to whole numbers and grouped. For example, 4321.7 is drawn as
            // "4,322pp".
            bCanvas.drawText(df1.format(Math.round(pp_raw)) + "pp", szPerf, 0.45f * H, paint);
            bCanvas.drawText(df2.format(accuracy) + "%", szAcc, 0.625f * H, paint);
            // onPostExecute stores only the whole level here. The fractional part goes into
            // level_progress.
            bCanvas.drawText(getPref(context, "level" + widgetID) + "", szLv, 0.8f * H, paint);

            // The end margins are W/32 on each side. For example, with W = 640 they fall at 20 and
            // 620.
            float xFirstBarPos = W / 32;
            float xSecondBarPos = W - xFirstBarPos;

            // The bar is drawn three times with round caps: a 0.11H white outline, a 0.08H
            // light-grey track, and the progress stroke in the chosen colour. It starts at H +
            // 4·W/32. For example, with W = 640 it runs from 240 to 620.
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(0.11f * H);
            paint.setStrokeCap(Paint.Cap.ROUND);

            paint.setColor(Color.WHITE);

            // level bar starts to the right of the avatar area
            bCanvas.drawLine(H + xFirstBarPos * 4, H * 0.9f, xSecondBarPos, H * 0.9f, paint);

            paint.setStrokeWidth(0.08f * H);
            paint.setColor(Color.LTGRAY);
            bCanvas.drawLine(H + xFirstBarPos * 4, H * 0.9f, xSecondBarPos, H * 0.9f, paint);
            // A colour preference of "0", which is also the default when unset, gives yellow. Any
            // other value is read as a packed ARGB int written in decimal.
            if (getPref(context, "color" + widgetID).equals("0")) {
                paint.setColor(Color.rgb(255,255,91));
            } else {
                paint.setColor(Integer.parseInt(getPref(context, "color" + widgetID)));
            }


            // The progress end is start + (level_progress/100) × track length. For example,
            // progress 67 gives 240 + 0.67 × 380 = 494.6.
            bCanvas.drawLine(H + xFirstBarPos * 4, H * 0.9f, (float) (xFirstBarPos * 4 + H + (level_progress / 100) * (xSecondBarPos - (xFirstBarPos * 4 + H))), H * 0.9f, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);


            // The panel is 4H wide, which equals W because H = W/4. The message is centred at 2H,
            // which is the horizontal middle.
            switch (status) {
                case "update":
                    paint.setColor(Color.GRAY);
                    paint.setAlpha(100);
                    bCanvas.drawRect(0, 0, H * 4, H, paint);
                    paint.setColor(Color.WHITE);
                    paint.setAlpha(255);

                    paint.setTextSize(0.2f * H);
                    bCanvas.drawText(context.getString(R.string.widget_update), 2 * H, 0.5f * H, paint);
                    break;

                case "error":
                    paint.setColor(Color.GRAY);
                    paint.setAlpha(100);
                    bCanvas.drawRect(0, 0, H * 4, H, paint);
                    paint.setColor(Color.WHITE);
                    paint.setAlpha(255);

                    paint.setTextSize(0.2f * H);
                    bCanvas.drawText(context.getString(R.string.widget_error1), 2 * H, 0.4f * H, paint);
                    bCanvas.drawText(context.getString(R.string.widget_error2), 2 * H, 0.65f * H, paint);

                    paint.setTextSize(0.1f * H);
                    bCanvas.drawText(context.getString(R.string.widget_retry), 0.5f * W, 0.9f * H, paint);
                    break;
            }


            // When togglefluc is "1", bracketed change markers are drawn beside the rank, pp and
            // accuracy. The marker x positions come from measuring label and value as one string
            // at 0.155H, a size between the 0.16H labels and 0.14H values.
            if (getPref(context, "togglefluc" + widgetID).equals("1")) {
                paint.setTextSize(0.155f * H);
                float ppl = (float) Math.ceil(paint.measureText("Performance:" + df1.format(Math.round(pp_raw)) + "pp")) + 0.25f * W;

                float accl = (float) Math.ceil(paint.measureText("Accuracy:" + df2.format(accuracy) + "%")) + 0.25f * W;

                paint.setTextSize(0.15f * H);
                paint.setTextAlign(Paint.Align.RIGHT);
                paint.setTypeface(allerLight);

                // Converting rankq through a float lets df1 group it. For example, −1234 becomes
                // "−1,234".
                String ary = df1.format(Float.parseFloat(Integer.toString(rankq)));

                String flucRank = "";

                // A minus sign becomes "↑", because a falling rank number is a climb. For example,
                // −50 becomes "↑50", while +30 becomes "↓30".
                if (ary.contains("-")) {
                    flucRank = ary.replace("-", "↑");
                } else {
                    flucRank = "↓" + ary;
                }

                // Green marks a climb and red marks a drop. An unchanged rank draws nothing. The
                // text sizes set after each draw are replaced by the 0.12H size set before the pp
                // marker.
                if (rankq < 0) {
                    //below = green
                    paint.setColor(Color.rgb(103, 158, 54));
                    bCanvas.drawText("(" + flucRank + ")", W * 0.98f, 0.8f * H, paint);

                    paint.setTextSize(0.18f * H);
                } else if (rankq > 0) {
                    //up = red
                    paint.setColor(Color.rgb(225, 49, 49));
                    bCanvas.drawText("(" + flucRank + ")", W * 0.98f, 0.8f * H, paint);
                    paint.setTextSize(0.18f * H);
                } else {
                    paint.setTextSize(0.2f * H);
                }
                paint.setTextAlign(Paint.Align.LEFT);
                //performance points
                String ary0 = df1.format(array[0]);
                paint.setTextSize(0.12f * H);
                String flucP = "";
                if (ary0.contains("-")) {
                    flucP = ary0.replace("-", "↓");
                } else {
                    flucP = "↑" + ary0 + "pp";
                }
                if (array[0] > 0.0) {
                    paint.setColor(Color.rgb(103, 158, 54));
                    bCanvas.drawText("(" + flucP + ")", ppl, 0.45f * H, paint);
                    paint.setTextSize(0.18f * H);
                } else if (array[0] < 0.0) {
                    paint.setColor(Color.rgb(225, 49, 49));
                    bCanvas.drawText("(" + flucP + ")", ppl, 0.45f * H, paint);
                    paint.setTextSize(0.18f * H);
                } else {
                    paint.setTextSize(0.2f * H);
                }
                //accuracy

                String ary2 = df2.format(array[2]);
                paint.setTextSize(0.12f * H);
                String flucA = "";
                if (ary2.contains("-")) {
                    flucA = ary2.replace("-", "↓");
                } else {
                    flucA = "↑" + ary2 + "%";
                }
                if (array[2] > 0.0) {
                    paint.setColor(Color.rgb(103, 158, 54));
                    bCanvas.drawText("(" + flucA + ")", accl, 0.625f * H, paint);
                    paint.setTextSize(0.18f * H);
                } else if (array[2] < 0.0) {
                    paint.setColor(Color.rgb(225, 49, 49));
                    bCanvas.drawText("(" + flucA + ")", accl, 0.625f * H, paint);
                    paint.setTextSize(0.18f * H);
                } else {
                    paint.setTextSize(0.2f * H);
                }
            }
        } else {



            //배경 표시
            switch (getPref(context, "widgetStyle" + widgetID)) {
                case "0":
                    paint.setColor(Color.argb(125, 0, 0, 0));
                    bCanvas.drawRect(0, 0, W, H, paint);
                    break;
                case "1":
                    paint.setColor(Color.WHITE);
                    bCanvas.drawBitmap(Bitmap.createScaledBitmap(
                            BitmapFactory.decodeResource(context.getResources(), R.drawable.widgetbg), (int) W, (int) H, true), 0, 0, paint);
                    break;
                case "2":
                    paint.setColor(Color.argb(0, 0, 0, 0));
                    break;
                case "3":
                    paint.setColor(Color.argb(125, 0, 0, 0));
                    bCanvas.drawRect(0, 0, W, H, paint);
                    break;
                default:
                    paint.setColor(Color.argb(125, 0, 0, 0));
                    bCanvas.drawRect(0, 0, W, H, paint);
                    break;
            }

            //텍스트 색상 설정
            switch (getPref(context, "textStyle" + widgetID)) {
                case "0":
                    paint.setColor(Color.WHITE);
                    break;
                case "1":
                    paint.setColor(Color.BLACK);
                    break;
            }

            //사용자이름과 밑줄
            paint.setStrokeWidth(0.005f * H);
            paint.setTextSize(0.22f * H);

            // With the avatar shown, the name and underline start at about 22.5% of the width,
            // clear of the image. With it hidden, they move to the left edge.
            if (getPref(context, "hideavatar" + widgetID).equals("0")) {
                bCanvas.drawText(username, 0.2275f * W, 0.22f * H, paint);
                bCanvas.drawLine(0.225f * W, 0.28f * H, W * 0.99f, 0.28f * H, paint);
            } else {
                bCanvas.drawLine(0.01f * W, 0.28f * H, W * 0.99f, 0.28f * H, paint);
                bCanvas.drawText(username, 0.015f * W, 0.22f * H, paint);
            }

            //PP POINTS ACCURACY TEXTS & 레벨
            paint.setTypeface(MainActivity.typefaceBold);
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize(0.22f * H);

            //아바타 이미지 사이즈
            int jj = (int) (0.8f * H);

            if (getPref(context, "hideavatar" + widgetID).equals("0")) {
                //아바타 이미지
                Bitmap bm = null;
                File avatarFile = new File(context.getCacheDir() + "/" + getPref(context, "username" + widgetID) + ".png");
                if (avatarFile.exists()) {
                    bm = BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
                }
                if (bm != null) {
                    bCanvas.drawBitmap(Bitmap.createScaledBitmap(bm, jj, jj, true), 0.045f * H, 0.05f * H, paint);
                }
            }

            //pp accu play
            paint.setTextSize(0.16f * H);
            paint.setTypeface(MainActivity.typefaceLightItalic);
            paint.setTextAlign(Paint.Align.LEFT);
            if (getPref(context, "hideavatar" + widgetID).equals("0")) {
                bCanvas.drawText("Performance Points", 0.2275f * W, 0.46f * H, paint);
                bCanvas.drawText("Play Count", 0.2275f * W, 0.65f * H, paint);
                bCanvas.drawText("Accuracy", 0.2275f * W, 0.84f * H, paint);

            } else {
                bCanvas.drawText("Performance Points", 0.015f * W, 0.44f * H, paint);
                bCanvas.drawText("Play Count", 0.015f * W, 0.64f * H, paint);
                bCanvas.drawText("Accuracy", 0.015f * W, 0.84f * H, paint);
            }
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTypeface(MainActivity.typefaceCloud);

            // These are the left edges of the right-aligned values, measured in the same face and
            // size used to draw them. For example, a 70 px value at W = 640 starts at 627.2 − 70 =
            // 557.2. The fluctuation markers are right-aligned against these edges.
            float ppl = 0.98f * W - (float) Math.ceil(paint.measureText(df1.format(Math.round(pp_raw)) + "pp"));
            float playcountl = 0.98f * W - (float) Math.ceil(paint.measureText(df1.format(Math.round(playcount))));
            float accl = 0.98f * W - (float) Math.ceil(paint.measureText(df2.format(accuracy) + "%"));

            bCanvas.drawText(df1.format(Math.round(pp_raw)) + "pp", 0.98f * W, 0.46f * H, paint);
            bCanvas.drawText(df1.format(Math.round(playcount)), 0.98f * W, 0.65f * H, paint);
            bCanvas.drawText(df2.format(accuracy) + "%", 0.98f * W, 0.84f * H, paint);

            //플레이모드
            Bitmap A = BitmapFactory.decodeResource(context.getResources(), R.drawable.mode_standard);
            switch (getPref(context, "mode" + widgetID)) {
                case "0":
                    A = BitmapFactory.decodeResource(context.getResources(), R.drawable.mode_standard);
                    break;
                case "1":
                    A = BitmapFactory.decodeResource(context.getResources(), R.drawable.mode_taiko);
                    break;
                case "2":
                    A = BitmapFactory.decodeResource(context.getResources(), R.drawable.mode_ctb);
                    break;
                case "3":
                    A = BitmapFactory.decodeResource(context.getResources(), R.drawable.mode_mania);
                    break;
                default:
                    A = BitmapFactory.decodeResource(context.getResources(), R.drawable.mode_standard);
                    break;
            }

            // The mode icon is a square with sides of size, for example 32 px when H = 160.
            Bitmap B = Bitmap.createScaledBitmap(A, size, size, true);

            // Under textStyle "1", the matrix maps each colour channel c to 255 − c and keeps
            // alpha. A white icon pixel therefore becomes black to match dark text.
            switch (getPref(context, "textStyle" + widgetID)) {
                case "0":
                    paint.setColor(Color.WHITE);
                    break;
                case "1":
                    // invert the mode icon colours for dark text
                    float[] colorTransform = {
                            -1, 0, 0, 0, 255,
                            0, -1, 0, 0, 255,
                            0, 0, -1, 0, 255,
                            0, 0, 0, 1, 0};
                    ColorMatrix colorMatrix = new ColorMatrix();
                    colorMatrix.set(colorTransform);
                    ColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
                    paint.setColorFilter(colorFilter);
                    break;
            }

            // The icon is centred on the point (W − 0.14583H, 0.14083H). size/2 uses integer
            // division, so 32 gives 16.
            bCanvas.drawBitmap(B, W - (0.14583f * H + size / 2), 0.14083f * H - size / 2, paint);

            // The filter is cleared here. Otherwise every later draw, including bars and text,
            // would also be inverted.
            paint.setColorFilter(null);

            //= LV NUM
            float xFirstBarPos = W / 64;
            float xSecondBarPos = W - xFirstBarPos;
            float xSectionWidth = (W - 2 * xFirstBarPos) / 8;
            float xSectionMarginBetween = W / 24;

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.03f * H);
            paint.setStrokeCap(Paint.Cap.ROUND);

            paint.setColor(Color.LTGRAY);

            bCanvas.drawLine(xFirstBarPos, H * 15 / 16, xSectionWidth - xSectionMarginBetween, H * 15 / 16, paint);
            bCanvas.drawLine(xSectionWidth + xSectionMarginBetween, H * 15 / 16, xSecondBarPos, H * 15 / 16, paint);
            // As in the other layout, "0" selects the default colour, here green, and other values
            // are parsed as an ARGB int.
            if (getPref(context, "color" + widgetID).equals("0")) {
                paint.setColor(Color.rgb(86, 206, 139));
            } else {
                paint.setColor(Integer.parseInt(getPref(context, "color" + widgetID)));
            }


            // The first 8% of progress fills the short segment and the remaining 92% fills the
            // long one. At W = 640, progress 4 ends at 10 + 0.5 × 40.83 ≈ 30.4. Progress 50 fills
            // the short segment and ends at 104.17 + (42/92) × 525.83 ≈ 344.2.
            if (level_progress <= 8.0) {
                bCanvas.drawLine(xFirstBarPos, H * 15 / 16, (float) (xFirstBarPos + (level_progress / 8) * (xSectionWidth - xSectionMarginBetween - xFirstBarPos)), H * 15 / 16, paint);
            } else {
                bCanvas.drawLine(xFirstBarPos, H * 15 / 16, (float) (xSectionWidth - xSectionMarginBetween), H * 15 / 16, paint);
                bCanvas.drawLine(xSectionWidth + xSectionMarginBetween, H * 15 / 16, (float) ((xSectionWidth + xSectionMarginBetween) + ((level_progress - 8.0) / 92.0) * (xSecondBarPos - (xSectionWidth + xSectionMarginBetween))), H * 15 / 16, paint);
            }


            paint.setTypeface(MainActivity.typefaceCloud);
            paint.setTextSize(0.075f * H);

            //레벨만 여기 스타일 설정
            switch (getPref(context, "widgetStyle" + widgetID)) {
                case "0":
                    switch (getPref(context, "textStyle" + widgetID)) {
                        case "0":
                            paint.setColor(Color.WHITE);
                            break;
                        case "1":
                            paint.setColor(Color.BLACK);
                            break;
                    }
                    break;
                case "1":
                    paint.setColor(Color.BLACK);
                    break;
                case "2":
                    switch (getPref(context, "textStyle" + widgetID)) {
                        case "0":
                            paint.setColor(Color.WHITE);
                            break;
                        case "1":
                            paint.setColor(Color.BLACK);
                            break;
                    }
                    break;
                case "3":
                    break;

            }

            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            bCanvas.drawText("LV " + getPref(context, "level" + widgetID), xSectionWidth, 0.955f * H, paint);


            // With fluctuations on, the rank shrinks to 0.18H and moves up to 0.17H so its change
            // marker fits below at 0.26H. An unchanged rank, or fluctuations off, draws the rank
            // at 0.2H and 0.21H. The rank is right-aligned at W − 0.29166H, clear of the mode
            // icon.
            if (getPref(context, "togglefluc" + widgetID).equals("1")) {
                paint.setTextSize(0.08f * H);
                paint.setTextAlign(Paint.Align.RIGHT);
                paint.setTypeface(MainActivity.typefaceCloud);

                String ary = df1.format(Float.parseFloat(Integer.toString(rankq)));
                String flucRank = "";

                // The arrow mapping matches the style-"3" code: a negative rank change becomes "↑"
                // and anything else gets "↓" prefixed.
                if (ary.contains("-")) {
                    flucRank = ary.replace("-", "↑");
                } else {
                    flucRank = "↓" + ary;
                }

                if (rankq < 0) {
                    //below
                    paint.setColor(Color.rgb(103, 158, 54));
                    bCanvas.drawText("(" + flucRank + ")", W - (H * 0.29166f), 0.26f * H, paint);

                    paint.setTextSize(0.18f * H);
                    //black if "black"
                    switch (getPref(context, "widgetStyle" + widgetID)) {
                        case "0":
                            // On style "0" the rank is drawn in light grey at alpha 200. Other
                            // styles follow textStyle.
                            paint.setColor(Color.argb(200, 200, 200, 200));
                            break;
                        default:
                            switch (getPref(context, "textStyle" + widgetID)) {
                                case "0":
                                    paint.setColor(Color.WHITE);
                                    break;
                                case "1":
                                    paint.setColor(Color.BLACK);
                                    break;
                            }
                            break;
                    }
                    // The rank gets thousands grouping. For example, 12345 is drawn as "#12,345".
                    bCanvas.drawText("#" + df1.format(pp_rank), W - (H * 0.29166f), 0.17f * H, paint);
                } else if (rankq > 0) {
                    //up
                    paint.setColor(Color.rgb(225, 49, 49));
                    bCanvas.drawText("(" + flucRank + ")", W - (H * 0.29166f), 0.26f * H, paint);
                    paint.setTextSize(0.18f * H);
                    switch (getPref(context, "widgetStyle" + widgetID)) {
                        case "0":
                            paint.setColor(Color.argb(200, 200, 200, 200));
                            break;
                        default:
                            switch (getPref(context, "textStyle" + widgetID)) {
                                case "0":
                                    paint.setColor(Color.WHITE);
                                    break;
                                case "1":
                                    paint.setColor(Color.BLACK);
                                    break;
                            }
                            break;
                    }
                    bCanvas.drawText("#" + df1.format(pp_rank), W - (H * 0.29166f), 0.17f * H, paint);
                } else {
                    //none
                    //black if "black"
                    switch (getPref(context, "widgetStyle" + widgetID)) {
                        case "0":
                            paint.setColor(Color.argb(200, 200, 200, 200));
                            break;
                        default:
                            switch (getPref(context, "textStyle" + widgetID)) {
                                case "0":
                                    paint.setColor(Color.WHITE);
                                    break;
                                case "1":
                                    paint.setColor(Color.BLACK);
                                    break;
                            }
                            break;
                    }
                    paint.setTextSize(0.2f * H);
                    bCanvas.drawText("#" + df1.format(pp_rank), W - (H * 0.29166f), 0.21f * H, paint);
                }
                paint.setTextSize(0.12f * H);
                paint.setTypeface(MainActivity.typefaceCloud);
                float xFluctuation = 0.98f * W;
                // The loop fills one marker per row. ss selects the delta, the format and the
                // value edge, and it sets the row height 0.45H + ss × 0.19H, giving 0.45, 0.64 and
                // 0.83 of H.
                String[] flucTable = {"nan", "nan", "nan"};
                float l = 0.0f;


                for (int ss = 0; ss < 3; ++ss) {
                    switch (ss) {
                        case 0:
                            // The pp change is rounded to one decimal: 12.34 × 10 rounds to 123,
                            // and 123 / 10 gives "12.3pp". Accuracy below uses hundredths, so
                            // −0.126 gives "−0.13%". Play count uses df1 grouping.
                            flucTable[ss] = ((double) Math.round(array[ss] * 10) / 10) + "pp";
                            l = ppl;
                            break;
                        case 1:
                            flucTable[ss] = df1.format(array[ss]);
                            l = playcountl;
                            break;
                        case 2:
                            flucTable[ss] = ((double) Math.round(array[ss] * 100) / 100) + "%";
                            l = accl;
                            break;
                    }

                    // A gap of 1.5% of the width is left between each marker's right edge and its
                    // value.
                    l -= 0.015f * W;


                    // A "-" becomes "↓"; otherwise "↑" is prefixed. The colour is then chosen from
                    // the unrounded delta. Positive is green and negative is red, which is the
                    // reverse of the rank colours, because higher pp, play count and accuracy are
                    // gains.
                    if (flucTable[ss].contains("-")) {
                        flucTable[ss] = flucTable[ss].replace("-", "↓");
                    } else {
                        flucTable[ss] = "↑" + flucTable[ss];
                    }
                    if (array[ss] > 0.0) {
                        //up
                        paint.setColor(Color.rgb(103, 158, 54));
                        bCanvas.drawText("(" + flucTable[ss] + ")", l, (float) (H * 0.45 + ss * H * 0.19f), paint);
                    } else if (array[ss] < 0.0) {
                        //below
                        paint.setColor(Color.rgb(225, 49, 49));
                        bCanvas.drawText("(" + flucTable[ss] + ")", l, (float) (H * 0.45 + ss * H * 0.19f), paint);
                    } else {
                        // An unchanged row only sets a grey colour and draws no marker.
                        paint.setColor(Color.rgb(83, 83, 83));
                    }
                }
            } else {
                paint.setTextAlign(Paint.Align.RIGHT);
                switch (getPref(context, "widgetStyle" + widgetID)) {
                    case "0":
                        paint.setColor(Color.argb(200, 200, 200, 200));
                        break;
                    default:
                        switch (getPref(context, "textStyle" + widgetID)) {
                            case "0":
                                paint.setColor(Color.WHITE);
                                break;
                            case "1":
                                paint.setColor(Color.BLACK);
                                break;
                        }
                        break;
                }
                paint.setTextSize(0.2f * H);
                bCanvas.drawText("#" + df1.format(pp_rank), W - (H * 0.29166f), 0.21f * H, paint);
            }
            // The status overlay is the same as in the style-"3" layout: a translucent grey panel
            // across the full width with centred text.
            paint.setTextAlign(Paint.Align.CENTER);
            switch (status) {
                case "update":
                    paint.setColor(Color.GRAY);
                    paint.setAlpha(100);
                    bCanvas.drawRect(0, 0, H * 4, H, paint);
                    paint.setColor(Color.WHITE);
                    paint.setAlpha(255);

                    paint.setTextSize(0.2f * H);
                    bCanvas.drawText(context.getString(R.string.widget_update), 2 * H, 0.5f * H, paint);
                    break;

                case "error":
                    paint.setColor(Color.GRAY);
                    paint.setAlpha(100);
                    bCanvas.drawRect(0, 0, H * 4, H, paint);
                    paint.setColor(Color.WHITE);
                    paint.setAlpha(255);

                    paint.setTextSize(0.2f * H);
                    bCanvas.drawText(context.getString(R.string.widget_error1), 2 * H, 0.4f * H, paint);
                    bCanvas.drawText(context.getString(R.string.widget_error2), 2 * H, 0.65f * H, paint);

                    paint.setTextSize(0.1f * H);
                    bCanvas.drawText(context.getString(R.string.widget_retry), 0.5f * W, 0.9f * H, paint);
                    break;
            }

        }

        return b;
    }

    /**
     * Every widget setting and stat lives in the one "variable" file. A missing key reads as "0",
     * so callers use "0" to mean unset, for example for usernameInput, color and hideavatar.
     */
    public static String getPref(Context context, String pref) {

        SharedPreferences prefs = context.getSharedPreferences("variable", Context.MODE_PRIVATE);
        return prefs.getString(pref, "0"); //"0" is the default value
    }

    /**
     * Tapping widget_inf sends an INVALIDATE broadcast for this widget. The widget's own ID is
     * used as the request code because PendingIntent identity ignores extras. With a shared code,
     * FLAG_UPDATE_CURRENT would let each widget overwrite the others' widgetID.
     */
    public static void updateWidget(Context context, int widgetID, String status) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.osu_rank);

        Intent invalidateIntent = new Intent("com.fenmerio.osuminiz.INVALIDATE");
        invalidateIntent.putExtra("widgetID", widgetID);
        remoteViews.setOnClickPendingIntent(R.id.widget_inf, PendingIntent.getBroadcast(context, widgetID, invalidateIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // The configure intent carries the widget ID as its data URI. Data, unlike extras, is part
        // of PendingIntent identity, so each widget gets a distinct intent even though the request
        // code is 0.
        Intent configureIntent = new Intent(Intent.ACTION_MAIN);
        configureIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        configureIntent.setComponent(new ComponentName(context, configure.class));
        configureIntent.setData(Uri.parse(Integer.toString(widgetID)));
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configureIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_edit, configPendingIntent);

        // The bitmap is rendered synchronously on the calling thread before being pushed to the
        // host.
        remoteViews.setImageViewBitmap(R.id.widget, renderWidget(widgetID, status, context));

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(widgetID, remoteViews);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a
     * getPref straight after sees the new value.
     */
    public static void setPref(Context context, String pref, String setvar) {
        SharedPreferences prefs = context.getSharedPreferences("variable", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(pref, setvar);
        editor.apply();
    }

    /**
     * onEnabled, onReceive and onUpdate each call this, so every broadcast starts a fetch with
     * zero cache expiry. The key is read from the last activated values straight away and read
     * again when the fetch completes.
     */
    public void initRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings firebaseRemoteConfigSettings =
                new FirebaseRemoteConfigSettings.Builder()
                        .setDeveloperModeEnabled(true)
                        .build();
        remoteConfig.setConfigSettings(firebaseRemoteConfigSettings);
        apiKey = remoteConfig.getString("api");

        remoteConfig.fetch(0L)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            remoteConfig.activateFetched();
                        }
                        // A request URL built right after initRemoteConfig returns, before this
                        // callback runs, carries the value activated last, read above.
                        apiKey = remoteConfig.getString("api");
                    }
                });
    }

    /**
     * Both handles are null until an alarm has been set in this process. In that case there is
     * nothing to cancel.
     */
    public void cancelAlarm() {
        if (alarmManager != null && alarmIntent != null) {
            // 위젯이 중지되었을 때 할당된 리소스 중지
            alarmIntent.cancel();
            alarmManager.cancel(alarmIntent);
        }
    }

    /**
     * Each removed ID is released through an AppWidgetHost created with host ID 1.
     */
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        AppWidgetHost appWidgetHost = new AppWidgetHost(context, 1);
        for (int i = 0; i < appWidgetIds.length; i++) {
            appWidgetHost.deleteAppWidgetId(appWidgetIds[i]);
        }
    }

    /**
     * Alarm cancellation for this event happens in onReceive, which checks for APPWIDGET_DISABLED.
     */
    public void onDisabled(Context context) {
    }

    /**
     * The cell size in dp depends on orientation: 80×100 in portrait and 106×74 in landscape. The
     * stored pixel width is width × 4 × density. For example, portrait at density 2.0 stores
     * widget_W = 640 and widget_H = 200, and renderWidget uses only widget_W.
     */
    public void onEnabled(Context context) {
        initRemoteConfig();
        Point size = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        display.getSize(size);

        int width = 80;
        int height = 100;
        //h w 변화

        if(metrics.widthPixels > metrics.heightPixels) {
            width = 106;
            height = 74;
        }

        setPref(context, "widget_W", Float.toString(width * 4 * metrics.density));
        setPref(context, "widget_H", Float.toString(height * 1 * metrics.density));
    }

    /**
     * super.onReceive dispatches the standard widget actions to onUpdate, onEnabled and the other
     * callbacks. The action strings are then checked again here. widgetID is 0 when the intent has
     * no such extra, as for system update broadcasts. Every action ends by redrawing that ID with
     * the "update" overlay.
     */
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        initRemoteConfig();
        // 주어지는 context, intent 를 통해 AppWidgetManager 에 접근할 수 있다.
        RemoteViews remoteViews = new RemoteViews(
                context.getPackageName(), R.layout.osu_rank);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        int widgetID = 0;
        if (extras != null) {
            widgetID = extras.getInt("widgetID");
        }
        // A manual refresh shows the "update" overlay at once and then starts the download. The
        // task's onPostExecute later replaces the overlay with new data or an error.
        if (action.equals("com.fenmerio.osuminiz.INVALIDATE")) {
            remoteViews.setImageViewBitmap(R.id.widget, renderWidget(widgetID, "update", context));

            appWidgetManager.updateAppWidget(widgetID, remoteViews);

            String user;
            // A name the user typed (usernameInput) takes priority. The name stored from the
            // latest fetch is the fallback.
            if (!getPref(context, "usernameInput" + widgetID).equals("0")) {
                user = getPref(context, "usernameInput" + widgetID);
            } else {
                user = getPref(context, "username" + widgetID);
            }

            // apiKey is whatever initRemoteConfig read synchronously. mode selects the game mode,
            // and Uri.encode escapes characters in the name.
            String url = "https://osu.ppy.sh/api/get_user?k=" + apiKey + "&u=" + Uri.encode(user) + "&m=" + getPref(context, "mode" + widgetID) + "&type=string";

            UserJsonTask task = new UserJsonTask(context);
            // execute runs on AsyncTask's serial executor. forceUpdate is false here, so an empty
            // reply is shown as an error.
            task.execute(url + "", widgetID, false);
        }

        if (action.equals("com.fenmerio.osuminiz.INVALIDATE_AUTO")) {
            appWidgetManager = AppWidgetManager.getInstance(context);
        }

        if (action.equals("android.appwidget.action.APPWIDGET_UPDATE")) {
            cancelAlarm();

            appWidgetManager = AppWidgetManager.getInstance(context);

            // A period of "-1" turns automatic refresh off. "0", which is also the default when
            // unset, waits 60 minutes. Any other value is a number of minutes; for example, "15"
            // waits 900,000 ms. The alarm re-sends this same APPWIDGET_UPDATE intent, which
            // schedules the next one, so one-shot alarms form a repeating cycle.
            if (!getPref(context, "period").equals("-1")) {
                if (getPref(context, "period").equals("0")) {
                    // 60분 후 실행
                    long firstMillis = System.currentTimeMillis() + (60 * 60 * 1000);

                    // An RTC alarm does not wake the device. If it is asleep, the alarm is
                    // delivered when the device next wakes.
                    alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                    alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    alarmManager.set(AlarmManager.RTC, firstMillis, alarmIntent);
                } else {
                    // period 분 후 실행
                    long firstMillis = System.currentTimeMillis() + (Long.parseLong(getPref(context, "period")) * 60 * 1000);

                    alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                    alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    alarmManager.set(AlarmManager.RTC, firstMillis, alarmIntent);
                }
            }
        } else if (action.equals("android.appwidget.action.APPWIDGET_DISABLED")) {
            cancelAlarm();
        }

        // This redraw runs for every action, including alarms and system updates, and uses the
        // cached stats with the "update" overlay.
        updateWidget(context, widgetID, "update");
    }

    /**
     * The IDs passed in are ignored. All IDs for this provider are queried instead, and only
     * widgets with a typed username are refreshed. Each refresh redraws at once from cached data
     * while the download runs on the thread pool. forceUpdate is true, so only "[]" is treated as
     * an error.
     */
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        initRemoteConfig();
        ComponentName thisWidget = new ComponentName(context, getClass());
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        super.onUpdate(context, appWidgetManager, allWidgetIds);

        for (int widgetID : allWidgetIds) {
            requestUrl = "https://osu.ppy.sh/api/get_user?k=" + apiKey + "&u=" + Uri.encode(getPref(context, "usernameInput" + widgetID)) + "&m=" + getPref(context, "mode" + widgetID) + "&type=string";

            if (!getPref(context, "usernameInput" + widgetID).equals("0")) {
                UserJsonTask task = new UserJsonTask(context);
                //Runs on the thread pool, so this is performed without waiting for the previous task to finish.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestUrl + "", widgetID, true);
                updateWidget(context, widgetID, "");
            }
        }
    }

    /**
     * The raw AsyncTask takes its parameters as Objects in a fixed order: URL, widget ID, force
     * flag. Each is read through toString().
     */
    private class UserJsonTask extends AsyncTask {
        int widgetId;
        boolean forceUpdate;
        /**
         * Context received from widget providers.
         */
        private Context context;

        /**
         * Constructor for worker thread.
         *
         * @param c The context passed from widget providers.
         */
        public UserJsonTask(Context c) {
            context = c;
        }

        /**
         * Download json file, convert the file to string
         * and returns it.
         *
         * @param address The URL to retrieve json file from
         * @return The downloaded text, empty if the request failed
         */
        private String downloadJson(String address) {
            // Building a StringBuilder instance with default size of 16
            StringBuilder sb = new StringBuilder();

            try {
                URL url = new URL(address);
                // Creating a connection from the URL which is passed from doInBackground
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setConnectTimeout(10000);
                httpConn.setReadTimeout(10000);

                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // initialize BufferedInputStream to read bytes
                    BufferedInputStream bufIn = new BufferedInputStream(httpConn.getInputStream());

                    // getting json file in to BufferedReader
                    BufferedReader reader = new BufferedReader(new InputStreamReader(bufIn, "UTF-8"));

                    String line = null;
                    // read JSON line by line until it's null
                    while ((line = reader.readLine()) != null) {
                        // append each line to a Stringbuilder
                        sb.append(line);
                    }
                    // after complete the reading and appending operation
                    // closing the input stream
                    bufIn.close();
                }

            } catch (Exception e) {
                // print stack trace any of the those exceptions can be thrown throughout the process
                e.printStackTrace();
            }
            return sb.toString();
        }

        /**
         * What the class will do in the worker thread.
         * Performs a task that possibly take longer time to complete.
         *
         * @param params request URL, widget ID and force-update flag
         * @return the downloaded JSON text
         */
        @Override
        protected String doInBackground(Object[] params) {
            String json = "Json Download Failed";
            try {
                forceUpdate = Boolean.parseBoolean(params[2].toString());
                widgetId = Integer.parseInt(params[1].toString());
                json = downloadJson(params[0].toString());

            } catch (Exception e) {
            }
            return json;
        }

        /*
         * After finishing task, onPostExecute receives whatever the returned value from doInBackground()
         * and updates the UI.
         */
        @Override
        protected void onPostExecute(Object objJson) {
            String userJson = (String) objJson;
            if (!forceUpdate) {
                if (userJson.equals("[]") || userJson == null || userJson.equals("")) {
                    osuRank.updateWidget(context, widgetId, "error");
                    return;
                }
            } else {
                if (userJson.equals("[]")) {
                    osuRank.updateWidget(context, widgetId, "error");
                    return;
                }
            }

            try {
                // Only the first array element is used, and its fields are stored as their
                // original strings. renderWidget strips formatting when it reads them.
                JSONObject json = new JSONArray(userJson).getJSONObject(0);
                setPref(context, "username" + widgetId, json.getString("username"));
                setPref(context, "pp_rank" + widgetId, json.getString("pp_rank"));
                setPref(context, "pp_raw" + widgetId, json.getString("pp_raw"));
                setPref(context, "level" + widgetId, json.getString("level"));
                setPref(context, "user_id" + widgetId, json.getString("user_id"));
                setPref(context, "playcount" + widgetId, json.getString("playcount"));
                setPref(context, "accuracy" + widgetId, json.getString("accuracy"));

                // The level string is split into a whole level and a percentage. For example
                // "45.67" gives wholeLevel = 45 and levelProgress = 67, stored as level "45" and
                // level_progress "67". This overwrites the raw level written above.
                double wholeLevel = Math.floor(Double.parseDouble(json.getString("level")));
                double levelProgress = Math.round((Double.parseDouble(json.getString("level")) - wholeLevel) * 100);


                setPref(context, "level_progress" + widgetId, String.valueOf((int) levelProgress));
                setPref(context, "level" + widgetId, String.valueOf((int) wholeLevel));


            } catch (Exception e) {
            }

            if (getPref(context, "user_id" + widgetId) != "0") {
                // The avatar is fetched by numeric user ID only while hideavatar is "0". The
                // avatar task names its cache file after the username just stored.
                if (getPref(context, "hideavatar" + widgetId).equals("0")) {
                    String imgUrl = "https://s.ppy.sh/a/" + getPref(context, "user_id" + widgetId);
                    AvatarTask avtask = new AvatarTask(context);
                    avtask.execute(imgUrl, widgetId);
                }
            }
            // The widget is redrawn at once with no overlay. AvatarTask redraws again after saving
            // the image.
            osuRank.updateWidget(context, widgetId, "");
        }
    }

    /**
     * Downloads an avatar, clips it to a rounded rectangle and caches it as a PNG named after the
     * widget's username. That is the file renderWidget loads. Its parameters are the image URL and
     * the widget ID, and it redraws the widget even when the download produced nothing.
     */
    public static class AvatarTask extends AsyncTask {
        private Context context;
        String imgUrl;
        int widgetId;

        public AvatarTask(Context c) {
            context = c;
        }

        @Override
        protected Bitmap doInBackground(Object[] params) {
            imgUrl = params[0].toString();
            widgetId = Integer.parseInt(params[1].toString());
            Bitmap bit = null;
            try {
                InputStream in = new java.net.URL(imgUrl).openStream();
                bit = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bit;
        }

        @Override
        protected void onPostExecute(Object bitmap) {
            super.onPostExecute(bitmap);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.osu_rank);

            Bitmap bm = (Bitmap) bitmap; //holds the bitmap that was created in doInBackground
            if (bm != null) {
                String savedFileName = osuRank.getPref(context, "username" + widgetId) + ".png";

                Bitmap output = Bitmap.createBitmap(bm.getWidth(),
                        bm.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);

                int color = Color.LTGRAY;
                Paint paint = new Paint();
                Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
                RectF rectF = new RectF(rect);
                // The corner radius is a fixed 10 px, whatever the image size.
                float roundPx = 10;

                paint.setAntiAlias(true);
                // Clipping works in two passes. A light-grey rounded rectangle is drawn as a mask,
                // then the avatar is drawn with SRC_IN, which keeps avatar pixels only where the
                // mask is opaque. The corners outside stay transparent.
                canvas.drawARGB(0, 0, 0, 0);
                paint.setColor(color);
                canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bm, rect, rect, paint);
                File dir = context.getCacheDir();

                File file = new File(dir, savedFileName);

                try {
                    // FileOutputStream truncates any existing file, so a new avatar replaces the
                    // old one. PNG is lossless and ignores the quality value 90.
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    output.compress(Bitmap.CompressFormat.PNG, 90, fos);
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            osuRank.updateWidget(context, widgetId, "");
        }
    }
}
