/*
 * Styles a preference category header: its title gets a 12 dp top padding, a transparent
 * background and a theme-derived text color. When the theme's first color is
 * color_theme_primary_1, the text uses color_theme_primary_4 instead. All three constructors
 * compute the same color and padding once. onBindView applies them each time the header view is
 * bound.
 */
package ru.brasazo.radio;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class CustomPreferenceCategory extends PreferenceCategory {

	/**
	 * Resolved once at construction, so a theme chosen later is not picked up by this instance.
	 */
	private int themeBaseColor;
	private int paddingTop;
	/**
	 * Converted to pixels with applyDimension and truncated; at density 2.0 this gives 24 px.
	 */
	private int paddingTopDp = 12;

	@SuppressWarnings("unused")
	public CustomPreferenceCategory(Context context) {
		super(context);
		int[] theme = ThemeChooser.getAppTheme(context);
		if (theme[0] == R.color.color_theme_primary_1) {
			themeBaseColor = context.getResources().getColor(R.color.color_theme_primary_4);
		} else {
			themeBaseColor = context.getResources().getColor(theme[0]);
		}
		paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingTopDp, context.getResources().getDisplayMetrics());
	}

	public CustomPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		int[] theme = ThemeChooser.getAppTheme(context);
		if (theme[0] == R.color.color_theme_primary_1) {
			themeBaseColor = context.getResources().getColor(R.color.color_theme_primary_4);
		} else {
			themeBaseColor = context.getResources().getColor(theme[0]);
		}
		paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingTopDp, context.getResources().getDisplayMetrics());
	}

	@SuppressWarnings("unused")
	public CustomPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		int[] theme = ThemeChooser.getAppTheme(context);
		if (theme[0] == R.color.color_theme_primary_1) {
			themeBaseColor = context.getResources().getColor(R.color.color_theme_primary_4);
		} else {
			themeBaseColor = context.getResources().getColor(theme[0]);
		}
		paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingTopDp, context.getResources().getDisplayMetrics());
	}

	@Override
	protected void onBindView(View view) {
		// The superclass binds first so the title view is already filled before it is restyled.
		super.onBindView(view);

		TextView title = (TextView) view.findViewById(android.R.id.title);
		// Only the top padding is replaced; the existing left, right and bottom padding are kept.
		title.setPadding(title.getPaddingLeft(), paddingTop, title.getPaddingRight(), title.getPaddingBottom());
		title.setBackgroundColor(Color.TRANSPARENT);
		title.setTextColor(themeBaseColor);
	}
}
