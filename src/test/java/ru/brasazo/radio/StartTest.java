/*
 * Launches the app as on a first run and checks that the toolbar title is the app name and the
 * rows are the default stations. The title, the subtitle and each row are printed, with "* "
 * marking the checked row. The whole window is then drawn into a bitmap and saved as
 * target/screen.png, which needs native graphics mode.
 */
package ru.brasazo.radio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: the app as the launcher starts it on its first run; prints the screen and writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Rule public Host host = new Host();

	@Test
	public void firstRunShowsTheDefaultStations() throws Exception {
		Activity main = host.launch();
		Toolbar bar = (Toolbar) main.findViewById(R.id.action_bar);
		System.out.println("Title: " + bar.getTitle());
		System.out.println("Subtitle: " + bar.getSubtitle());
		ListView list = (ListView) main.findViewById(R.id.radio_list);
		String[] rows = new String[list.getCount()];
		for (int i = 0; i < rows.length; i++) {
			// Each row is built through the adapter with no view to reuse, so rows outside the
			// visible area are printed too.
			View row = list.getAdapter().getView(i, null, list);
			rows[i] = ((TextView) row.findViewById(R.id.text1)).getText().toString();
			System.out.println((i == list.getCheckedItemPosition() ? "* " : "  ") + rows[i]);
		}
		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory; FileOutputStream fails if the target
		// folder does not exist.
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png.getAbsolutePath());

		assertEquals(Arrays.asList(main.getResources().getStringArray(R.array.default_names)), Arrays.asList(rows));
		assertEquals(main.getString(R.string.app_name), bar.getTitle());
	}
}
