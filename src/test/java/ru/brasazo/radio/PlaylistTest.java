/*
 * Checks playlist reading, writing and nesting against real files under the app's files directory,
 * which the two file() helpers at the end create. Each test writes its lists, then either reads
 * them directly with Data or drives the app (RadioService intents, taps in the main activity's
 * list, RadioListCreator). After each step it calls host.run() and then checks names, URLs, error
 * texts, dialogs and cache files. The nested-list test runs a loopback HttpServer whose two
 * handlers share one AtomicInteger of hits, so the number of requests shows which taps were
 * answered from the cache. The folder tests build a tree of empty media files and read back the
 * m3u lists written to Storage.getPath(app, 1).
 */
package ru.brasazo.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Playlists: reading, writing, nested lists (file and http, cached), creation from a folder. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Supplies the application (host.app), activity launching and host.run(). Each test calls
	 * host.run() after any step that starts work and before checking its effect.
	 */
	@Rule public Host host = new Host();

	@Test
	public void readsM3uPlsAndPlainLists() throws Exception {
		// A blank line sits between the two entries and is skipped, and the second entry is a
		// relative path.
		File m3u = file("a.m3u", "#EXTM3U\n#EXTINF:-1,One\nhttp://h/1\n\n#EXTINF:0,Two\nsub/two.mp3\n");
		Data data = new Data(host.app, m3u.getPath());
		assertEquals(Arrays.asList("One", "Two"), data.names);
		assertEquals(Arrays.asList("http://h/1", "file://" + m3u.getParent() + "/sub/two.mp3"), data.urls);
		assertEquals("", data.errorMessage);
		// NumberOfEntries matches the two File/Title pairs, and a Version line closes the list, so
		// this is a well-formed pls.
		data = new Data(host.app, file("b.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://h/1\nTitle1=One\nLength1=-1\n"
				+ "File2=http://h/2\nTitle2=Two\nLength2=-1\nVersion=2\n").getPath());
		assertEquals(Arrays.asList("One", "Two"), data.names);
		assertEquals(Arrays.asList("http://h/1", "http://h/2"), data.urls);
		// In a plain list each non-blank line is one entry, and its name is the URL itself; the
		// rtsp scheme is kept like http.
		data = new Data(host.app, file("c.txt", "http://h/1\n\nrtsp://h/2\n").getPath());
		assertEquals(Arrays.asList("http://h/1", "rtsp://h/2"), data.names);
		assertEquals(data.names, data.urls);
		assertEquals("", data.errorMessage);
	}

	@Test
	public void badListsGiveTheirErrorsAndTheCodePageIsHonoured() throws Exception {
		// There is no NumberOfEntries or Version line. The entries are still read, but both names
		// come back as the URLs, even though Title1 is given, and the error text marks the list as
		// invalid.
		Data data = new Data(host.app, file("d.pls", "[playlist]\nFile1=http://h/1\nTitle1=One\nFile2=http://h/2\n").getPath());
		assertEquals(Arrays.asList("http://h/1", "http://h/2"), data.names);
		assertEquals(s(R.string.invalid_list_format), data.errorMessage);
		// A path that does not exist falls back to the default station arrays, and the error
		// appends ": " and the path to the message.
		data = new Data(host.app, "/no/such/list.m3u");
		assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.default_names)), data.names);
		assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.default_urls)), data.urls);
		assertEquals(s(R.string.invalid_file_path) + ": /no/such/list.m3u", data.errorMessage);
		// The code page is set through CodePage before the read, so the windows-1251 bytes of the
		// next list decode to the expected title.
		CodePage codePage = new CodePage(host.app);
		codePage.setIndex(Arrays.asList(codePage.getNames()).indexOf("windows-1251"));
		data = new Data(host.app, file("e.m3u", "#EXTM3U\n#EXTINF:0,Радио\nhttp://h/1\n".getBytes("windows-1251")).getPath());
		assertEquals(Arrays.asList("Радио"), data.names);
	}

	@Test
	public void saveAsWritesPlsM3uAndAddsM3u() throws Exception {
		// This list, named in last_playlist_path, is the one SAVE writes out. Its Cyrillic title
		// checks that both formats round-trip non-ASCII text.
		File current = file("cur.m3u", "#EXTM3U\n#EXTINF:0,Радио Один\nhttp://h/1\n#EXTINF:0,Two\nhttp://h/2\n");
		// commit() stores the path synchronously, before the service is started.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("last_playlist_path", current.getPath()).commit();
		// There are three targets: a .pls name, a .m3u name, and a bare name that gets ".m3u"
		// appended when saved.
		for (String name : new String[] {"s.pls", "s.m3u", "s"}) {
			String path = new File(host.app.getFilesDir(), name).getPath();
			host.app.startService(new Intent(host.app, RadioService.class).putExtra("internal", true)
					.putExtra(s(R.string.service_state), RadioService.SAVE).putExtra(s(R.string.data_path), path));
			host.run();
			File saved = new File(name.equals("s") ? path + ".m3u" : path);
			// The saved bytes are read as UTF-8, and only the header is checked: "[playlist]" for
			// .pls, "#EXTM3U" for the other two names.
			assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").startsWith(name.endsWith(".pls") ? "[playlist]" : "#EXTM3U"));
			Data back = new Data(host.app, saved.getPath());
			assertEquals(Arrays.asList("Радио Один", "Two"), back.names);
			assertEquals(Arrays.asList("http://h/1", "http://h/2"), back.urls);
		}
	}

	@Test
	public void playingAListItemLoadsOrDownloadsTheList() throws Exception {
		// One counter serves both handlers; /gone.m3u has no context, so the server answers it
		// with 404 and it is never counted.
		final AtomicInteger hits = new AtomicInteger();
		// Port 0 picks a free port, read back through getAddress(), so parallel runs do not
		// collide.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cut.pls", exchange -> { // the first answer stops halfway, past the read timeout
			byte[] body = "[playlist]\nFile1=http://h/c\nTitle1=Cut\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, 0);
			// By the time /cut.pls is first requested, /r.pls has taken hit 1, so that request is
			// hit 2 and gets only the first 20 bytes. Later requests (hit 3) get the whole body.
			exchange.getResponseBody().write(body, 0, hits.incrementAndGet() == 2 ? 20 : body.length);
			exchange.getResponseBody().flush();
			// Hit 2 holds the unfinished chunked response open for 3.5 s before closing it.
			if (hits.get() == 2) try { Thread.sleep(3500); } catch (InterruptedException ignored) {}
			exchange.close();
		});
		// This handler sends the full body with an exact length; each download of it adds one hit.
		server.createContext("/r.pls", exchange -> {
			hits.incrementAndGet();
			byte[] body = "[playlist]\nFile1=http://h/a\nTitle1=A\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String http = "http://127.0.0.1:" + server.getAddress().getPort();
			// in.m3u is the relative target of top.m3u's first entry, so it must sit in the same
			// folder.
			file("in.m3u", "#EXTM3U\n#EXTINF:0,Song\nsong.mp3\n");
			// The four entries are a local nested list, a remote pls, a path the server answers
			// with 404, and the truncated pls, at positions 0 to 3.
			File top = file("top.m3u", "#EXTM3U\n#EXTINF:0,In\nin.m3u\n#EXTINF:0,Remote\n" + http + "/r.pls\n#EXTINF:0,Gone\n" + http + "/gone.m3u\n#EXTINF:0,Cut\n" + http + "/cut.pls\n");
			PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("last_playlist_path", top.getPath()).commit();
			Activity main = host.launch();
			// Tapping an entry that is itself a list opens that list in place of the current one.
			tap(main, 0);
			assertEquals(Arrays.asList("Song"), RadioMainTest.shown(main));
			main.onBackPressed(); // the previous list comes back from ListStack
			host.run();
			assertEquals(Arrays.asList("In", "Remote", "Gone", "Cut"), RadioMainTest.shown(main));
			for (int i = 0; i < 2; i++) { // downloaded into the cache, then taken from it
				tap(main, 1);
				assertEquals(Arrays.asList("A"), RadioMainTest.shown(main));
				// The download is kept under the name of the URL's last path segment.
				assertTrue(new File(Storage.getPath(host.app, 1) + "r.pls").isFile());
				main.onBackPressed();
				host.run();
				assertEquals(4, RadioMainTest.shown(main).size());
			}
			// Two taps on the remote entry but one hit: the second pass read the cached copy.
			assertEquals(1, hits.get());
			tap(main, 2);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals(s(R.string.dialog_download_error_title), text(dialog, R.id.dialog_title));
			assertTrue(text(dialog, R.id.dialog_message).contains("404"));
			dialog.findViewById(R.id.btn_ok).performClick();
			host.run();
			// A timeout shows an error dialog as well; its OK must be pressed before the next tap.
			tap(main, 3); // times out: nothing of it stays in the cache
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
			host.run();
			// The retry is hit 3, which gets the whole body, so the list opens. The count of three
			// is one for r.pls and two for cut.pls.
			tap(main, 3);
			assertEquals(Arrays.asList("Cut"), RadioMainTest.shown(main));
			assertEquals(3, hits.get());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void createsAListFromAFolder() throws Exception {
		// The folder "no" holds only a text file and must not appear in the result; the flac and
		// ogg files count as media like the mp3.
		for (String name : new String[] {"m/a.mp3", "m/s1/b.mp3", "m/s1/c.ogg", "m/s2/d.flac", "m/no/readme.txt"}) file(name, "");
		File root = new File(host.app.getFilesDir(), "m");
		RadioListCreator creator = create(root);
		// The progress dialog is checked before host.run(), while the scan has not yet finished.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing() && progress.findViewById(R.id.primaryProgressBar) != null);
		View bar = progress.findViewById(R.id.secondaryProgressBar); // laid out wider than tall: the circle fits the height
		bar.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, 200, 100);
		Bitmap drawn = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(drawn));
		// Both sampled points must carry paint: (2, 50) near the left edge at mid-height, and (50,
		// 2) near the top edge.
		assertTrue(Color.alpha(drawn.getPixel(2, 50)) != 0 && Color.alpha(drawn.getPixel(50, 2)) != 0);
		host.run();
		String cache = Storage.getPath(host.app, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
		// The creator returns the top-level list as a file URI named after the scanned folder.
		assertEquals("file://" + cache + "m.m3u", shadowOf(creator).getResultIntent().getData().toString());
		Data list = new Data(host.app, cache + "m.m3u");
		// Names drop the extension, and each subfolder with media becomes one named entry.
		assertEquals(Arrays.asList("a", "s1", "s2"), list.names);
		// Each subfolder gets its own list, named from the parent's and the subfolder's names
		// joined by "_", e.g. m and s1 give m_s1.m3u.
		assertEquals(Arrays.asList("file://" + root + "/a.mp3", "file://" + cache + "m_s1.m3u", "file://" + cache + "m_s2.m3u"), list.urls);
		assertEquals(Arrays.asList("b", "c"), new Data(host.app, cache + "m_s1.m3u").names);
	}

	@Test
	public void folderWithoutMediaOrCancelGivesNoList() throws Exception {
		// The folder "e" contains only readme.txt, so the scan finds no media.
		create(file("e/readme.txt", "").getParentFile());
		host.run();
		assertEquals(s(R.string.media_files_not_found), text(ShadowDialog.getLatestDialog(), R.id.dialog_message));
		file("m/a.mp3", "");
		RadioListCreator creator = create(new File(host.app.getFilesDir(), "m"));
		// Cancel is pressed before host.run(), while the scan is still pending.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		host.run();
		assertTrue(creator.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(creator).getResultCode());
		// A cancelled scan writes no list into the cache.
		assertFalse(new File(Storage.getPath(host.app, 1) + "m.m3u").exists());
	}

	@Test
	public void aRotatedCreatorScansOnce() throws Exception {
		file("m/a.mp3", "");
		ActivityController<RadioListCreator> controller = Robolectric.buildActivity(RadioListCreator.class,
				new Intent(host.app, RadioListCreator.class).setData(Uri.fromFile(new File(host.app.getFilesDir(), "m")))).setup();
		RadioListCreator old = controller.get();
		controller.recreate(); // while the scan goes on
		host.run();
		// The scan started by the first instance is cancelled, and only the recreated instance
		// reports a result.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(old).getResultCode()); // its scan was stopped
		assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
		controller = Robolectric.buildActivity(RadioListCreator.class,
				new Intent(host.app, RadioListCreator.class).setData(Uri.fromFile(file("e/readme.txt", "").getParentFile()))).setup();
		host.run();
		// The dialog count is taken before recreating, so the check after the rotation counts
		// exactly the dialogs the new instance shows.
		int shown = ShadowDialog.getShownDialogs().size();
		controller.recreate(); // after the error: the same dialog again, no new scan
		host.run();
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(s(R.string.media_files_not_found), text(ShadowDialog.getLatestDialog(), R.id.dialog_message));
	}

	private RadioListCreator create(File folder) {
		// setup() takes the activity through its start to the resumed state, so its scan and
		// progress dialog start at once.
		return Robolectric.buildActivity(RadioListCreator.class,
				new Intent(host.app, RadioListCreator.class).setData(Uri.fromFile(folder))).setup().get();
	}

	private void tap(Activity main, int position) {
		// performItemClick fires the list's item click listener as a user tap would; host.run()
		// then lets the tap's work finish.
		shadowOf((ListView) main.findViewById(R.id.radio_list)).performItemClick(position);
		host.run();
	}


	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private String s(int id) {
		return host.app.getString(id);
	}

	private File file(String name, String text) throws IOException {
		// Text is stored as UTF-8 bytes; callers that need another encoding pass the bytes
		// themselves.
		return file(name, text.getBytes("UTF-8"));
	}

	private File file(String name, byte[] bytes) throws IOException {
		File file = new File(host.app.getFilesDir(), name);
		// Creates parent folders so nested names such as m/s1/b.mp3 work; Files.write replaces an
		// existing file.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return file;
	}
}
