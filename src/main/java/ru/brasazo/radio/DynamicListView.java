/*
 * Reorders list rows by touch. A press records the row under the finger. While the static dragIsOn
 * flag is set from outside, each move steps that item toward the row now under the finger by
 * swapping entries in the three parallel lists of RadioEdit.data, then refreshes the adapter.
 * Release or cancel clears the flag and ends the drag.
 */
package ru.brasazo.radio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.Collections;

// Список, строки которого перетаскиваются за маркер (DynamicListAdapter включает dragIsOn)
public class DynamicListView extends ListView {

	/**
	 * Static, so one flag is shared by every instance; moves count as a drag only while it is
	 * true, and up or cancel resets it.
	 */
	public static boolean dragIsOn = false;
	/**
	 * Kept in step with each swap, so it always names the row where the dragged item now sits.
	 */
	private int draggedPosition = INVALID_POSITION;

	public DynamicListView(Context context) {
		super(context);
	}

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Recorded on every press, even with no drag yet, so a drag that begins later in
				// the same gesture knows its source row; it is INVALID_POSITION if the press falls
				// outside any row.
				draggedPosition = pointToPosition((int) event.getX(), (int) event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragIsOn) {
					int position = pointToPosition((int) event.getX(), (int) event.getY());
					if (draggedPosition != INVALID_POSITION && position != INVALID_POSITION && position != draggedPosition) {
						// Двигаем элемент по шагу до строки под пальцем, остальные сдвигаются на одну
						for (int step = position > draggedPosition ? 1 : -1; draggedPosition != position; draggedPosition += step) {
							// All three lists are swapped at the same indices so names, urls and
							// index stay aligned per row; dragging from 1 to 4 swaps (1,2), (2,3),
							// (3,4), leaving the item at 4 and rows 2..4 shifted up by one.
							Collections.swap(RadioEdit.data.names, draggedPosition, draggedPosition + step);
							Collections.swap(RadioEdit.data.urls, draggedPosition, draggedPosition + step);
							Collections.swap(RadioEdit.data.index, draggedPosition, draggedPosition + step);
						}
						((BaseAdapter) getAdapter()).notifyDataSetChanged();
					}
					return true; // без прокрутки
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragIsOn) {
					dragIsOn = false;
					draggedPosition = INVALID_POSITION;
					// A copy of the event turned into a cancel lets the base ListView end its
					// gesture rather than treat the release as a click on a row.
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
					return true;
				}
				break;
		}
		return super.onTouchEvent(event);
	}
}
