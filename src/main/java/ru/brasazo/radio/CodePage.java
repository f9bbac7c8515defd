/*
 * Maps a stored preference to one of the charset names the platform reports. The constructor
 * copies the keys of Charset.availableCharsets() into an array in the map's sorted order. The
 * preference "code_page" holds an index into that array as a string. getIndex falls back to
 * UTF-8's position when the value is unset, unparsable or out of range, and writes that fallback
 * back.
 */
package ru.brasazo.radio;

import android.content.Context;
import android.preference.PreferenceManager;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;

public class CodePage {

	private Context context;
	private String[] charsetNamesArray;

	public CodePage(Context context) {
		this.context = context;
		ArrayList<String> charsetNamesArrayList = new ArrayList<String>();
		SortedMap<String, Charset> charSets = Charset.availableCharsets();
		Set<String> charsetNames = charSets.keySet();
		Iterator iter = charsetNames.iterator();
		while (iter.hasNext()) {
			charsetNamesArrayList.add(iter.next().toString());
		}
		charsetNamesArray = charsetNamesArrayList.toArray(new String[charsetNamesArrayList.size()]);
	}


	public String[] getNames() {
		return charsetNamesArray;
	}

	public int getIndex() {
		int result = 0;
		try {
			// A missing key yields the empty string, which fails to parse and so takes the UTF-8
			// path.
			result = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("code_page", ""));
		} catch (NumberFormatException e) {
			for (int i = 0; i < charsetNamesArray.length; i++) {
				if (charsetNamesArray[i].equalsIgnoreCase("UTF-8")) {
					result = i;
					setIndex(result);
					break;
				}
			}
		}

		// A number that parsed but lies outside the array, say 500 with 170 names, is replaced the
		// same way.
		if (result < 0 || result > charsetNamesArray.length - 1) {
			for (int i = 0; i < charsetNamesArray.length; i++) {
				if (charsetNamesArray[i].equalsIgnoreCase("UTF-8")) {
					result = i;
					setIndex(result);
					break;
				}
			}
		}

		return result;
	}

	public void setDefault() {
		for (int i = 0; i < charsetNamesArray.length; i++) {
			if (charsetNamesArray[i].equalsIgnoreCase("UTF-8")) {
				setIndex(i);
				break;
			}
		}
	}

	public void setIndex(int index) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("code_page", Integer.toString(index)).apply();
	}

	public String getName() {
		return charsetNamesArray[getIndex()];
	}

}
