package ru.brasazo.radio;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

// Host set-up: a device updates every widget of a provider by its ComponentName; Robolectric does nothing.
@Implements(AppWidgetManager.class)
public class ShadowWidgetManager extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		// Forwards to the id-array overload, so every placed widget of this provider gets the
		// views. With none placed, nothing changes.
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
