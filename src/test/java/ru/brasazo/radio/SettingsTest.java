/*
 * Checks the settings screen opened from the main activity, optionally while a station plays, so
 * that changes can be seen in the running player. pref() looks up preferences in the fragment
 * hosted in settings_content and returns null for hidden ones. click() calls a preference's click
 * listener directly and returns the AlertDialog it opened, and choose() and enter() act on that
 * dialog. Effects are checked in the stored preferences, the summaries, the LibVLC instance, the
 * service notification, the widget views and the activity stack.
 */
package ru.brasazo.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.LibVLC;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule public Host host = new Host();

	/**
	 * Playing row 2 first keeps the service running while settings change.
	 */
	private Activity open(boolean playing) {
		Activity main = host.launch();
		if (playing) {
			shadowOf((ListView) main.findViewById(R.id.radio_list)).performItemClick(2);
			host.run();
		}
		shadowOf(main).clickMenuItem(R.id.action_settings);
		host.run();
		return host.top();
	}

	private SharedPreferences stored() {
		return PreferenceManager.getDefaultSharedPreferences(host.app);
	}

	private static Preference pref(Activity s, String key) {
		return ((PreferenceFragment) s.getFragmentManager().findFragmentById(R.id.settings_content)).findPreference(key);
	}

	private static AlertDialog click(Activity s, String key) {
		Preference p = pref(s, key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private void choose(Activity s, String key, int position) {
		shadowOf((ListView) click(s, key).findViewById(android.R.id.list)).performItemClick(position);
		host.run();
	}

	private void enter(Activity s, String text) {
		AlertDialog d = click(s, "vlc_buffering_time");
		((EditText) d.findViewById(R.id.dialog_name)).setText(text);
		d.findViewById(R.id.btn_ok).performClick();
		host.run();
	}

	private static void vlcShown(Activity s, boolean shown) {
		for (String key : new String[] {"vlc_audio_output", "vlc_buffering_time", "show_bitrate"}) {
			assertEquals(key, shown, pref(s, key) != null);
		}
	}

	private static int color(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	@Test
	public void opensWithActionBarAndStoredValues() {
		// apply() stores these values before the screen is opened, so the summaries must reflect
		// them. default_audio_player is left unset.
		stored().edit().putString("vlc_audio_output", "1").putString("vlc_buffering_time", "3000")
				.putString("notify_theme", "3").putString("widget_theme", "1").putBoolean("headset_beep_enable", true).apply();
		Activity s = open(false);
		Toolbar bar = (Toolbar) s.findViewById(R.id.action_bar);
		assertEquals(s.getString(R.string.app_name), bar.getTitle().toString());
		assertEquals(s.getString(R.string.action_settings), bar.getSubtitle().toString());
		assertNotNull(bar.getNavigationIcon());
		// Pairs of key and expected summary: the unset player shows VLC, output "1" shows OpenSL
		// ES, notify "3" shows Blue, and widget "1" shows the dark theme.
		String[] summaries = {"default_audio_player", "VLC", "vlc_audio_output", "OpenSL ES",
				"vlc_buffering_time", "3000", "notify_theme", "Blue", "widget_theme", s.getString(R.string.dark_theme)};
		for (int i = 0; i < summaries.length; i += 2) {
			assertEquals(summaries[i + 1], pref(s, summaries[i]).getSummary().toString());
		}
		for (String key : new String[] {"show_bitrate", "app_theme", "show_url", "headset_unplug_stop", "a2dp_disconnect_stop"}) {
			assertNotNull(key, pref(s, key));
		}
		assertTrue(((CheckBoxPreference) pref(s, "headset_beep_enable")).isChecked());
	}

	@Test
	public void vlcSettingsRestartPlaybackAndPlayerHidesThem() {
		Activity s = open(true);
		choose(s, "vlc_audio_output", 1);
		assertEquals("1", stored().getString("vlc_audio_output", null));
		// The choice reaches the running LibVLC instance at once, not just the stored preference.
		assertEquals(1, LibVLC.getInstance().getAout());
		AlertDialog d = click(s, "vlc_buffering_time");
		((EditText) d.findViewById(R.id.dialog_name)).setText("");
		// An empty buffering time disables OK.
		assertFalse(d.findViewById(R.id.btn_ok).isEnabled());
		d.dismiss();
		enter(s, "5000");
		assertEquals("5000", stored().getString("vlc_buffering_time", null));
		assertEquals("5000", pref(s, "vlc_buffering_time").getSummary().toString());
		assertEquals(5000, LibVLC.getInstance().getNetworkCaching());
		// After the change, playback is still on.
		assertEquals(RadioService.PLAY, RadioService.getState());
		// 60001 is rejected: a toast explains the limit, "0" is stored, and the summary reads as
		// automatic.
		enter(s, "60001");
		assertEquals(s.getString(R.string.ticker_vlc_buffering_time), ShadowToast.getTextOfLatestToast());
		assertEquals("0", stored().getString("vlc_buffering_time", null));
		assertEquals(s.getString(R.string.ticker_auto), pref(s, "vlc_buffering_time").getSummary().toString());

		// Player choices 2 and 1 hide the three VLC settings, and choice 0 shows them again.
		choose(s, "default_audio_player", 2);
		vlcShown(s, false);
		choose(s, "default_audio_player", 0);
		vlcShown(s, true);
		choose(s, "default_audio_player", 1);
		vlcShown(s, false);
		assertEquals("1", stored().getString("default_audio_player", null));
	}

	@Test
	public void themesStoreAndRedraw() {
		AppWidgetManager widgets = AppWidgetManager.getInstance(host.app);
		// A widget is registered so that the widget theme's redraw can be seen.
		int widget = shadowOf(widgets).createWidget(WidgetMain.class, R.layout.widget_main);
		Activity s = open(true);
		choose(s, "notify_theme", 1);
		assertEquals("1", stored().getString("notify_theme", null));
		// The running service's foreground notification switches to the dark small layout.
		assertEquals(R.layout.notify_small_dark,
				shadowOf(host.service(RadioService.class)).getLastForegroundNotification().contentView.getLayoutId());
		choose(s, "widget_theme", 1);
		assertEquals("1", stored().getString("widget_theme", null));
		assertEquals(R.drawable.background_widget_dark, shadowOf(shadowOf(widgets).getViewFor(widget).getBackground()).getCreatedFromResId());

		// The app theme recreates the settings screen as a new activity. Both its list background
		// and its dialogs use the dark list colour.
		choose(s, "app_theme", 1);
		assertEquals("1", stored().getString("app_theme", null));
		Activity dark = host.top();
		assertTrue(dark instanceof RadioSettings && dark != s);
		int listDark = s.getResources().getColor(R.color.color_background_list_dark);
		assertEquals(listDark, color(dark.findViewById(R.id.settings_content)));
		assertEquals(listDark, color(click(dark, "notify_theme").findViewById(android.R.id.list)));
	}

	@Test
	public void backAndArrowReturnToMain() {
		// host.activities lists the tracked activities, and the first one is the launched main
		// activity.
		Activity s = open(false), main = host.activities.get(0).get();
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.run();
		assertTrue(s.isDestroyed());
		assertTrue(host.top() instanceof RadioMain);
		// Back opens a new RadioMain instead of returning to the first one.
		assertNotSame(main, host.top());
		shadowOf(host.top()).clickMenuItem(R.id.action_settings);
		host.run();
		s = host.top();
		Toolbar bar = (Toolbar) s.findViewById(R.id.action_bar);
		for (int i = 0; i < bar.getChildCount(); i++) {
			// The only ImageButton in the toolbar is expected to be the navigation arrow.
			if (bar.getChildAt(i) instanceof android.widget.ImageButton) bar.getChildAt(i).performClick();
		}
		host.run();
		assertTrue(s.isDestroyed());
		assertTrue(host.top() instanceof RadioMain);
		// After the arrow, a single activity remains.
		assertEquals(1, host.activities.size());
	}
}
