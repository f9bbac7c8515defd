/*
 * ArrayAdapter over playlist index keys, used by a reorderable list. Each key is mapped to the
 * position it had when the adapter was built. With hasStableIds, that gives a row the same id
 * wherever it is moved. Row text comes from the static RadioEdit.data by position, not from the
 * adapter item. A touch on the drag handle sets DynamicListView.dragIsOn.
 */
package ru.brasazo.radio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class DynamicListAdapter extends ArrayAdapter<String> {
	
	HashMap<String, Integer> mIdMap;
	final int INVALID_ID = -1;
	
	private LayoutInflater lInflater;
	private int[] theme;
	
	public DynamicListAdapter(Context context, ArrayList<String> listIndex) {
	    super(context, 0, listIndex);
	    mIdMap = new HashMap<String, Integer>();
	    theme = ThemeChooser.getAppTheme(context);
		lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // If a key repeats, the later position overwrites the earlier one in the map.
	    for (int i = 0; i < listIndex.size(); ++i) {
	      mIdMap.put(listIndex.get(i), i);
	    }
	}
	
	/**
	 * Returns the key's original position. For example, with keys "0","1","2", after "2" moves to
	 * the top, getItemId(0) returns 2.
	 */
	public long getItemId(int position) {
    	long id = INVALID_ID;
    	if (position >= 0 && position < mIdMap.size()) {
    		String item = getItem(position);
    		id = mIdMap.get(item);
        }
        return id;
      }

	@Override
    public boolean hasStableIds() {
      return true;
    }
	
	// Установка представления <два текста в строке>
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) view = lInflater.inflate(R.layout.radio_edit_two_line_cell, parent, false);
		TextView textView = (TextView)view.findViewById(R.id.text1);
		// Reads names and urls by the current position, so RadioEdit.data must be reordered along
		// with the adapter items.
		textView.setText(RadioEdit.data.names.get(position));
		textView = (TextView)view.findViewById(R.id.text2);
		textView.setText(RadioEdit.data.urls.get(position));
		ImageView img = (ImageView)view.findViewById(R.id.drag_image);
		img.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction() & MotionEvent.ACTION_MASK;
				if (action == MotionEvent.ACTION_DOWN) {
					DynamicListView.dragIsOn = true;
				}
				// Returning false lets the touch continue to the list, which performs the drag.
				return false;
			}

		});
		// Окраска позиций списка
		if (theme[0] == R.color.color_theme_primary_1) {
			// Only the dark theme sets the drag handle's background.
			img.setBackgroundResource(R.drawable.cell_drag_light);
			// Position 0 is the first row, so even positions take the "odd" drawable, counting
			// rows from 1.
			if (position % 2 == 0) {
				view.setBackgroundResource(R.drawable.background_activated_list_odd_dark);
			} else {
				view.setBackgroundResource(R.drawable.background_activated_list_even_dark);
			}
		} else {
			if (position % 2 == 0) {
				view.setBackgroundResource(R.drawable.background_activated_list_odd_light);
			} else {
				view.setBackgroundResource(R.drawable.background_activated_list_even_light);
			}
		}
		return view;
	}
}
