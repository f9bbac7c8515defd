/*
 * Maps the stored app_theme and notify_theme settings to arrays of resource IDs that callers read
 * by index. RadioEdit, for example, uses [2] as the activity style and compares [0] with primary_1
 * to detect the dark theme. A missing setting, or a value outside "1".."4", falls to the default
 * case as "0".
 */
package ru.brasazo.radio;

import android.content.Context;
import android.preference.PreferenceManager;

public class ThemeChooser {

	// Тема приложения по настройке app_theme ("0".."4", "1" - темная):
	// {основной цвет, акцентный цвет, стиль активити, фон диалога, тема AlertDialog}
	public static int[] getAppTheme(Context context) {
		// A missing key reads as "0", and any unmatched string also lands in default.
		switch (PreferenceManager.getDefaultSharedPreferences(context).getString("app_theme", "0")) {
			case "1":
				// The one dark entry uses the dark dialog background and the non-Light alert
				// theme.
				return new int[] {R.color.color_theme_primary_1, R.color.color_theme_accent_1, R.style.AppTheme1,
						R.drawable.background_dialog_dark, android.R.style.Theme_Material_Dialog_Alert};
			case "2":
				return lightTheme(R.color.color_theme_primary_2, R.color.color_theme_accent_2, R.style.AppTheme2);
			case "3":
				return lightTheme(R.color.color_theme_primary_3, R.color.color_theme_accent_3, R.style.AppTheme3);
			case "4":
				return lightTheme(R.color.color_theme_primary_4, R.color.color_theme_accent_4, R.style.AppTheme4);
			default:
				return lightTheme(R.color.color_theme_primary_0, R.color.color_theme_accent_0, R.style.AppTheme0);
		}
	}

	/**
	 * Every light variant shares the last two entries and differs only in primary, accent and
	 * style.
	 */
	private static int[] lightTheme(int primary, int accent, int style) {
		return new int[] {primary, accent, style,
				R.drawable.background_dialog_light, android.R.style.Theme_Material_Light_Dialog_Alert};
	}

	// Тема уведомления по настройке notify_theme ("0".."4"):
	// {фон уведомления или 0, малый лэйаут, большой лэйаут}
	public static int[] getNotifyTheme(Context context) {
		// The default entry holds 0 in place of a background drawable; themes 1, 3 and 4 use the
		// dark layouts, while 0 and 2 use the light ones.
		switch (PreferenceManager.getDefaultSharedPreferences(context).getString("notify_theme", "0")) {
			case "1":
				return new int[] {R.drawable.background_notify_1, R.layout.notify_small_dark, R.layout.notify_big_dark};
			case "2":
				return new int[] {R.drawable.background_notify_2, R.layout.notify_small, R.layout.notify_big};
			case "3":
				return new int[] {R.drawable.background_notify_3, R.layout.notify_small_dark, R.layout.notify_big_dark};
			case "4":
				return new int[] {R.drawable.background_notify_4, R.layout.notify_small_dark, R.layout.notify_big_dark};
			default:
				return new int[] {0, R.layout.notify_small, R.layout.notify_big};
		}
	}
}
