/*
 * Checks drag reordering on the edit screen, opened through the main activity's edit menu item.
 * touch() builds each MotionEvent in the list's own coordinates, with x at the middle of a chosen
 * view of row 0 and y at the middle of the target row. So a drag can start on the handle or on the
 * row's text. dragAndLeave() drops the row, presses Back and returns the names the main activity
 * then shows.
 */
package ru.brasazo.radio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioEditTest {
	@Rule public Host host = new Host();

	/**
	 * Set by openEdit(); touch() reads it, so openEdit() must run first.
	 */
	private ListView list;

	private ListView openEdit() {
		shadowOf(host.launch()).clickMenuItem(R.id.action_edit);
		host.run();
		return list = (ListView) host.top().findViewById(R.id.edit_list);
	}

	private void touch(int action, View grip, int row) {
		// x is the grip's window position minus the list's, plus half the grip's width. With the
		// grip at 400 and the list at 0 in a 48-wide grip, x is 424.
		int[] at = new int[2], origin = new int[2];
		grip.getLocationInWindow(at);
		list.getLocationInWindow(origin);
		View target = list.getChildAt(row);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, at[0] - origin[0] + grip.getWidth() / 2f,
				target.getTop() + target.getHeight() / 2f, 0);
		list.dispatchTouchEvent(event);
		event.recycle();
	}

	// Drags row 0 by the given view of its row down three rows, the last two in one move, then leaves the screen
	private List<String> dragAndLeave(int viewId) {
		View grip = list.getChildAt(0).findViewById(viewId);
		touch(MotionEvent.ACTION_DOWN, grip, 0);
		touch(MotionEvent.ACTION_MOVE, grip, 1);
		// Skipping row 2 checks that a move spanning two rows still lands on row 3.
		touch(MotionEvent.ACTION_MOVE, grip, 3);
		touch(MotionEvent.ACTION_UP, grip, 3);
		host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.run();
		return RadioMainTest.shown(host.top());
	}

	@Test
	public void draggingTheHandleReordersAndLeavingSaves() {
		openEdit();
		// The first default station ends at index 3, and the three stations that were below it
		// move up one.
		List<String> order = Arrays.asList("Drone Zone", "Secret Agent", "Radio Paradise", "Groove Salad", "Jazz Radio");
		assertEquals(order, dragAndLeave(R.id.drag_image));
		assertEquals(RadioMain.class, host.top().getClass());
		// Leaving the editor saved the new order to the list at Storage.getPath(app, 0).
		assertEquals(order, new Data(host.app, Storage.getPath(host.app, 0)).names);
		// The static drag flag must be cleared once the drop is over.
		assertEquals(false, DynamicListView.dragIsOn);
	}

	@Test
	public void touchElsewhereMovesNothing() {
		openEdit();
		// A drag started on the row's text instead of its handle leaves the default order
		// unchanged.
		assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.default_names)), dragAndLeave(R.id.text1));
	}
}
