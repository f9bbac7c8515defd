/*
 * Builds the rows of the station list from two parallel lists, names and urls, read at the same
 * position. Each row shows the name, plus the URL when showUrl is set. Its background alternates
 * by row parity, in a dark or light variant chosen from the app theme read once at construction.
 * Its icon is picked from the URL's form.
 */
package ru.brasazo.radio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterRadioMain extends ArrayAdapter<String> {

	boolean showUrl;
	LayoutInflater lInflater;
	private ArrayList<String> names;
	private ArrayList<String> urls;
	private int[] theme;

	public AdapterRadioMain(Context context, ArrayList<String> names, ArrayList<String> urls, boolean showUrl) {
		super(context, 0, names);
		theme = ThemeChooser.getAppTheme(context);
		this.names = names;
		this.urls = urls;
		this.showUrl = showUrl;
		lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View view, ViewGroup parent) {

		View cell;

		// urls is read for every row whether or not showUrl is set, so it must hold at least as
		// many entries as names.
		if (showUrl) {
			cell = lInflater.inflate(R.layout.radio_main_two_line_cell, parent, false);
			TextView text2 = (TextView) cell.findViewById(R.id.text2);
			text2.setText(urls.get(position));
		} else {
			cell = lInflater.inflate(R.layout.radio_main_single_line_cell, parent, false);
		}

		TextView text1 = (TextView) cell.findViewById(R.id.text1);
		text1.setText(names.get(position));

		ImageView img = (ImageView) cell.findViewById(R.id.item_img);

		String url = urls.get(position).toLowerCase();

		// theme[0] is compared with one primary color resource: a match selects the dark
		// backgrounds, and any other value selects the light ones.
		if (theme[0] == R.color.color_theme_primary_1) {
			if (position % 2 == 0) {
				cell.setBackgroundResource(R.drawable.background_activated_list_odd_dark);
			} else {
				cell.setBackgroundResource(R.drawable.background_activated_list_even_dark);
			}
		} else {
			if (position % 2 == 0) {
				cell.setBackgroundResource(R.drawable.background_activated_list_odd_light);
			} else {
				cell.setBackgroundResource(R.drawable.background_activated_list_even_light);
			}
		}

		if (url.endsWith(".m3u") || url.endsWith(".pls") || url.endsWith(".m3u8") || url.endsWith(".ram")) {
			// This prefix check uses the URL in its original case.
			if (urls.get(position).startsWith("file:///data")) {
				img.setImageResource(R.drawable.ic_media_playlist_cached);
			} else {
				img.setImageResource(R.drawable.ic_media_playlist);
			}
		} else if (url.startsWith("udp://")) {
			img.setImageResource(R.drawable.ic_media_video);
		} else {
			img.setImageResource(R.drawable.ic_media_audio);
		}

		return cell;
	}
}
