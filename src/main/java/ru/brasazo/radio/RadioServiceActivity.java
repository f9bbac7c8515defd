/*
 * Screen-less entry point that forwards a launch to RadioService and finishes at once. With a data
 * URI the target is treated as a playlist: a content URI is first copied into the cache directory
 * so the service gets a file path. The current playlist path is pushed onto ListStack, the service
 * is told to LOAD the new path, and RadioMain is brought up. Without a URI it relays the incoming
 * state and position extras, defaulting to STATE and -1.
 */
package ru.brasazo.radio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Активити без экрана: передает полученное сервису и закрывается
public class RadioServiceActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent input = getIntent();
		Uri uri = input.getData();
		if (uri != null) {
			// For non-content URIs this path is handed to the service as is.
			String path = uri.getPath();
			if ("content".equalsIgnoreCase(uri.getScheme())) {
				// Адрес провайдера содержимого: сервис читает копию списка в кэше
				path = Storage.getPath(this, 1) + new File(path).getName();
				// The copy is named after the last path segment, so two sources with the same name
				// share one cached file.
				try (InputStream in = getContentResolver().openInputStream(uri);
						OutputStream out = new FileOutputStream(path)) {
					byte[] buffer = new byte[4096];
					// Copies in 4096-byte chunks until read returns -1.
					for (int count; (count = in.read(buffer)) != -1; ) out.write(buffer, 0, count);
				} catch (IOException | RuntimeException e) {
					// A failed copy removes the partial file; the path is still sent with LOAD
					// below.
					new File(path).delete();
				}
			}
			// Плейлист из другого приложения: текущий список - в стек, загружаем новый
			ListStack.push(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(this)
					.getString("last_playlist_path", Storage.getPath(this, 0)));
			startService(new Intent(this, RadioService.class)
					.putExtra(getResources().getString(R.string.service_state), RadioService.LOAD)
					.putExtra(getResources().getString(R.string.data_path), path));
			startActivity(new Intent(this, RadioMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else {
			// Ярлык или команда: передаем состояние и позицию
			startService(new Intent(this, RadioService.class)
					.putExtra(getResources().getString(R.string.service_state),
							input.getIntExtra(getResources().getString(R.string.service_state), RadioService.STATE))
					.putExtra(getResources().getString(R.string.media_position),
							input.getIntExtra(getResources().getString(R.string.media_position), -1)));
		}
		// Runs in both branches, so the activity never stays on screen.
		finish();
	}
}
