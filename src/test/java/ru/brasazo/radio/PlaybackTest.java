package ru.brasazo.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	@Rule public Host host = new Host();
	private ListView list;
	private String[] names;

	// Starts RadioMain on a PLS list of the given URLs, named n0, n1...; none: the default list
	private void start(String... urls) throws Exception {
		names = host.app.getResources().getStringArray(R.array.default_names);
		if (urls.length > 0) {
			File file = new File(host.app.getFilesDir(), "list.pls");
			try (FileWriter out = new FileWriter(file)) {
				out.write("[playlist]\n");
				names = new String[urls.length];
				for (int i = 0; i < urls.length; i++) {
					names[i] = "n" + i;
					out.write("File" + i + "=" + urls[i] + "\nTitle" + i + "=" + names[i] + "\n");
				}
			}
			prefs().edit().putString("last_playlist_path", file.getPath()).apply();
		}
		list = (ListView) host.launch().findViewById(R.id.radio_list);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(host.app);
	}

	private void tap(int position) {
		shadowOf(list).performItemClick(position);
		host.run();
	}

	private Notification notification() {
		return shadowOf(host.service(RadioService.class)).getLastForegroundNotification();
	}

	private View big() {
		return notification().bigContentView.apply(host.app, new FrameLayout(host.app));
	}

	// Checks the state and the notification: title, play/stop image
	private void assertShows(int state, String title) {
		assertEquals(state, RadioService.getState());
		View big = big();
		assertEquals(title, ((TextView) big.findViewById(R.id.notifyTitle)).getText().toString());
		int image = shadowOf(((ImageView) big.findViewById(R.id.notifyButtonPlayStop)).getDrawable()).getCreatedFromResId();
		assertEquals(state == RadioService.PLAY ? R.drawable.ic_media_pause : R.drawable.ic_media_play, image);
	}

	private int lastState() {
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (sent.get(i).getAction().equals(host.app.getString(R.string.service_out_action))) {
				return sent.get(i).getIntExtra(host.app.getString(R.string.service_state), -1);
			}
		}
		return -1;
	}

	private void broadcast(Intent intent) {
		host.app.sendBroadcast(intent);
		host.run();
	}

	@Test
	public void tapPlaysInVlcOrAndroidPlayer() throws Exception {
		start("http://a/0", "http://a/1", "https://a/2");
		tap(1);
		assertShows(RadioService.PLAY, "n1");
		assertEquals(RadioService.PLAY, lastState());
		tap(2);
		assertShows(RadioService.PLAY, "n2");
		prefs().edit().putString("default_audio_player", "1").apply();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://a/0"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		tap(0);
		assertShows(RadioService.PLAY, "n0");
		tap(1);
		assertShows(RadioService.ERROR, "n1");
	}

	@Test
	public void anotherAppPlaysOrToastSaysNone() throws Exception {
		start("http://a/0", "udp://@239.0.0.1:1234");
		prefs().edit().putString("default_audio_player", "2").apply();
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = "org.player";
		player.activityInfo.name = "org.player.Play";
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://a/0"), "audio/mpeg"), player);
		tap(0);
		assertEquals(Uri.parse("http://a/0"), host.external.get(0).getData());
		assertNull(host.service(RadioService.class));
		tap(1);
		assertEquals(1, host.external.size());
		assertEquals(host.app.getString(R.string.activity_not_resolve), ShadowToast.getTextOfLatestToast());
	}

	private void press(int button, int state, String title) {
		big().findViewById(button).performClick();
		host.run();
		if (state != RadioService.TERM) assertShows(state, title);
	}

	@Test
	public void notificationButtons() throws Exception {
		start();
		tap(4);
		press(R.id.notifyButtonPlayStop, RadioService.STOP, names[4]);
		press(R.id.notifyButtonPlayStop, RadioService.PLAY, names[4]);
		press(R.id.notifyButtonNext, RadioService.PLAY, names[0]);
		press(R.id.notifyButtonPrev, RadioService.PLAY, names[4]);
		press(R.id.notifyButtonQuit, RadioService.TERM, null);
		assertNull(host.service(RadioService.class));
		assertEquals(RadioService.TERM, RadioService.getState());
		assertEquals(0, shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
	}

	// Clicks of a headset or media key (up after gap ms) and the wait before they act
	private void key(int code, int clicks, long gap, int state, String title) {
		for (int i = 0; i < clicks; i++) {
			for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
				broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
						.setComponent(new ComponentName(host.app, RadioService.MediaButtonReceiver.class))
						.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(100, action == KeyEvent.ACTION_UP ? 100 + gap : 100, action, code, 0)));
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(gap == 0 ? 3000 : 500));
		host.run();
		assertShows(state, title);
	}

	@Test
	public void headsetClicksAndMediaKeys() throws Exception {
		start();
		tap(0);
		host.top().onBackPressed(); // RadioMain leaves the front
		host.run();
		key(KeyEvent.KEYCODE_HEADSETHOOK, 1, 50, RadioService.STOP, names[0]);
		key(KeyEvent.KEYCODE_HEADSETHOOK, 1, 0, RadioService.PLAY, names[0]);
		key(KeyEvent.KEYCODE_HEADSETHOOK, 2, 50, RadioService.PLAY, names[1]);
		key(KeyEvent.KEYCODE_HEADSETHOOK, 3, 50, RadioService.PLAY, names[0]);
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1, 50, RadioService.STOP, names[0]);
		key(KeyEvent.KEYCODE_MEDIA_NEXT, 1, 50, RadioService.STOP, names[1]);
		key(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1, 50, RadioService.STOP, names[0]);
	}

	@Test
	public void badUrlMissingFileAndNoNetwork() throws Exception {
		start("noscheme", "file:///nowhere/x.mp3", "http://a/2");
		tap(0);
		assertEquals(host.app.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast());
		assertNull(host.service(RadioService.class));
		tap(1);
		assertShows(RadioService.ERROR, "n1");
		assertEquals(host.app.getString(R.string.ticker_error) + " n1", notification().tickerText);
		host.setOnline(false);
		for (int button : new int[] {R.id.btn_ok, R.id.btn_cancel}) {
			tap(2);
			assertTrue(host.top() instanceof DialogNetwork);
			ShadowDialog.getLatestDialog().findViewById(button).performClick();
			host.run();
			assertTrue(host.top() instanceof RadioMain);
		}
		assertEquals(1, host.external.size());
		assertEquals(Settings.ACTION_SETTINGS, host.external.get(0).getAction());
	}

	@Test
	public void unplugDisconnectAndAudioFocus() throws Exception {
		host.app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		start();
		tap(0);
		Intent unplug = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0);
		Intent disconnect = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		broadcast(unplug);
		broadcast(disconnect);
		assertEquals(RadioService.PLAY, RadioService.getState());
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		host.run();
		assertEquals(RadioService.STOP, RadioService.getState());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		host.run();
		assertEquals(RadioService.PLAY, RadioService.getState());
		prefs().edit().putBoolean("headset_unplug_stop", true).putBoolean("a2dp_disconnect_stop", true).apply();
		for (Intent event : new Intent[] {unplug, disconnect}) {
			broadcast(event);
			assertNull(host.service(RadioService.class));
			tap(0);
		}
	}
}
