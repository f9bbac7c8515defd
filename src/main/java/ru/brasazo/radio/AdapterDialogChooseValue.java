/*
 * Builds the rows of a value-choice dialog, showing each string in data and marking the row at
 * selectedPosition with a checked, enabled radio button.
 */
package ru.brasazo.radio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

public class AdapterDialogChooseValue extends ArrayAdapter<String> {
	LayoutInflater lInflater;
	int selectedPosition;
	String[] data;

	public AdapterDialogChooseValue(Context context, String[] data, int selectedPosition) {
		super(context, 0, data);
		this.data = data;
		this.selectedPosition = selectedPosition;
		lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// Because each row is inflated anew, only the selected row is ever checked; the others
		// keep the layout's default button state.
		view = lInflater.inflate(R.layout.dialog_choose_value_cell, parent, false);

		TextView text1 = (TextView) view.findViewById(R.id.text1);
		text1.setText(data[position]);

		RadioButton radiobutton = (RadioButton) view.findViewById(R.id.btn_radio);
		// A selectedPosition outside the data range, such as -1, leaves every row unchecked.
		if (selectedPosition == position) {
			radiobutton.setEnabled(true);
			radiobutton.setChecked(true);
		}
		return view;
	}
}
