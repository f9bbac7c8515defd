/*
 * Builds the rows of a color-choice dialog. Each of the first five positions gets its own
 * background drawable. The row whose position equals the selectedPosition given at construction
 * shows a checked, enabled radio button. The string data goes only to the superclass.
 */
package ru.brasazo.radio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class AdapterDialogChooseColor extends ArrayAdapter<String> {
	LayoutInflater lInflater;
	int selectedPosition;

	public AdapterDialogChooseColor(Context context, String[] data, int selectedPosition) {
		super(context, 0, data);

		this.selectedPosition = selectedPosition;

		lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// A fresh row is inflated on every call and any recycled view is ignored, so a row never
		// carries a checked state over from another position.
		view = lInflater.inflate(R.layout.dialog_choose_color_cell, parent, false);
		LinearLayout color_cell = (LinearLayout) view.findViewById(R.id.color_cell);
		RadioButton radiobutton = (RadioButton) view.findViewById(R.id.btn_radio);

		if (selectedPosition == position) {
			radiobutton.setEnabled(true);
			radiobutton.setChecked(true);
		}

		switch (position) {
			case 0:
				color_cell.setBackgroundResource(R.drawable.color_list_item_0);
				break;
			case 1:
				color_cell.setBackgroundResource(R.drawable.color_list_item_1);
				break;
			case 2:
				color_cell.setBackgroundResource(R.drawable.color_list_item_2);
				break;
			case 3:
				color_cell.setBackgroundResource(R.drawable.color_list_item_3);
				break;
			case 4:
				color_cell.setBackgroundResource(R.drawable.color_list_item_4);
				break;
		}


		return view;
	}
}
