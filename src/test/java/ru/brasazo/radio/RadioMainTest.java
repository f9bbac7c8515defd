/*
 * Drives the main activity: item taps, long-press choices, menu actions, code page rereads and
 * media keys. The static helpers write files, read the shown names and register an outside player;
 * PlaylistTest and RadioEditTest use them too. Actions go through Robolectric shadows or the
 * listeners directly, and each is followed by host.run(). Results are checked in the service
 * state, the checked row, the toolbar, sent intents and lists re-read with Data.
 */
package ru.brasazo.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RadioMainTest {
	@Rule public Host host = new Host();

	/**
	 * Creates parent folders before writing. FileWriter uses the platform's default charset.
	 */
	static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
		return file;
	}

	static ListView list(Activity main) {
		return (ListView) main.findViewById(R.id.radio_list);
	}

	static List<String> shown(Activity main) {
		ListView list = list(main);
		// Reads the adapter's items, not the row views, so rows that are not laid out are still
		// counted.
		String[] names = new String[list.getCount()];
		for (int i = 0; i < names.length; i++) names[i] = (String) list.getItemAtPosition(i);
		return Arrays.asList(names);
	}

	// Enters a path in the prompt dialog that the menu item opens and presses OK
	private void prompt(Activity main, int menuItem, String path) {
		shadowOf(main).clickMenuItem(menuItem);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_name)).setText(path);
		dialog.findViewById(R.id.btn_ok).performClick();
		host.run();
	}

	private void choose(int row) {
		// Choices appear as android.R.id.list in the latest dialog; the row index picks an option.
		ListView choose = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		shadowOf(choose).performItemClick(row);
		host.run();
	}

	@Test
	public void tapPlaysTheItem() {
		Activity main = host.launch();
		// Row 2 becomes the checked row, and the toolbar subtitle starts with that station's name.
		shadowOf(list(main)).performItemClick(2);
		host.run();
		assertEquals(RadioService.PLAY, RadioService.getState());
		assertEquals(2, list(main).getCheckedItemPosition());
		assertTrue(((Toolbar) main.findViewById(R.id.action_bar)).getSubtitle().toString().startsWith("Secret Agent"));
	}

	// An audio player of another app
	static void installPlayer(String url) {
		android.content.pm.ResolveInfo player = new android.content.pm.ResolveInfo();
		player.activityInfo = new android.content.pm.ActivityInfo();
		player.activityInfo.packageName = "org.example.player";
		player.activityInfo.name = "org.example.player.Player";
		// Matching needs both the URL and the audio/mpeg type, so only this URL resolves to the
		// outside player.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse(url), "audio/mpeg"), player);
	}

	@Test
	public void longPressOpensExternallyOrAddsShortcut() {
		Activity main = host.launch();
		installPlayer(main.getResources().getStringArray(R.array.default_urls)[1]);
		ListView list = list(main);
		// The listener is called directly with a null view; only the list and the position matter
		// to it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		// The first choice hands the station to the outside player, and host.external records the
		// ACTION_VIEW intent.
		choose(0);
		assertEquals(Intent.ACTION_VIEW, host.external.get(0).getAction());
		assertEquals(main.getResources().getStringArray(R.array.default_urls)[1], host.external.get(0).getDataString());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3);
		// On the favourites list the second choice adds a home-screen shortcut. Its intent reopens
		// RadioServiceActivity in state SHORT at position 3.
		choose(1);
		Intent install = shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(RadioServiceActivity.class.getName(), shortcut.getComponent().getClassName());
		assertEquals(RadioService.SHORT, shortcut.getIntExtra(main.getString(R.string.service_state), -1));
		assertEquals(3, shortcut.getIntExtra(main.getString(R.string.media_position), -1));
	}

	@Test
	public void longPressOnAnotherListAddsToFavourites() throws IOException {
		File other = write(new File(host.app.getFilesDir(), "other.m3u"), "#EXTM3U\n#EXTINF:0,Other\nhttp://example.com/other\n");
		// The list is not the favourites list, so the second long-press choice adds the entry to
		// favourites.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("last_playlist_path", other.getPath()).apply();
		Activity main = host.launch();
		ListView list = list(main);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		choose(1);
		Data favourites = new Data(host.app, Storage.getPath(host.app, 0));
		assertEquals("Other", favourites.names.get(favourites.size() - 1));
		assertEquals("http://example.com/other", favourites.urls.get(favourites.size() - 1));
		// The entry is appended at the end of favourites, which then holds six items.
		assertEquals(6, favourites.size());
	}

	@Test
	public void menuOpensSettingsAndEdit() {
		Activity main = host.launch();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		host.run();
		assertEquals(RadioSettings.class, host.top().getClass());
		// Back from the settings screen returns to the main activity, whose menu then opens the
		// editor.
		host.top().onBackPressed();
		host.run();
		shadowOf((Activity) host.top()).clickMenuItem(R.id.action_edit);
		host.run();
		assertEquals(RadioEdit.class, host.top().getClass());
	}

	@Test
	public void createPlaylistFromFolderLoadsIt() throws IOException {
		File folder = new File(host.app.getFilesDir(), "music");
		write(new File(folder, "song.mp3"), "");
		Activity main = host.launch();
		// The folder path typed into the prompt is scanned, and the new list replaces the shown
		// one.
		prompt(main, R.id.action_create_playlist, folder.getPath());
		assertEquals(Arrays.asList("song"), shown(main));
		main.onBackPressed();
		host.run();
		assertEquals(Arrays.asList(main.getResources().getStringArray(R.array.default_names)), shown(main));
		// A second Back, with no earlier list left, closes the activity.
		main.onBackPressed(); // the stack is empty: leaves
		host.run();
		assertTrue(main.isDestroyed());
	}

	@Test
	public void saveAsWritesTheListAndAnEmptyPathDoesNothing() {
		Activity main = host.launch();
		File saved = new File(host.app.getFilesDir(), "saved.pls");
		prompt(main, R.id.action_save_as, saved.getPath());
		// The .pls written by Save As reads back with the shown names.
		assertEquals(shown(main), new Data(host.app, saved.getPath()).names);
		prompt(main, R.id.action_save_as, "");
		// After the empty path no service start is left queued.
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void codePageChoiceRereadsTheList() throws IOException {
		File list = new File(host.app.getFilesDir(), "cp.m3u");
		// The file is written in windows-1251 while a different code page is selected, so only
		// rereading after the choice yields the right title.
		try (java.io.Writer writer = new java.io.OutputStreamWriter(new java.io.FileOutputStream(list), "windows-1251")) {
			writer.write("#EXTM3U\n#EXTINF:0,Радио\nhttp://example.com/r\n");
		}
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("last_playlist_path", list.getPath()).apply();
		Activity main = host.launch();
		shadowOf(main).clickMenuItem(R.id.action_code_page);
		choose(Arrays.asList(new CodePage(main).getNames()).indexOf("windows-1251"));
		assertEquals(Arrays.asList("Радио"), shown(main));
	}

	@Test
	public void mediaKeysInFrontControlTheService() {
		Activity main = host.launch();
		// Play/pause from the stopped state starts playback of the checked row.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		host.run();
		assertEquals(RadioService.PLAY, RadioService.getState());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		host.run();
		// Next moves the checked row from 0 to 1, and Previous moves it back.
		assertEquals(1, list(main).getCheckedItemPosition());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		host.run();
		assertEquals(0, list(main).getCheckedItemPosition());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		host.run();
		assertEquals(RadioService.STOP, RadioService.getState());
		// The keys leave the main activity in front; no other screen is opened.
		assertSame(main, host.top());
	}
}
