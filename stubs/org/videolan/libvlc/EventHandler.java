// Stand-in for the native VLC library (libVLC), which can't run here: it plays nothing,
// it lets RadioService run. See README.
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class EventHandler {
	public static final int MediaPlayerPlaying = 260;
	public static final int MediaPlayerStopped = 262;
	public static final int MediaPlayerEncounteredError = 266;

	private static final EventHandler instance = new EventHandler();
	private final ArrayList<Handler> handlers = new ArrayList<Handler>();

	public static EventHandler getInstance() {
		return instance;
	}

	public void addHandler(Handler handler) {
		if (!handlers.contains(handler)) {
			handlers.add(handler);
		}
	}

	public void removeHandler(Handler handler) {
		handlers.remove(handler);
	}

	// Sends the event to every handler as a Message whose data holds int "event"
	void callback(int event) {
		for (Handler handler : handlers) {
			Bundle bundle = new Bundle();
			bundle.putInt("event", event);
			Message message = Message.obtain(handler);
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}
}
