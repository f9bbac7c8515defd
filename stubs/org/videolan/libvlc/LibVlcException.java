// Stand-in for the native VLC library (libVLC), which can't run here: it plays nothing,
// it lets RadioService run. See README.
package org.videolan.libvlc;

public class LibVlcException extends Exception {
	public LibVlcException(String message) {
		super(message);
	}
}
