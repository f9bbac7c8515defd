/*
 * One-button widget. Its inner service, started with a service state, draws the button as stop
 * while playing or loading and as play otherwise. It points the click at a PLAY command to
 * RadioService, pushes the views and stops itself; onUpdate comes from WidgetMain.
 */
package ru.brasazo.radio;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

// Виджет из одной кнопки: плей/стоп; обновляется, как WidgetMain, по ответу сервиса
public class WidgetBtn extends WidgetMain {

	public static class WidgetBtnUpdateService extends Service {

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// A missing extra defaults to TERM, which draws the play icon.
			int state = intent.getIntExtra(getResources().getString(R.string.service_state), RadioService.TERM);
			RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_btn);
			views.setImageViewResource(R.id.widget_play, (state == RadioService.PLAY || state == RadioService.LOAD)
					? R.drawable.ic_media_stop : R.drawable.ic_media_play);
			// The same request code as WidgetMain's play button, so both map to one PendingIntent.
			views.setOnClickPendingIntent(R.id.widget_play, WidgetMain.command(this, RadioService.PLAY));
			AppWidgetManager.getInstance(this).updateAppWidget(new ComponentName(this, WidgetBtn.class), views);
			stopSelf();
			return START_NOT_STICKY;
		}
	}
}
