package ru.brasazo.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OpenFromOtherAppsTest {
	@Rule public Host host = new Host();

	// Another app (a file manager, a browser, the launcher) sends the intent
	private Activity send(Intent intent) {
		host.app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.run();
		return host.top();
	}

	private static Intent view(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
	}

	private List<String> defaultNames() {
		return Arrays.asList(host.app.getResources().getStringArray(R.array.default_names));
	}

	@Test
	public void httpPlaylistIsDownloadedAndShown() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.pls", exchange -> {
			byte[] body = "[playlist]\nFile1=http://example.com/a\nTitle1=Downloaded\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.pls";
			assertEquals(RadioDownloader.class.getName(),
					host.app.getPackageManager().resolveActivity(view(url), 0).activityInfo.name);
			Activity main = send(view(url));
			assertEquals(RadioMain.class, main.getClass());
			assertEquals(Arrays.asList("Downloaded"), RadioMainTest.shown(main));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void localPlaylistIsShownAndAnUnreadableOneLeavesTheList() throws IOException {
		File list = RadioMainTest.write(new File(host.app.getFilesDir(), "local.m3u"), "#EXTM3U\n#EXTINF:0,Local\nhttp://example.com/l\n");
		String uri = "file://" + list.getPath();
		assertEquals(RadioServiceActivity.class.getName(),
				host.app.getPackageManager().resolveActivity(view(uri), 0).activityInfo.name);
		Activity main = send(view(uri));
		assertEquals(Arrays.asList("Local"), RadioMainTest.shown(main));

		send(view("file://" + host.app.getFilesDir() + "/missing.m3u"));
		assertEquals(host.app.getString(R.string.invalid_file_path) + ": " + host.app.getFilesDir() + "/missing.m3u",
				ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Local"), RadioMainTest.shown(main));
		list.delete(); // the list that Back takes from the stack is gone
		main.onBackPressed();
		host.run();
		assertEquals(host.app.getString(R.string.invalid_file_path) + ": " + list.getPath(), ShadowToast.getTextOfLatestToast());
		assertNull(host.service(RadioService.class));
	}

	@Test
	public void playlistFromAContentProviderIsShown() {
		Uri uri = Uri.parse("content://org.files/document/primary%3AMusic%2Fshared.m3u");
		shadowOf(host.app.getContentResolver()).registerInputStream(uri,
				new ByteArrayInputStream("#EXTM3U\n#EXTINF:0,Shared\nhttp://example.com/s\n".getBytes()));
		Activity main = send(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/x-mpegurl"));
		assertEquals(Arrays.asList("Shared"), RadioMainTest.shown(main));
	}

	private Intent shortcut(int position) {
		return new Intent(host.app, RadioServiceActivity.class)
				.putExtra(host.app.getString(R.string.service_state), RadioService.SHORT)
				.putExtra(host.app.getString(R.string.media_position), position);
	}

	@Test
	public void shortcutPlaysItsItemOfTheDefaultList() {
		send(shortcut(defaultNames().size()));
		assertEquals(host.app.getString(R.string.item_not_found), ShadowToast.getTextOfLatestToast());
		assertNull(host.service(RadioService.class));
		send(shortcut(1));
		assertEquals(RadioService.PLAY, RadioService.getState());
		android.app.Notification n = shadowOf(host.service(RadioService.class)).getLastForegroundNotification();
		android.view.View shown = n.contentView.apply(host.app, new android.widget.FrameLayout(host.app));
		assertEquals(defaultNames().get(1), ((android.widget.TextView) shown.findViewById(R.id.notifyTitle)).getText().toString());
		send(shortcut(defaultNames().size()));
		assertEquals(host.app.getString(R.string.item_not_found), ShadowToast.getTextOfLatestToast());
	}
}
