/*
 * Supplies the rows of an action-choice list. Each row shows the string at its position, and the
 * first two positions also get an icon; the second position's icon depends on the isMain flag
 * given at construction.
 */
package ru.brasazo.radio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

@SuppressWarnings({"unused", "ArrayAdapterWithUnusedType"})
public class AdapterActionList extends ArrayAdapter<String> {
	boolean isMain;
	LayoutInflater lInflater;
	private String[] data;

	public AdapterActionList(Context context, String[] data, boolean isMain) {
		super(context, 0, data);
		this.data = data;
		this.isMain = isMain;
		lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// A recycled row is reused as is. Positions other than 0 and 1 set no icon, so they keep
		// whatever image the layout or the recycled row already shows.
		if (view == null) {
			view = lInflater.inflate(R.layout.radio_main_choose_dialog_cell, parent, false);
		}

		TextView textView = (TextView) view.findViewById(R.id.text1);
		textView.setText(data[position]);

		ImageView imageView = (ImageView) view.findViewById(R.id.choose_img);

		switch (position) {
			case 0:
				imageView.setImageResource(R.drawable.ic_action_open_ext);
				break;
			case 1:
				if (isMain) {
					imageView.setImageResource(R.drawable.ic_action_numeric_shortcut);
				} else {
					imageView.setImageResource(R.drawable.ic_action_favorites);
				}
				break;
		}

		return view;
	}
}
