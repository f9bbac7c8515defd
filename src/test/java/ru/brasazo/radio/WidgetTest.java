/*
 * Tests the two home-screen widgets against the running app under Robolectric. Before each test
 * both widgets are placed through the shadow widget manager, and the tests then act on their
 * views, the list screen or the preferences. After each action, host.run() is called before the
 * widget views are read.
 */
package ru.brasazo.radio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	@Rule public Host host = new Host();
	/**
	 * Shadow of the app's widget manager; it creates the widgets and returns the view currently
	 * drawn for each id.
	 */
	private ShadowAppWidgetManager widgets;
	/**
	 * Ids of the placed WidgetMain and WidgetBtn widgets, set anew before each test.
	 */
	private int main, btn;

	@Before
	public void place() {
		widgets = shadowOf(AppWidgetManager.getInstance(host.app));
		main = widgets.createWidget(WidgetMain.class, R.layout.widget_main);
		btn = widgets.createWidget(WidgetBtn.class, R.layout.widget_btn);
		host.run();
	}

	private View view(int widget) {
		return widgets.getViewFor(widget);
	}

	private void click(int widget, int button) {
		view(widget).findViewById(button).performClick();
		host.run();
	}

	private String title() {
		return ((TextView) view(main).findViewById(R.id.widget_title)).getText().toString();
	}

	private int image(int widget) {
		// Returns the drawable resource the play button's image was loaded from, so it can be
		// compared with R.drawable ids.
		return shadowOf(((ImageView) view(widget).findViewById(R.id.widget_play)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void playingShowsNameAndPauseStopStoppingShowsPlay() {
		// Clicks list item 2 on the launched screen; the test expects that station to be "Secret
		// Agent".
		shadowOf((ListView) host.launch().findViewById(R.id.radio_list)).performItemClick(2);
		host.run();
		assertEquals("Secret Agent", title());
		assertEquals(R.drawable.ic_media_pause, image(main));
		assertEquals(R.drawable.ic_media_stop, image(btn));
		// The stop icon on WidgetBtn ends the service, so the state becomes TERM and both widgets
		// show play again.
		click(btn, R.id.widget_play);
		assertEquals(RadioService.TERM, RadioService.getState());
		assertEquals(R.drawable.ic_media_play, image(main));
		assertEquals(R.drawable.ic_media_play, image(btn));
	}

	@Test
	public void nextButtonPlaysTheNextItem() {
		// With nothing playing, play on WidgetMain starts "Groove Salad", and next then moves to
		// "Drone Zone".
		click(main, R.id.widget_play);
		assertEquals("Groove Salad", title());
		click(main, R.id.widget_next);
		assertEquals(RadioService.PLAY, RadioService.getState());
		assertEquals("Drone Zone", title());
	}

	@Test
	public void darkThemeRedrawsDark() {
		assertEquals(R.drawable.background_widget_light, shadowOf(view(main).getBackground()).getCreatedFromResId());
		// The test expects the value "1" to select the dark widget background.
		android.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("widget_theme", "1").apply();
		// The update broadcast names only the main widget's id; the title must survive the redraw.
		host.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(host.app, WidgetMain.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {main}));
		host.run();
		assertEquals(R.drawable.background_widget_dark, shadowOf(view(main).getBackground()).getCreatedFromResId());
		assertEquals("Groove Salad", title());
	}
}
