/*
 * Three-button widget (previous, play, next) driven by RadioService. onUpdate only asks the
 * service for its state. WidgetUpdateService, started with state, position, station names and
 * track, rebuilds the whole view, dark or light per widget_theme. It pushes the view to every
 * WidgetMain instance and then stops itself.
 */
package ru.brasazo.radio;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class WidgetMain extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Сервис ответит о состоянии через WidgetUpdateService
		context.startService(new Intent(context, RadioService.class)
				.putExtra(context.getResources().getString(R.string.service_state), RadioService.STATE));
	}

	// Команда сервису по нажатию кнопки виджета
	static PendingIntent command(Context context, int command) {
		// The command doubles as request code; PendingIntents whose intents differ only in extras
		// would otherwise be one object, and with flags 0 its first extras stay, so every button
		// would send the same command.
		return PendingIntent.getService(context, command, new Intent(context, RadioService.class)
				.putExtra(context.getResources().getString(R.string.service_state), command), 0);
	}

	public static class WidgetUpdateService extends Service {

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			int state = intent.getIntExtra(getResources().getString(R.string.service_state), RadioService.TERM);
			int position = intent.getIntExtra(getResources().getString(R.string.media_position), -1);
			// May be null when the extra is absent.
			ArrayList<String> names = intent.getStringArrayListExtra(getResources().getString(R.string.media_name));
			boolean dark = PreferenceManager.getDefaultSharedPreferences(this).getString("widget_theme", "0").equals("1");

			RemoteViews views = new RemoteViews(getPackageName(), dark ? R.layout.widget_main_dark : R.layout.widget_main);
			// The title is blank unless position indexes names; position -1, or 5 with three
			// names, gives "".
			views.setTextViewText(R.id.widget_title,
					(names != null && position >= 0 && position < names.size()) ? names.get(position) : "");
			views.setTextViewText(R.id.widget_track, intent.getStringExtra(getResources().getString(R.string.media_track)));
			// Pause here, where WidgetBtn shows stop, for the same PLAY or LOAD states.
			views.setImageViewResource(R.id.widget_play, (state == RadioService.PLAY || state == RadioService.LOAD)
					? R.drawable.ic_media_pause : R.drawable.ic_media_play);
			views.setOnClickPendingIntent(R.id.widget_prev, command(this, RadioService.PREV));
			views.setOnClickPendingIntent(R.id.widget_play, command(this, RadioService.PLAY));
			views.setOnClickPendingIntent(R.id.widget_next, command(this, RadioService.NEXT));

			// Updating by ComponentName applies the same views to every placed WidgetMain
			// instance.
			AppWidgetManager.getInstance(this).updateAppWidget(new ComponentName(this, WidgetMain.class), views);
			// Stops right after the one update; START_NOT_STICKY keeps the system from restarting
			// it empty if killed.
			stopSelf();
			return START_NOT_STICKY;
		}
	}
}
