/*
 * Builds a Toolbar-based action bar inside a fragment. attach() creates the fragment, stores the
 * activity, fills the arguments and puts the fragment into action_bar_container. onCreateView
 * later picks one of four layouts from the orientation argument and from whether the theme's first
 * color is R.color.color_theme_primary_1. It then applies the title and subtitle arguments and
 * installs the toolbar as the activity's support action bar. That last step runs only if
 * setParentActivity was called before the view is created, which attach guarantees by calling it
 * before committing.
 */
package ru.brasazo.radio;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ActionBarFragment extends Fragment {
	/**
	 * Argument key whose value is LAYOUT_PORTRAIT or LAYOUT_LANDSCAPE.
	 */
	public static final String LAYOUT_ORIENTATION = "layout";
	public static final int LAYOUT_PORTRAIT = 0;
	public static final int LAYOUT_LANDSCAPE = 1;
	public static final String TITLE = "title";
	public static final String SUBTITLE = "subtitle";

	/**
	 * Stays null unless setParentActivity is called; while null, onCreateView builds the toolbar
	 * but does not install it as the support action bar.
	 */
	private ActionBarActivity activity;
	private Toolbar actionBar;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		// theme[0] is used as a color resource id: the light layouts use it as the background
		// color, and matching color_theme_primary_1 selects the dark layouts, which use a drawable
		// background instead.
		int[] theme = ThemeChooser.getAppTheme(getActivity());
		int themeBaseColor = getResources().getColor(theme[0]);

		View view;

		Bundle args = getArguments();
		// Any value other than LAYOUT_LANDSCAPE falls to portrait, including a missing key, for
		// which getInt returns 0.
		switch (args.getInt(LAYOUT_ORIENTATION)) {
			case LAYOUT_LANDSCAPE:
				if (theme[0] == R.color.color_theme_primary_1) {
					// With a null parent the root's XML layout params are not applied here; the
					// fragment manager attaches the returned view to the container.
					view = inflater.inflate(R.layout.action_bar_fragment_landscape_dark, null);
					actionBar = (Toolbar) view.findViewById(R.id.action_bar);
					actionBar.setTitleTextAppearance(getActivity(), R.style.ActionBarTitleLandscape);
					actionBar.setSubtitleTextAppearance(getActivity(), R.style.ActionBarSubtitleLandscape);
					view.setBackgroundResource(R.drawable.background_action_bar_dark);
				} else {
					view = inflater.inflate(R.layout.action_bar_fragment_landscape, null);
					actionBar = (Toolbar) view.findViewById(R.id.action_bar);
					actionBar.setTitleTextAppearance(getActivity(), R.style.ActionBarTitleLandscape);
					actionBar.setSubtitleTextAppearance(getActivity(), R.style.ActionBarSubtitleLandscape);
					view.setBackgroundColor(themeBaseColor);
				}
				break;
			case LAYOUT_PORTRAIT:
			default:
				if (theme[0] == R.color.color_theme_primary_1) {
					view = inflater.inflate(R.layout.action_bar_fragment_portrait_dark, null);
					actionBar = (Toolbar) view.findViewById(R.id.action_bar);
					actionBar.setTitleTextAppearance(getActivity(), R.style.ActionBarTitlePortrait);
					actionBar.setSubtitleTextAppearance(getActivity(), R.style.ActionBarSubtitlePortrait);
					view.setBackgroundResource(R.drawable.background_action_bar_dark);
				} else {
					view = inflater.inflate(R.layout.action_bar_fragment_portrait, null);
					actionBar = (Toolbar) view.findViewById(R.id.action_bar);
					actionBar.setTitleTextAppearance(getActivity(), R.style.ActionBarTitlePortrait);
					actionBar.setSubtitleTextAppearance(getActivity(), R.style.ActionBarSubtitlePortrait);
					view.setBackgroundColor(themeBaseColor);
				}
				break;
		}


		String title = args.getString(TITLE);
		String subtitle = args.getString(SUBTITLE);

		// A null title or subtitle leaves whatever text the inflated toolbar already has.
		if (title != null) {
			actionBar.setTitle(title);
		}

		if (subtitle != null) {
			actionBar.setSubtitle(subtitle);
		}

		// Set action bar
		if (activity != null) {
			activity.setSupportActionBar(actionBar);
		}

		return view;
	}

	// Панель действий (заголовок app_name) в контейнере action_bar_container активити
	public static ActionBarFragment attach(ActionBarActivity activity, String subtitle) {
		ActionBarFragment fragment = new ActionBarFragment();
		fragment.setParentActivity(activity);
		Bundle args = new Bundle();
		// Orientation is read once, from the configuration current at attach time; the fragment
		// never checks it again.
		args.putInt(LAYOUT_ORIENTATION, activity.getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE ? LAYOUT_LANDSCAPE : LAYOUT_PORTRAIT);
		// The title is always app_name, while the subtitle may be null, in which case onCreateView
		// skips setSubtitle.
		args.putString(TITLE, activity.getResources().getString(R.string.app_name));
		args.putString(SUBTITLE, subtitle);
		fragment.setArguments(args);
		// replace removes any fragment already in the container, so repeated attach calls leave a
		// single action bar; the commit runs later, after setParentActivity has already stored the
		// activity.
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.action_bar_container, fragment).commit();
		return fragment;
	}

	public void setParentActivity(ActionBarActivity activity) {
		this.activity = activity;
	}

	@SuppressWarnings("unused")
	public Toolbar getActionBar() {
		return actionBar;
	}
}
