package ru.brasazo.radio;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

// Host set-up: a device (targetSdk 22) gives Toast.makeText a TextView as its view; Robolectric gives none.
@Implements(Toast.class)
public class ShadowViewToast extends ShadowToast {

	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		TextView view = new TextView(context);
		view.setText(text);
		// Code that reads the toast's view as a TextView gets one holding the same text.
		toast.setView(view);
		return toast;
	}
}
