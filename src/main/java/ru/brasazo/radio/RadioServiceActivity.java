package ru.brasazo.radio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

// Активити без экрана: передает полученное сервису и закрывается
public class RadioServiceActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent input = getIntent();
		Uri uri = input.getData();
		if (uri != null) {
			// Плейлист из другого приложения: текущий список - в стек, загружаем новый
			ListStack.push(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(this)
					.getString("last_playlist_path", Storage.getPath(this, 0)));
			startService(new Intent(this, RadioService.class)
					.putExtra(getResources().getString(R.string.service_state), RadioService.LOAD)
					.putExtra(getResources().getString(R.string.data_path), uri.getPath()));
			startActivity(new Intent(this, RadioMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else {
			// Ярлык или команда: передаем состояние и позицию
			startService(new Intent(this, RadioService.class)
					.putExtra(getResources().getString(R.string.service_state),
							input.getIntExtra(getResources().getString(R.string.service_state), RadioService.STATE))
					.putExtra(getResources().getString(R.string.media_position),
							input.getIntExtra(getResources().getString(R.string.media_position), -1)));
		}
		finish();
	}
}
