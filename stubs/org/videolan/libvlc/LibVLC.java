// Stand-in for the native VLC library (libVLC), which can't run here: it plays nothing,
// it lets RadioService run. See README.
package org.videolan.libvlc;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class LibVLC {
	private static LibVLC instance;

	private int aout;
	private int networkCaching;

	public static LibVLC getInstance() {
		if (instance == null) {
			instance = new LibVLC();
		}
		return instance;
	}

	public void init(Context context) throws LibVlcException {
	}

	public void setAout(int aout) {
		this.aout = aout;
	}

	public int getAout() {
		return aout;
	}

	public void setNetworkCaching(int networkCaching) {
		this.networkCaching = networkCaching;
	}

	public int getNetworkCaching() {
		return networkCaching;
	}

	public void setVolume(int volume) {
	}

	// "Plays" the MRL: error (266) for a file: that can't be read, else playing (260)
	public void playMRL(String mrl) {
		Uri uri = Uri.parse(mrl);
		if ("file".equalsIgnoreCase(uri.getScheme())
				&& (uri.getPath() == null || !new File(uri.getPath()).canRead())) {
			EventHandler.getInstance().callback(EventHandler.MediaPlayerEncounteredError);
		} else {
			EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
		}
	}

	public void stop() {
		EventHandler.getInstance().callback(EventHandler.MediaPlayerStopped);
	}

	public void destroy() {
		instance = null;
	}

	public String getMeta(int meta) {
		return null;
	}
}
