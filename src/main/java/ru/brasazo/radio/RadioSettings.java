/*
 * Runs the radio app's settings screen. The activity applies the chosen theme, builds a toolbar
 * through ActionBarFragment and then places the SettingsFragment preference list below it. The
 * fragment reads each stored choice from SharedPreferences, shows it as a summary and opens a
 * custom themed dialog when the preference is tapped. Picking an item writes the new string back
 * and updates the summary; depending on the setting it then restarts playback, starts RadioService
 * or relaunches the activity. The static dialogIsShow records which dialog is open, is saved in
 * onSaveInstanceState and is read back in onCreate, so onActivityCreated can reopen the same
 * dialog after a rotation. The static theme, screen-size and input-manager fields are set in the
 * activity's onCreate and read by the static nested fragment, so the activity must be created
 * before the fragment is added.
 */
package ru.brasazo.radio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EdgeEffect;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * Back and the toolbar's home button both leave this screen the same way, by starting RadioMain in
 * a cleared task and finishing. The preference list itself is attached only once the options menu
 * is created.
 */
public class RadioSettings extends ActionBarActivity {

    /**
     * Holds one of the DIALOG_* codes for the dialog now on screen. It is static so the nested
     * fragment can read and write it. Every close path (item pick, Cancel button, cancel listener,
     * fragment onDestroy) resets it to DIALOG_NONE, and each show method sets its own code only
     * after show().
     */
    private static int dialogIsShow = 0;
    /**
     * Codes kept in dialogIsShow and in the saved-state bundle. onActivityCreated switches on
     * them, so a new dialog needs a new code here and a matching case there.
     */
    private static final int DIALOG_NONE = 0,
                             DIALOG_VLC_AUDIO_OUTPUT = 1,
                             DIALOG_VLC_BUFFERING_TIME = 2,
                             DIALOG_AUDIO_PLAYER = 3,
                             DIALOG_APP_THEME = 4,
                             DIALOG_NOTIFY_THEME = 5,
                             DIALOG_WIDGET_THEME = 6;

    /**
     * Shorter side of the display in pixels, from getScreenMinPixels. The app and notify theme
     * pickers cap their list height against it in landscape.
     */
    private static int screenMinPixels;
    private static int themeAccentColor;
    /**
     * Resource ids from ThemeChooser.getAppTheme, used by index. [0] is compared with
     * color_theme_primary_1 to choose dark or light backgrounds and white or accent glow, [1] is
     * the accent color resource, [2] the activity style, [3] the dialog background and [4] the
     * AlertDialog theme.
     */
    private static int[] theme;
    /**
     * Used by the buffering-time dialog to hide the soft keyboard when either of its buttons
     * closes it.
     */
    private static InputMethodManager inputManager;
    private Toolbar actionBar;
    private FragmentTransaction transaction;
    /**
     * Created in createActionBar during onCreate; onCreateOptionsMenu later reads the toolbar from
     * it.
     */
    private ActionBarFragment actionBarFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Query Bundle for last state before orientation change or closing
        if (savedInstanceState != null) {
            // The fragment's onDestroy resets the static to DIALOG_NONE on the way out. This
            // bundle value, written earlier by onSaveInstanceState, is therefore what lets an open
            // dialog come back after a rotation.
            dialogIsShow = savedInstanceState.getInt("dialogIsShow", DIALOG_NONE);
        }
        // These statics must be set before the fragment is attached, because its onActivityCreated
        // and every dialog read them.
        screenMinPixels = getScreenMinPixels();
        theme = ThemeChooser.getAppTheme(this);
        // Resolved once to a color int here so the fragment can tint the overscroll glow with it
        // without a Resources call.
        themeAccentColor = getResources().getColor(theme[1]);
        inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // setTheme has to run before super.onCreate and setContentView so the inflated views and
        // the toolbar use the chosen style.
        setTheme(theme[2]);
        // Passing null keeps the framework from restoring fragments from the old bundle. The
        // settings fragment is added anew in onCreateOptionsMenu and the toolbar fragment in
        // createActionBar.
        super.onCreate(null);
        setContentView(R.layout.radio_settings);
        // Set background of main LinearLayout container
        if (theme[0] == R.color.color_theme_primary_1) {
            findViewById(R.id.settings_content).setBackgroundResource(R.color.color_background_list_dark);
        } else {
            findViewById(R.id.settings_content).setBackgroundResource(R.color.color_background_list_light);
        }
        // The current orientation picks the landscape or portrait toolbar layout passed to the
        // fragment.
        createActionBar(getResources().getConfiguration().orientation);
    }

    /**
     * Static nested class, so it reaches the activity's state only through the static fields
     * above. All six show methods follow one pattern: inflate a layout, style it from theme, wire
     * the close paths, show it and record its code.
     */
    public static class SettingsFragment extends PreferenceFragment {

        /**
         * The dialog now on screen, or null. Each close path nulls it, so onDestroy dismisses only
         * a live dialog and at most one is tracked at a time.
         */
        private AlertDialog mDialog;
        /**
         * Category holding the three VLC-only preferences, which are removed from it or added back
         * as the default player changes.
         */
        private PreferenceGroup vlcPreferenceGroup;
        private Preference vlcShowBitrate, vlcAudioOutput,
                           vlcBufferingTime, defaultAudioPlayer,
                           appTheme, notifyTheme, widgetTheme;
        /**
         * In-memory copies of the stored strings. A new pick is compared with them, so an
         * unchanged choice writes nothing and triggers no restart.
         */
        private String vlcAudioOutputValue, vlcBufferingTimeValue,
                       defaultAudioPlayerValue, appThemeValue,
                       notifyThemeValue, widgetThemeValue;
        private String[] vlcAudioOutputItems, defaultAudioPlayerItems,
                         notifyThemeItems;
        /**
         * Layout params of the most recent theme-picker list. The app and notify theme dialogs
         * lower its height in landscape.
         */
        private ViewGroup.LayoutParams layoutParams;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(null);
            // Fix theme overscroll effect
            ListView list = (ListView) getActivity().findViewById(android.R.id.list);
            // From Lollipop on, the list's private mEdgeGlowTop and mEdgeGlowBottom fields are
            // replaced through reflection with EdgeEffects colored for the theme. If the field
            // lookup or assignment throws, the stack trace is printed and the list keeps its
            // default glow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The dark theme (theme[0] equal to color_theme_primary_1) gets white glow at both
                // ends; any other theme gets the accent color.
                EdgeEffect edgeEffectTop = new EdgeEffect(getActivity()),
                           edgeEffectBottom = new EdgeEffect(getActivity());
                if (theme[0] == R.color.color_theme_primary_1) {
                    edgeEffectTop.setColor(Color.WHITE);
                } else {
                    edgeEffectTop.setColor(themeAccentColor);
                }
                if (theme[0] == R.color.color_theme_primary_1) {
                    edgeEffectBottom.setColor(Color.WHITE);
                } else {
                    edgeEffectBottom.setColor(themeAccentColor);
                }
                try {
                    Field f = AbsListView.class.getDeclaredField("mEdgeGlowTop");
                    f.setAccessible(true);
                    f.set(list, edgeEffectTop);
                    f = AbsListView.class.getDeclaredField("mEdgeGlowBottom");
                    f.setAccessible(true);
                    f.set(list, edgeEffectBottom);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Before Lollipop, the framework's overscroll_glow and overscroll_edge drawables
                // are looked up by name in the android package and tinted. SRC_IN keeps each
                // drawable's shape and replaces its color.
                final int overscrollGlowDrawableId = getResources().getIdentifier("overscroll_glow", "drawable", "android");
                Drawable androidGlow = getResources().getDrawable(overscrollGlowDrawableId);
                if (theme[0] == R.color.color_theme_primary_1) {
                    androidGlow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                } else {
                    androidGlow.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
                }
                final int overscrollEdgeDrawableId = getResources().getIdentifier("overscroll_edge", "drawable", "android");
                Drawable androidEdge = getResources().getDrawable(overscrollEdgeDrawableId);
                if (theme[0] == R.color.color_theme_primary_1) {
                    androidEdge.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                } else {
                    androidEdge.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
                }
            }
            // Show dialog, that was shown before screen destroy
            switch (dialogIsShow) {
                // This runs after onCreate has found the preferences and cached their values,
                // which every show method reads. DIALOG_NONE matches no case, so nothing opens.
                case DIALOG_VLC_AUDIO_OUTPUT:
                    showVlcAudioOutputDialog();
                    break;
                case DIALOG_VLC_BUFFERING_TIME:
                    showVlcBufferingTimeDialog();
                    break;
                case DIALOG_AUDIO_PLAYER:
                    showDefaultAudioPlayerDialog();
                    break;
                case DIALOG_APP_THEME:
                    showAppThemeDialog();
                    break;
                case DIALOG_NOTIFY_THEME:
                    showNotifyThemeDialog();
                    break;
                case DIALOG_WIDGET_THEME:
                    showWidgetThemeDialog();
                    break;
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The findPreference calls below need the settings XML to be loaded first. Each stored
            // string is read with "0" as the default when unset.
            addPreferencesFromResource(R.xml.settings);
            // Setup VLC audio output
            vlcPreferenceGroup = (PreferenceGroup) findPreference("preference_category_audio");
            vlcAudioOutput = findPreference("vlc_audio_output");
            SharedPreferences prefsAudioOutput = vlcAudioOutput.getSharedPreferences();
            // Stored as a string index. "1" shows the second label; anything else, including the
            // default "0", shows the first.
            vlcAudioOutputValue = prefsAudioOutput.getString("vlc_audio_output", "0");
            vlcAudioOutputItems = getResources().getStringArray(R.array.vlc_audio_output_array);
            if (vlcAudioOutputValue.equalsIgnoreCase("1")) {
                vlcAudioOutput.setSummary(vlcAudioOutputItems[1]);
            } else {
                vlcAudioOutput.setSummary(vlcAudioOutputItems[0]);
            }
            vlcAudioOutput.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showVlcAudioOutputDialog();
                    return true;
                }
            });
            // Setup VLC buffering time
            vlcBufferingTime = findPreference("vlc_buffering_time");
            SharedPreferences prefsBufferingTime = vlcBufferingTime.getSharedPreferences();
            vlcBufferingTimeValue = prefsBufferingTime.getString("vlc_buffering_time", "0");
            // "0" means automatic and shows the ticker_auto text. Any other stored number is shown
            // as it is, e.g. "1500" shows 1500.
            if (vlcBufferingTimeValue.equalsIgnoreCase("0")){
                vlcBufferingTime.setSummary(getResources().getString(R.string.ticker_auto));
            } else {
                vlcBufferingTime.setSummary(vlcBufferingTimeValue);
            }
            vlcBufferingTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showVlcBufferingTimeDialog();
                    return true;
                }
            });
            // Setup VLC show bitrate
            vlcShowBitrate = findPreference("show_bitrate");
            // Setup default audio player
            defaultAudioPlayer = findPreference("default_audio_player");
            SharedPreferences prefsDefaultAudioPlayer = defaultAudioPlayer.getSharedPreferences();
            // The bitrate preference fetched above is kept only so it can be removed or restored
            // together with the other two VLC options; it gets no click listener. Values "1" and
            // "2" pick the other players and remove all three VLC options from the audio category.
            // Any other value, default "0" included, shows the first label and leaves them in
            // place.
            defaultAudioPlayerValue = prefsDefaultAudioPlayer.getString("default_audio_player", "0");
            defaultAudioPlayerItems = getResources().getStringArray(R.array.default_audio_player_array);
            if (defaultAudioPlayerValue.equalsIgnoreCase("1")) {
                defaultAudioPlayer.setSummary(defaultAudioPlayerItems[1]);
                vlcPreferenceGroup.removePreference(vlcAudioOutput);
                vlcPreferenceGroup.removePreference(vlcBufferingTime);
                vlcPreferenceGroup.removePreference(vlcShowBitrate);
            } else if (defaultAudioPlayerValue.equalsIgnoreCase("2")) {
                defaultAudioPlayer.setSummary(defaultAudioPlayerItems[2]);
                vlcPreferenceGroup.removePreference(vlcAudioOutput);
                vlcPreferenceGroup.removePreference(vlcBufferingTime);
                vlcPreferenceGroup.removePreference(vlcShowBitrate);
            } else {
                defaultAudioPlayer.setSummary(defaultAudioPlayerItems[0]);
            }
            defaultAudioPlayer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showDefaultAudioPlayerDialog();
                    return true;
                }
            });
            // Setup application theme
            appTheme = findPreference("app_theme");
            SharedPreferences prefsAppTheme = appTheme.getSharedPreferences();
            // Only the value and the click listener are set up here; this preference gets no
            // summary.
            appThemeValue = prefsAppTheme.getString("app_theme", "0");
            appTheme.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showAppThemeDialog();
                    return true;
                }
            });
            // Setup notify bar theme
            notifyTheme = findPreference("notify_theme");
            SharedPreferences prefsNotifyTheme = notifyTheme.getSharedPreferences();
            notifyThemeValue = prefsNotifyTheme.getString("notify_theme", "0");
            notifyThemeItems = getResources().getStringArray(R.array.notify_theme_array);
            // Values "1" through "4" choose the label at that index, e.g. "3" shows
            // notifyThemeItems[3]. Anything else falls back to index 0.
            if (notifyThemeValue.equalsIgnoreCase("1")) {
                notifyTheme.setSummary(notifyThemeItems[1]);
            } else if (notifyThemeValue.equalsIgnoreCase("2")) {
                notifyTheme.setSummary(notifyThemeItems[2]);
            } else if (notifyThemeValue.equalsIgnoreCase("3")) {
                notifyTheme.setSummary(notifyThemeItems[3]);
            } else if (notifyThemeValue.equalsIgnoreCase("4")) {
                notifyTheme.setSummary(notifyThemeItems[4]);
            } else {
                notifyTheme.setSummary(notifyThemeItems[0]);
            }
            notifyTheme.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showNotifyThemeDialog();
                    return true;
                }
            });
            // Setup widget theme
            widgetTheme = findPreference("widget_theme");
            SharedPreferences prefsWidgetTheme = widgetTheme.getSharedPreferences();
            widgetThemeValue = prefsWidgetTheme.getString("widget_theme", "0");
            // Only "1" shows the dark label; every other value, default "0" included, shows the
            // light one.
            if (widgetThemeValue.equalsIgnoreCase("1")) {
                widgetTheme.setSummary(getResources().getString(R.string.dark_theme));
            } else {
                widgetTheme.setSummary(getResources().getString(R.string.light_theme));
            }
            widgetTheme.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showWidgetThemeDialog();
                    return true;
                }
            });
        }

        /**
         * Acts only when RadioService reports PLAY. It then sends two broadcasts in a row, each
         * with the action named by the media_play_stop string. Nothing is sent in any other
         * service state.
         */
        private void radioServiceReplay() {
            // Replay radio if it was play before
            if (RadioService.getState() == RadioService.PLAY) {
                Intent stopRadioService = new Intent(getResources().getString(R.string.media_play_stop));
                getActivity().sendBroadcast(stopRadioService);
                Intent playRadioService = new Intent(getResources().getString(R.string.media_play_stop));
                getActivity().sendBroadcast(playRadioService);
            }
        }

        private void showVlcAudioOutputDialog() {

            // The stored string doubles as the preselected row index, e.g. "1" preselects the
            // second row. A non-numeric value leaves row 0 selected.
            int selectedPosition=0;

            try {
                selectedPosition = Integer.parseInt(vlcAudioOutputValue);
            } catch(NumberFormatException nfe) {
            }

            // values[i] is what gets stored for the label vlcAudioOutputItems[i], so both arrays
            // must keep the same order and length.
            final String[] values = getResources().getStringArray(R.array.vlc_audio_output_array_values);

            // A throwaway LinearLayout is passed as parent only so the root's XML layout params
            // are resolved. attachToRoot is false; the view is handed to the AlertDialog below
            // instead.
            LinearLayout dialog = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_choose,
                    new LinearLayout(getActivity()), false);
            dialog.setBackgroundResource(theme[3]);

            TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
            dialogTitle.setText(getText(R.string.vlc_audio_output));

            ListView list = (ListView) dialog.findViewById(android.R.id.list);
            if (theme[0] == R.color.color_theme_primary_1) {
                list.setBackgroundResource(R.color.color_background_list_dark);
            } else {
                list.setBackgroundResource(R.color.color_background_list_light);
            }
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setAdapter(new AdapterDialogChooseValue(getActivity(), vlcAudioOutputItems, selectedPosition));
            // Picking a row always closes the dialog. Only a value different from the current one
            // is stored, shown as the summary and followed by a playback restart.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                    dialogIsShow = DIALOG_NONE;
                    mDialog.dismiss();
                    mDialog = null;
                    if (!values[position].equals(vlcAudioOutputValue)) {
                        vlcAudioOutputValue = values[position];
                        vlcAudioOutput.getSharedPreferences().edit().putString("vlc_audio_output", vlcAudioOutputValue).apply();
                        vlcAudioOutput.setSummary(vlcAudioOutputItems[position]);
                        // Replay radio if it was play before
                        radioServiceReplay();
                    }
                }
            });

            Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    dialogIsShow = DIALOG_NONE;
                    mDialog.dismiss();
                    mDialog = null;
                }
            });

            // theme[4] styles the dialog frame. setCancelable(true) lets back or an outside touch
            // close it, and that path goes through the cancel listener rather than the buttons.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), theme[4]);
            builder.setView(dialog).setCancelable(true);
            mDialog = builder.create();
            // dismiss() does not fire this listener, so the button and item paths clear the flag
            // themselves. This listener covers back and outside touches.
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialogIsShow = DIALOG_NONE;
                    mDialog = null;
                }
            });
            mDialog.show();

            // Set after show() so a rotation while the dialog is up saves this code. Restoring
            // then calls this method again from onActivityCreated.
            dialogIsShow = DIALOG_VLC_AUDIO_OUTPUT;
        }

        private void showVlcBufferingTimeDialog() {

            final LinearLayout dialog = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_prompt,
                    new LinearLayout(getActivity()), false);
            dialog.setBackgroundResource(theme[3]);

            final LinearLayout dialogContent = (LinearLayout) dialog.findViewById(R.id.dialog_content);
            if (theme[0] == R.color.color_theme_primary_1) {
                dialogContent.setBackgroundResource(R.color.color_background_list_dark);
            } else {
                dialogContent.setBackgroundResource(R.color.color_background_list_light);
            }

            TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
            dialogTitle.setText(getText(R.string.vlc_buffering_time));

            TextView dialogDescription = (TextView) dialog.findViewById(R.id.dialog_description);
            dialogDescription.setText(getText(R.string.ticker_vlc_buffering_time));

            final EditText dialogName = (EditText) dialog.findViewById(R.id.dialog_name);
            // Numeric input only. The field starts with the current stored value, where "0" means
            // automatic.
            dialogName.setInputType(InputType.TYPE_CLASS_NUMBER);
            dialogName.setText(vlcBufferingTimeValue);

            Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
            final Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
            // The dialog and keyboard close first. The raw typed text is then compared with the
            // stored string, so retyping the same digits does nothing.
            btnOk.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    int value;
                    dialogIsShow = DIALOG_NONE;
                    mDialog.dismiss();
                    mDialog = null;
                    // Hide keyboard
                    inputManager.hideSoftInputFromWindow(dialog.getWindowToken(), 0);
                    String newValue = dialogName.getText().toString();
                    // Text that does not parse becomes -1. That case, like anything above 60000,
                    // resets the setting to "0" (auto), shows the range hint as a toast and
                    // restarts nothing. E.g. "70000" is reset and "2500" is kept.
                    if (!newValue.equals(vlcBufferingTimeValue)) {
                        try {
                            value = Integer.parseInt(dialogName.getText().toString());
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                            value = -1;
                        }
                        if (value < 0 || value > 60000) {
                            vlcBufferingTime.getSharedPreferences().edit().putString("vlc_buffering_time", "0").apply();
                            vlcBufferingTimeValue = "0";
                            vlcBufferingTime.setSummary(getResources().getString(R.string.ticker_auto));
                            showToast(getResources().getString(R.string.ticker_vlc_buffering_time), Toast.LENGTH_SHORT);
                        } else {
                            // Reformatting through Integer normalises the text, e.g. "0150" is
                            // stored as "150". "000" becomes "0", which then shows the auto label.
                            vlcBufferingTimeValue = new Integer(value).toString();
                            if (vlcBufferingTimeValue.equalsIgnoreCase("0")){
                                vlcBufferingTime.setSummary(getResources().getString(R.string.ticker_auto));
                            } else {
                                vlcBufferingTime.setSummary(vlcBufferingTimeValue);
                            }
                            vlcBufferingTime.getSharedPreferences().edit().putString("vlc_buffering_time", vlcBufferingTimeValue).apply();
                            // Replay radio if it was play before
                            radioServiceReplay();
                        }
                    }
                }
            });
            // Cancel discards the typed text and also hides the keyboard, which the dialog's own
            // dismissal would otherwise leave up.
            btnCancel.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    dialogIsShow = DIALOG_NONE;
                    mDialog.dismiss();
                    mDialog = null;
                    // Hide keyboard
                    inputManager.hideSoftInputFromWindow(dialog.getWindowToken(), 0);
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), theme[4]);
            builder.setView(dialog).setCancelable(true);
            mDialog = builder.create();
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialogIsShow = DIALOG_NONE;
                    mDialog = null;
                }
            });
            mDialog.show();

            // The watcher is added after the initial text is set, so it reacts only to edits.
            // Clearing the field disables OK, so an empty string cannot be submitted through it.
            dialogName.addTextChangedListener(new TextWatcher(){
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                        btnOk.setEnabled(true);
                    } else {
                        btnOk.setEnabled(false);
                    }
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                public void onTextChanged(CharSequence s, int start, int before, int count){}
            });

            // Recorded after show() so the dialog can be restored after a rotation, as in the
            // other dialogs.
            dialogIsShow = DIALOG_VLC_BUFFERING_TIME;
        }

        private void showDefaultAudioPlayerDialog() {

            int selectedPosition=0;

            try {
                selectedPosition = Integer.parseInt(defaultAudioPlayerValue);
            } catch(NumberFormatException nfe) {
            }

            // Indexes must line up with defaultAudioPlayerItems: values[i] is stored and the item
            // at i becomes the summary.
            final String[] values = getResources().getStringArray(R.array.default_audio_player_array_values);

            LinearLayout dialog = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_choose,
                    new LinearLayout(getActivity()), false);
            dialog.setBackgroundResource(theme[3]);

            TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
            dialogTitle.setText(getText(R.string.default_audio_player));

            ListView list = (ListView) dialog.findViewById(android.R.id.list);
            if (theme[0] == R.color.color_theme_primary_1) {
                list.setBackgroundResource(R.color.color_background_list_dark);
            } else {
                list.setBackgroundResource(R.color.color_background_list_light);
            }
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setAdapter(new AdapterDialogChooseValue(getActivity(), defaultAudioPlayerItems, selectedPosition));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                    dialogIsShow = DIALOG_NONE;
                    mDialog.dismiss();
                    mDialog = null;
                    // On a real change the three VLC options follow the player: "1" and "2" remove
                    // them, and any other value adds them back to the audio category. Playback is
                    // restarted for "1" and for the default branch, but not for "2".
                    if (!defaultAudioPlayerValue.equals(values[position])) {
                        defaultAudioPlayerValue = values[position];
                        defaultAudioPlayer.getSharedPreferences().edit().putString("default_audio_player", defaultAudioPlayerValue).apply();
                        defaultAudioPlayer.setSummary(defaultAudioPlayerItems[position]);
                        if (defaultAudioPlayerValue.equalsIgnoreCase("1")) {
                            vlcPreferenceGroup.removePreference(vlcAudioOutput);
                            vlcPreferenceGroup.removePreference(vlcBufferingTime);
                            vlcPreferenceGroup.removePreference(vlcShowBitrate);
                            // Replay radio if it was play before
                            radioServiceReplay();
                        } else if (defaultAudioPlayerValue.equalsIgnoreCase("2")) {
                            vlcPreferenceGroup.removePreference(vlcAudioOutput);
                            vlcPreferenceGroup.removePreference(vlcBufferingTime);
                            vlcPreferenceGroup.removePreference(vlcShowBitrate);
                        } else {
                            vlcPreferenceGroup.addPreference(vlcAudioOutput);
                            vlcPreferenceGroup.addPreference(vlcBufferingTime);
                            vlcPreferenceGroup.addPreference(vlcShowBitrate);
                            // Replay radio if it was play before
                            radioServiceReplay();
                        }
                    }
                }
            });

            Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    dialogIsShow = DIALOG_NONE;
                    mDialog.dismiss();
                    mDialog = null;
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), theme[4]);
            builder.setView(dialog).setCancelable(true);
            mDialog = builder.create();
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialogIsShow = DIALOG_NONE;
                    mDialog = null;
                }
            });
            mDialog.show();

            dialogIsShow = DIALOG_AUDIO_PLAYER;
        }

        private void showAppThemeDialog() {

            int selectedPosition = 0;

            try {
                selectedPosition = Integer.parseInt(appThemeValue);
            } catch(NumberFormatException nfe) {
            }

            // This picker has no separate values array. The chosen row's label text is both
            // compared with and stored under "app_theme". The preselected row still comes from
            // parsing the stored string as a number and falls back to row 0 when that parse fails.
            final String[] items = getResources().getStringArray(R.array.app_theme_array);

            LinearLayout dialog = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_choose,
                    new LinearLayout(getActivity()), false);
            dialog.setBackgroundResource(theme[3]);

            TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
            dialogTitle.setText(getText(R.string.app_theme));

            ListView list = (ListView) dialog.findViewById(android.R.id.list);
            if (theme[0] == R.color.color_theme_primary_1) {
                list.setBackgroundResource(R.color.color_background_list_dark);
            } else {
                list.setBackgroundResource(R.color.color_background_list_light);
            }
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setAdapter(new AdapterDialogChooseColor(getActivity(), items, selectedPosition));
            layoutParams = list.getLayoutParams();
            // Row height in dp from an integer resource, converted to pixels for this display so
            // it can be compared with screenMinPixels.
            float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    getResources().getInteger(R.integer.preference_color_item_height),
                    getResources().getDisplayMetrics());
            // In landscape, limit list height to 60% of the smaller screen side
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    && (list.getCount() * height) > ((screenMinPixels / 100) * 60)) {
                // Integer division floors first, e.g. a 1080 px short side gives 10 * 60 = 600 px,
                // and 1079 px also gives 600. The cap applies only when all rows together would be
                // taller than that.
                layoutParams.height = (screenMinPixels / 100) * 60;
                list.setLayoutParams(layoutParams);
            }
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                    // A new theme is written with apply(), which updates the in-memory preferences
                    // at once. RadioService is then started with the STATE extra, and the activity
                    // finishes and relaunches with its own intent so onCreate calls
                    // ThemeChooser.getAppTheme and setTheme again. Picking the current theme only
                    // closes the dialog.
                    if (!appThemeValue.equalsIgnoreCase(items[position])) {
                        appThemeValue = items[position];
                        appTheme.getSharedPreferences().edit().putString("app_theme", appThemeValue).apply();
                        dialogIsShow = DIALOG_NONE;
                        mDialog.dismiss();
                        mDialog = null;
                        Intent start_service = new Intent(getActivity(), RadioService.class).
                                putExtra(getResources().getString(R.string.service_state), RadioService.STATE);
                        getActivity().startService(start_service);
                        // Restart activity to apply new theme
                        getActivity().finish();
                        startActivity(getActivity().getIntent());
                    } else {
                        dialogIsShow = DIALOG_NONE;
                        mDialog.dismiss();
                        mDialog = null;
                    }
                }
            });

            Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    dialogIsShow = DIALOG_NONE;
                    mDialog.dismiss();
                    mDialog = null;
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), theme[4]);
            builder.setView(dialog).setCancelable(true);
            mDialog = builder.create();
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialogIsShow = DIALOG_NONE;
                    mDialog = null;
                }
            });
            mDialog.show();

            dialogIsShow = DIALOG_APP_THEME;
        }

        private void showNotifyThemeDialog() {

            int selectedPosition = 0;

            try {
                selectedPosition = Integer.parseInt(notifyThemeValue);
            } catch(NumberFormatException nfe) {
            }

            // values[i] is stored and notifyThemeItems[i] is shown. The landscape height cap below
            // uses the same row-height resource as the app theme picker.
            final String[] values = getResources().getStringArray(R.array.notify_theme_array_values);

            LinearLayout dialog = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_choose,
                    new LinearLayout(getActivity()), false);
            dialog.setBackgroundResource(theme[3]);

            TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
            dialogTitle.setText(getText(R.string.notify_theme));

            ListView list = (ListView) dialog.findViewById(android.R.id.list);
            if (theme[0] == R.color.color_theme_primary_1) {
                list.setBackgroundResource(R.color.color_background_list_dark);
            } else {
                list.setBackgroundResource(R.color.color_background_list_light);
            }
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setAdapter(new AdapterDialogChooseValue(getActivity(), notifyThemeItems, selectedPosition));
            layoutParams = list.getLayoutParams();
            float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    getResources().getInteger(R.integer.preference_color_item_height),
                    getResources().getDisplayMetrics());
            // In landscape, limit list height to 60% of the smaller screen side
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    && (list.getCount() * height) > ((screenMinPixels / 100) * 60)) {
                layoutParams.height = (screenMinPixels / 100) * 60;
                list.setLayoutParams(layoutParams);
            }
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                    dialogIsShow = DIALOG_NONE;
                    mDialog.dismiss();
                    mDialog = null;
                    // Case-insensitive comparison. On a change the new value is applied before
                    // RadioService is started with the STATE extra, so the stored value is already
                    // updated in memory when the service starts.
                    if (!notifyThemeValue.equalsIgnoreCase(values[position])) {
                        notifyThemeValue = values[position];
                        notifyTheme.getSharedPreferences().edit().putString("notify_theme", notifyThemeValue).apply();
                        notifyTheme.setSummary(notifyThemeItems[position]);
                        Intent start_service = new Intent(getActivity(), RadioService.class).
                                putExtra(getResources().getString(R.string.service_state), RadioService.STATE);
                        getActivity().startService(start_service);
                    }
                }
            });

            Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    dialogIsShow = DIALOG_NONE;
                    mDialog.dismiss();
                    mDialog = null;
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), theme[4]);
            builder.setView(dialog).setCancelable(true);
            mDialog = builder.create();
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialogIsShow = DIALOG_NONE;
                    mDialog = null;
                }
            });
            mDialog.show();

            dialogIsShow = DIALOG_NOTIFY_THEME;
        }

        private void showWidgetThemeDialog() {

            int selectedPosition = 0;

            try {
                selectedPosition = Integer.parseInt(widgetThemeValue);
            } catch(NumberFormatException nfe) {
            }

            // Both arrays are read here because the dialog shows items[i] and stores values[i].
            // The summary set in onCreate uses separate dark and light strings instead.
            final String[] items = getResources().getStringArray(R.array.widget_theme_array);
            final String[] values = getResources().getStringArray(R.array.widget_theme_array_values);

            LinearLayout dialog = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_choose,
                    new LinearLayout(getActivity()), false);
            dialog.setBackgroundResource(theme[3]);

            TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
            dialogTitle.setText(getText(R.string.widget_theme));

            ListView list = (ListView) dialog.findViewById(android.R.id.list);
            if (theme[0] == R.color.color_theme_primary_1) {
                list.setBackgroundResource(R.color.color_background_list_dark);
            } else {
                list.setBackgroundResource(R.color.color_background_list_light);
            }
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setAdapter(new AdapterDialogChooseValue(getActivity(), items, selectedPosition));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                    dialogIsShow = DIALOG_NONE;
                    mDialog.dismiss();
                    mDialog = null;
                    // As with the notification theme, a change is applied and then RadioService is
                    // started with the STATE extra. Picking the current value only closes the
                    // dialog.
                    if (!widgetThemeValue.equalsIgnoreCase(values[position])) {
                        widgetThemeValue = values[position];
                        widgetTheme.getSharedPreferences().edit().putString("widget_theme", widgetThemeValue).apply();
                        widgetTheme.setSummary(items[position]);
                        Intent update = new Intent(getActivity(), RadioService.class).
                                putExtra(getResources().getString(R.string.service_state), RadioService.STATE);
                        getActivity().startService(update);
                    }
                }
            });

            Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    dialogIsShow = DIALOG_NONE;
                    mDialog.dismiss();
                    mDialog = null;
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), theme[4]);
            builder.setView(dialog).setCancelable(true);
            mDialog = builder.create();
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialogIsShow = DIALOG_NONE;
                    mDialog = null;
                }
            });
            mDialog.show();

            dialogIsShow = DIALOG_WIDGET_THEME;
        }

        /**
         * Centered toast, used for the buffering-time range hint when an entry is reset.
         */
        private void showToast (String message, int length) {
            Toast toast = Toast.makeText(getActivity(), message, length);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        @Override
        public void onDestroy() {
            // Dismissing here keeps the dialog window from outliving the fragment. The flag is
            // cleared as well, which is why onCreate restores it from the saved bundle rather than
            // from the static.
            if (mDialog != null) {
                mDialog.dismiss();
            }
            dialogIsShow = DIALOG_NONE;
            super.onDestroy();
        }
    }

    /**
     * Runs after onCreate, by which time createActionBar's fragment is expected to provide its
     * toolbar. No menu items are inflated; returning true only makes the menu shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get reference to ActionBar from ActionBarFragment
        actionBar = actionBarFragment.getActionBar();
        actionBar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // SettingsFragment is a framework fragment, so it goes through getFragmentManager, while
        // the toolbar fragment uses the support manager. replace puts a fresh SettingsFragment
        // into settings_content each time the menu is created.
        getFragmentManager().beginTransaction().replace(R.id.settings_content, new SettingsFragment()).commit();
        return true;
    }

    /**
     * The arguments carry the orientation-specific layout, the app name as title and the settings
     * label as subtitle. replace swaps out whatever sits in action_bar_container, so running again
     * after a rotation does not stack toolbars.
     */
    private void createActionBar(int orientation) {
        // Create the action bar fragment
        actionBarFragment = new ActionBarFragment();
        actionBarFragment.setParentActivity(this);

        Bundle args = new Bundle();

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            args.putInt(ActionBarFragment.LAYOUT_ORIENTATION, ActionBarFragment.LAYOUT_LANDSCAPE);
        } else {
            args.putInt(ActionBarFragment.LAYOUT_ORIENTATION, ActionBarFragment.LAYOUT_PORTRAIT);
        }
        args.putString(ActionBarFragment.TITLE, getResources().getString(R.string.app_name));
        args.putString(ActionBarFragment.SUBTITLE, getResources().getString(R.string.action_settings));

        actionBarFragment.setArguments(args);

        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.action_bar_container, actionBarFragment);
        // Commit the transaction.
        transaction.commit();
    }

    /**
     * Returns the smaller of height and width, e.g. 1920 x 1080 gives 1080 in either orientation.
     * The landscape cap is therefore always measured against the short side.
     */
    private int getScreenMinPixels() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int heightPixels = displayMetrics.heightPixels, widthPixels = displayMetrics.widthPixels;
        if (heightPixels > widthPixels) {
            heightPixels = widthPixels;
        }
        return heightPixels;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result=true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // NEW_TASK together with CLEAR_TASK clears the current task before RadioMain
                // starts, so settings is not left behind it. This activity is then finished, and
                // returning true marks the item as handled.
                Intent radioMain = new Intent(this, RadioMain.class).setFlags
                        (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(radioMain);
                finish();
                break;
            default:
                result  = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result=true;
        switch (keyCode) {
            // Back takes the same route as the home button instead of the default back behaviour.
            // Any other key goes to the superclass, which decides the result.
            case KeyEvent.KEYCODE_BACK:
                Intent radioMain = new Intent(this, RadioMain.class).setFlags
                        (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(radioMain);
                finish();
                break;
            default:
                result  = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Called before the fragment's onDestroy resets the static, so the bundle keeps the code
        // of the open dialog for onCreate to read back.
        savedInstanceState.putInt("dialogIsShow", dialogIsShow);
    }
}
