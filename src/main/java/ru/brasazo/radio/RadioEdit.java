/*
 * Screen for reordering the current playlist. It loads the list saved under last_playlist_path, or
 * the default favorites path, into the static data that DynamicListView reorders, and shows it in
 * a list with a background chosen by theme. Back or home writes the list, asks RadioService for
 * its state and restarts RadioMain as a fresh task.
 */
package ru.brasazo.radio;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

// Редактирование порядка элементов текущего списка
public class RadioEdit extends ActionBarActivity {

	/**
	 * Static so DynamicListView can swap its lists directly; replaced on each onCreate.
	 */
	public static Data data;
	private ActionBarFragment actionBarFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int[] theme = ThemeChooser.getAppTheme(this);
		// The style is set before super.onCreate so views built from the layout pick it up; index
		// 2 is the activity style from ThemeChooser.
		setTheme(theme[2]);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radio_edit);
		data = new Data(this, PreferenceManager.getDefaultSharedPreferences(this)
				.getString("last_playlist_path", Storage.getPath(this, 0)));
		DynamicListView list = (DynamicListView) findViewById(R.id.edit_list);
		// Only app_theme "1" has this primary colour, so it marks the dark theme; every other
		// value gets the light background.
		if (theme[0] == R.color.color_theme_primary_1) {
			list.setBackgroundResource(R.color.color_background_list_dark);
		} else {
			list.setBackgroundResource(R.color.color_background_list_light);
		}
		// The adapter gets data.index, one of the three lists DynamicListView reorders.
		list.setAdapter(new DynamicListAdapter(this, data.index));
		actionBarFragment = ActionBarFragment.attach(this, getResources().getString(R.string.edit_label));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The back arrow in the toolbar sends android.R.id.home, handled below by close().
		actionBarFragment.getActionBar().setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		return true;
	}

	// Сохранение списка и возврат на главный экран
	private void close() {
		// A failed write only shows the error; the screen still closes.
		if (!data.writeList()) {
			Toast.makeText(this, data.errorMessage, Toast.LENGTH_LONG).show();
		}
		startService(new Intent(this, RadioService.class)
				.putExtra(getResources().getString(R.string.service_state), RadioService.STATE));
		// NEW_TASK with CLEAR_TASK empties the task, so RadioMain starts alone and back from it
		// does not return here.
		startActivity(new Intent(this, RadioMain.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			close();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key also saves and returns through close() instead of the default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
