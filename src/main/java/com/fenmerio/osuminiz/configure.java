/*
 * Runs the configuration screen for a home-screen widget, keeping every setting as a string in the
 * private SharedPreferences file "variable", mostly under keys that end in the widget id. Most
 * handlers first resolve the target id into the static widgetId, then read or write keys through
 * getPreference and putPreference. The id comes from the launcher's EXTRA_APPWIDGET_ID or, failing
 * that, is parsed from the launch intent's data string. After a change, a handler either redraws
 * the widget in place with a bitmap from osuRank.renderWidget, or broadcasts the INVALIDATE action
 * carrying the id. onCreate must run first, since it fills context, launchIntent, appWidgetId,
 * usernameField and the initial widgetId that the rest rely on.
 */
package com.fenmerio.osuminiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import yuku.ambilwarna.AmbilWarnaDialog;

public class configure extends Activity {

    /**
     * Id from the launcher's EXTRA_APPWIDGET_ID. It stays 0, the same value as
     * INVALID_APPWIDGET_ID, when the intent has no extras, which sends each resolution down the
     * data-parsing branch.
     */
    int appWidgetId;
    Intent launchIntent;
    /**
     * Static, so it is shared by all instances. Most handlers re-resolve it before use, but
     * refreshWidget, period and the checkbox listener read whatever value it holds when they run.
     */
    static int widgetId;
    Context context;
    Bundle extras;
    EditText usernameField;
    /**
     * Set in onCreate; refreshWidget and the text-style listener fetch their own AppWidgetManager
     * instead of using this field.
     */
    private AppWidgetManager appWidgetManager ;

    /**
     * Returns "0" for a missing key, so callers see "0" both for an unset value and for a stored
     * zero; for example, flucReset copies "0" into a _prev key when no stats were stored.
     */
    public String getPreference(Context context, String key) {
        SharedPreferences s =
                context.getSharedPreferences("variable", Context.MODE_PRIVATE);
        return s.getString(key, "0");
    }

    /**
     * Saves the typed name for the resolved widget and closes the screen with RESULT_OK. With an
     * empty field it does nothing, leaving the activity open and the result at the RESULT_CANCELED
     * set in onCreate.
     */
    void submitUsername() {
        final EditText usernameText=
                (EditText) findViewById(R.id.config_username);
        String username;

        // An id from the launcher wins. Otherwise the launch intent's data must be a decimal
        // integer string, such as "17", which becomes widgetId 17. The same block recurs in most
        // handlers below.
        if(appWidgetId==AppWidgetManager.INVALID_APPWIDGET_ID)
            widgetId=Integer.parseInt(launchIntent.getData().toString());
        else
            widgetId=appWidgetId;

        // usernameText and usernameField are looked up by the same view id, so the emptiness check
        // and the stored text come from one field.
        if(!usernameText.getText().toString().isEmpty()){
            // The global flag reads "0" while the name keys are written and flips to "1" only
            // after them.
            putPreference(context,"IsUsernameFilled","0");
            // Stores the raw text; osuRank encodes it for the query string.
            putPreference(context,"usernameInput"+Integer.toString(widgetId),usernameField.getText().toString());

            // A name with a space, such as "a b", is written to both keys for this widget; a name
            // without one, such as "ab", goes only to usernameInput.
            if (usernameField.getText().toString().contains(" ")) {
                // The "username" key is written only on this path.
                username=usernameField.getText().toString();
                putPreference(context,"username"+Integer.toString(widgetId),username);
                putPreference(context,"usernameInput"+Integer.toString(widgetId),username);
            }
            else{
                username=usernameField.getText().toString();
            }

            putPreference(context,"IsUsernameFilled","1");

            // The result carries appWidgetId, not widgetId, so when the id came from the intent
            // data the extra holds 0.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
            // finish only schedules the close, so the broadcast below still goes out from this
            // call.
            finish();

            // Sends the custom INVALIDATE action with the id under "widgetID"; this path does not
            // call refreshWidget.
            Intent intent = new Intent();
            intent.putExtra("widgetID", widgetId);
            intent.setAction("com.fenmerio.osuminiz.INVALIDATE");
            getApplicationContext().sendBroadcast(intent);
        }
    }

    /**
     * apply writes to disk in the background, but the in-memory preferences change at once, so
     * later getPreference calls in this process see the new value.
     */
    public void putPreference(Context context, String key, String value) {
        SharedPreferences s =
                context.getSharedPreferences("variable", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = s.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Rebuilds the widget's RemoteViews from osu_rank and sets a bitmap from osuRank.renderWidget
     * for the current static widgetId, passing an empty string as the second argument. It does no
     * id resolution itself, so widgetId must already be set.
     */
    void refreshWidget() {
        RemoteViews views1 = new RemoteViews(this.getPackageName(),
                R.layout.osu_rank);
        AppWidgetManager appWidgetManager=AppWidgetManager.getInstance(getApplicationContext());
        views1.setImageViewBitmap(R.id.widget, osuRank.renderWidget(widgetId,"",getApplicationContext()));
        appWidgetManager.updateAppWidget(widgetId, views1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_settings is consumed with no action; other items go to the superclass.
        switch (item.getItemId())
        {
            case R.id.action_settings:

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        finish();
    }
    /**
     * Button handler that submits the same way as the keyboard's search action.
     */
    public void confirm(View view){
        submitUsername();
    }

    /**
     * Lets the user pick one of four game modes. The chosen index, 0 to 3 in the order of modes,
     * is stored as mode plus the id and also picks the preview icon.
     */
    public void modeSelect(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final CharSequence modes[]=new CharSequence[] {getString(R.string.standard), getString(R.string.taiko), getString(R.string.ctb), getString(R.string.mania)};

        if(appWidgetId==AppWidgetManager.INVALID_APPWIDGET_ID)
            widgetId=Integer.parseInt(launchIntent.getData().toString());
        else
            widgetId=appWidgetId;


        final Activity activity = this;

        builder.setTitle(getString(R.string.configure_selectmode))
                .setItems(modes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences s =
                                getApplicationContext().getSharedPreferences("variable", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = s.edit();
                        // Stored as the list index; choosing the third item writes "2".
                        editor.putString("mode"+Integer.toString(widgetId), Integer.toString(which));
                        editor.apply();
                        switch (which){
                            case 0:
                                ImageView modeImg = (ImageView) findViewById(R.id.config_mode);
                                modeImg.setImageResource(R.drawable.mode_standard);
                                break;
                            case 1:
                                ImageView modeImg1 = (ImageView) findViewById(R.id.config_mode);
                                modeImg1.setImageResource(R.drawable.mode_taiko);
                                break;
                            case 2:
                                ImageView modeImg2 = (ImageView) findViewById(R.id.config_mode);
                                modeImg2.setImageResource(R.drawable.mode_ctb);
                                break;
                            case 3:
                                ImageView modeImg3 = (ImageView) findViewById(R.id.config_mode);
                                modeImg3.setImageResource(R.drawable.mode_mania);
                                break;
                        }

                        // Mode changes reach the widget by broadcast rather than by a local
                        // refreshWidget call.
                        Intent intent = new Intent();
                        intent.putExtra("widgetID", widgetId);
                        intent.setAction("com.fenmerio.osuminiz.INVALIDATE");
                        activity.sendBroadcast(intent);
                    }
                });

        builder.create().show();
    }

    /**
     * Opens a color picker seeded from color plus the id. An unset key yields "0", so the picker
     * starts at color int 0.
     */
    public void colorPick(View v){
        if(appWidgetId==AppWidgetManager.INVALID_APPWIDGET_ID)
            widgetId=Integer.parseInt(launchIntent.getData().toString());
        else
            widgetId=appWidgetId;

        int initColor=Integer.parseInt(getApplicationContext().getSharedPreferences("variable",Context.MODE_PRIVATE).getString("color"+Integer.toString(widgetId),"0"));

        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, initColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {

            // Cancelling leaves the stored color and the widget unchanged.
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int newColor) {
                final SharedPreferences s =
                        getApplicationContext().getSharedPreferences("variable", Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = s.edit();
                // The ARGB int is kept as signed decimal text. Opaque black, 0xFF000000, is stored
                // as "-16777216", which Integer.parseInt reads back on the next open.
                editor.putString("color"+Integer.toString(widgetId), Integer.toString(newColor));
                editor.apply();

                refreshWidget();
            }
        });
        dialog.show();
    }

    /**
     * Copies the five current stat keys for the widget into matching _prev keys, then redraws.
     * Keys never stored are copied as "0" through getPreference's default. The button calling this
     * is shown only while the fluctuation box is checked.
     */
    public void flucReset(View view){
        if(appWidgetId==AppWidgetManager.INVALID_APPWIDGET_ID)
            widgetId=Integer.parseInt(launchIntent.getData().toString());
        else
            widgetId=appWidgetId;

        String username=getPreference(getApplicationContext(),"username"+Integer.toString(widgetId));
        String pp_rank=getPreference(getApplicationContext(),"pp_rank"+Integer.toString(widgetId));
        String pp_raw=getPreference(getApplicationContext(),"pp_raw"+Integer.toString(widgetId));
        String playcount=getPreference(getApplicationContext(),"playcount"+Integer.toString(widgetId));
        String accuracy=getPreference(getApplicationContext(),"accuracy"+Integer.toString(widgetId));

        putPreference(getApplicationContext(),"username_prev"+Integer.toString(widgetId),username);
        putPreference(getApplicationContext(),"pp_rank_prev"+Integer.toString(widgetId),pp_rank);
        putPreference(getApplicationContext(),"pp_raw_prev"+Integer.toString(widgetId),pp_raw);
        putPreference(getApplicationContext(),"playcount_prev"+Integer.toString(widgetId),playcount);
        putPreference(getApplicationContext(),"accuracy_prev"+Integer.toString(widgetId),accuracy);

        refreshWidget();
    }

    /**
     * Offers two text styles and stores the chosen index as textStyle plus the id.
     */
    public void changeTextStyle(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final CharSequence textStyles[]=new CharSequence[] {getString(R.string.configure_text_style_0),getString(R.string.configure_text_style_1)};

        if(appWidgetId==AppWidgetManager.INVALID_APPWIDGET_ID)
            widgetId=Integer.parseInt(launchIntent.getData().toString());
        else
            widgetId=appWidgetId;


        builder.setTitle(R.string.configure_select_style)
                .setItems(textStyles, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences s =
                                getApplicationContext().getSharedPreferences("variable", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = s.edit();
                        editor.putString("textStyle"+Integer.toString(widgetId), Integer.toString(which));
                        editor.apply();

                        // Same steps as refreshWidget, written out inline.
                        RemoteViews views1 = new RemoteViews(getPackageName(),
                                R.layout.osu_rank);
                        AppWidgetManager appWidgetManager=AppWidgetManager.getInstance(getApplicationContext());
                        views1.setImageViewBitmap(R.id.widget, osuRank.renderWidget(widgetId,"",getApplicationContext()));
                        appWidgetManager.updateAppWidget(widgetId, views1);
                    }
                });

        builder.create().show();
    }

    /**
     * Forces an update by broadcast only; no preference is changed.
     */
    public void updateWidget(View view){
        if(appWidgetId==AppWidgetManager.INVALID_APPWIDGET_ID)
            widgetId=Integer.parseInt(launchIntent.getData().toString());
        else
            widgetId=appWidgetId;

        Intent intent = new Intent();
        intent.putExtra("widgetID", widgetId);
        intent.setAction("com.fenmerio.osuminiz.INVALIDATE");
        sendBroadcast(intent);
    }

    /**
     * Picks the refresh interval and stores it as minutes text under the single key "period". The
     * key has no widget id suffix, so it is shared by every widget.
     */
    public void period(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final CharSequence periods[] = {
                getString(R.string.manual),
                "30 "+getString(R.string.minutes),
                "1 "+getString(R.string.hour),
                "3 "+getString(R.string.hours),
                "6 "+getString(R.string.hours),
                "12 "+getString(R.string.hours),
                getString(R.string.day)};
        int selectedPeriod;
        // Maps the stored minutes back to a list position. An unset key reads "0", which hits
        // default and preselects index 2, the one-hour item.
        switch (getPreference(context,"period")) {
            case "-1":
                selectedPeriod = 0;
                break;
            case "30":
                selectedPeriod = 1;
                break;
            case "60":
                selectedPeriod = 2;
                break;
            case "180":
                selectedPeriod = 3;
                break;
            case "360":
                selectedPeriod = 4;
                break;
            case "720":
                selectedPeriod = 5;
                break;
            case "1440":
                selectedPeriod = 6;
                break;
            default:
                selectedPeriod = 2;
                break;
        }


        builder.setTitle(getString(R.string.configure_changecycle))
                .setSingleChoiceItems(periods, selectedPeriod, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which){
                            case 0:
                                SharedPreferences s0 =
                                        getApplicationContext().getSharedPreferences("variable", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor0 = s0.edit();
                                editor0.putString("period", "-1");
                                editor0.apply();
                                break;

                            case 1:
                                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("variable", Context.MODE_PRIVATE).edit();
                                editor.putString("period", "30");
                                editor.apply();
                                break;

                            case 2:
                                SharedPreferences.Editor editor2 = getApplicationContext().getSharedPreferences("variable", Context.MODE_PRIVATE).edit();
                                editor2.putString("period", "60");
                                editor2.apply();
                                break;

                            case 3:
                                SharedPreferences.Editor editor3 = getApplicationContext().getSharedPreferences("variable", Context.MODE_PRIVATE).edit();
                                editor3.putString("period", "180");
                                editor3.apply();
                                break;

                            case 4:
                                SharedPreferences.Editor editor4 = getApplicationContext().getSharedPreferences("variable", Context.MODE_PRIVATE).edit();
                                editor4.putString("period", "360");
                                editor4.apply();
                                break;

                            case 5:
                                SharedPreferences.Editor editor5 = getApplicationContext().getSharedPreferences("variable", Context.MODE_PRIVATE).edit();
                                editor5.putString("period", "720");
                                editor5.apply();
                                break;

                            case 6:
                                SharedPreferences.Editor editor6 = getApplicationContext().getSharedPreferences("variable", Context.MODE_PRIVATE).edit();
                                editor6.putString("period", "1440");
                                editor6.apply();
                                break;

                            default:
                                SharedPreferences.Editor editor7 = getApplicationContext().getSharedPreferences("variable", Context.MODE_PRIVATE).edit();
                                editor7.putString("period", "30");
                                editor7.apply();
                                break;
                        }

                        dialog.dismiss();
                        // This method never resolves widgetId, so the redraw targets whatever id
                        // onCreate or the last handler left there.
                        refreshWidget();
                    }
                });

        builder.create().show();
    }

    /**
     * Offers four widget styles, stores the chosen index as widgetStyle plus the id, then redraws.
     */
    public void changeStyle(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final CharSequence styles[]=new CharSequence[] {getString(R.string.configure_select_style_0),getString(R.string.configure_select_style_1),getString(R.string.configure_select_style_2),getString(R.string.configure_select_style_3)};

        if(appWidgetId==AppWidgetManager.INVALID_APPWIDGET_ID)
            widgetId=Integer.parseInt(launchIntent.getData().toString());
        else
            widgetId=appWidgetId;


        builder.setTitle(R.string.configure_select_style)
                .setItems(styles, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences s =
                                getApplicationContext().getSharedPreferences("variable", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = s.edit();
                        editor.putString("widgetStyle"+Integer.toString(widgetId), Integer.toString(which));
                        editor.apply();

                        refreshWidget();
                    }
                });

        builder.create().show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure);
        context=this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.configure_title));
        // Set before anything else, so leaving the screen any way other than a successful submit
        // cancels placement. submitUsername replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
        // Resets the global flag each time the screen opens.
        putPreference(context,"IsUsernameFilled","0");
        usernameField=
                (EditText) findViewById(R.id.config_username);
        // Makes the keyboard's action key send IME_ACTION_SEARCH, which the editor listener below
        // turns into a submit.
        usernameField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        CheckBox hideAvatarToggle=(CheckBox) findViewById(R.id.avatarToggle);
        CheckBox togglefluc=(CheckBox) findViewById(R.id.flucToggle);
        launchIntent = getIntent();
        extras = getIntent().getExtras();
        // Without extras, appWidgetId keeps its default 0, which equals INVALID_APPWIDGET_ID.
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if(appWidgetId==AppWidgetManager.INVALID_APPWIDGET_ID)
            widgetId=Integer.parseInt(launchIntent.getData().toString());
        else
            widgetId=appWidgetId;
        // Saved states are restored before the listener is attached, so restoring them neither
        // writes preferences nor redraws.
        if(getPreference(context,"hideavatar"+Integer.toString(widgetId)).equals("1")) {
            hideAvatarToggle.setChecked(true);
        }
        if(getPreference(getApplicationContext(),"togglefluc"+Integer.toString(widgetId)).equals("1")) {
            togglefluc.setChecked(true);
            View flucReset=findViewById(R.id.flucReset);
            flucReset.setVisibility(View.VISIBLE);
        }
        // One listener serves both boxes and rewrites both keys from their current states each
        // time. The reset button is visible exactly while the fluctuation box is checked.
        CompoundButton.OnCheckedChangeListener checkListener=new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CheckBox cb1=(CheckBox) findViewById(R.id.avatarToggle);
                CheckBox cb2=(CheckBox) findViewById(R.id.flucToggle);
                if(cb1.isChecked()) putPreference(context, "hideavatar"+Integer.toString(widgetId), "1");
                else putPreference(context, "hideavatar"+Integer.toString(widgetId), "0");

                if(cb2.isChecked()) {
                    putPreference(getApplicationContext(), "togglefluc"+Integer.toString(widgetId), "1");
                    findViewById(R.id.flucReset).setVisibility(View.VISIBLE);
                }
                else {
                    putPreference(getApplicationContext(), "togglefluc"+Integer.toString(widgetId), "0");
                    findViewById(R.id.flucReset).setVisibility(View.INVISIBLE);
                }


                refreshWidget();
            }
        };
        hideAvatarToggle.setOnCheckedChangeListener(checkListener);
        togglefluc.setOnCheckedChangeListener(checkListener);
        appWidgetManager = AppWidgetManager.getInstance(this);
        usernameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action submits; returning false for any other action leaves it
                // to default handling.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        submitUsername();
                        handled=true;
                        break;
                    default:
                        break;
                }
                return handled;
            }
        });
        // The floating button only shows a help dialog and changes no settings.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              AlertDialog.Builder builder = new AlertDialog.Builder(configure.this);
                builder.setTitle(getString(R.string.configure_helptitle)).setMessage(getString(R.string.configure_help)).show();
            }
        });
    }
}
