/*
 * Activity whose only content is a themed dialog, shown with the network title and message. OK
 * opens the system Settings screen; OK, Cancel, back and an outside cancel all finish the
 * activity. dialogIsShow is saved in the instance bundle, so the dialog is rebuilt only if it was
 * showing when the activity was recreated. onDestroy dismisses any open dialog so it is not left
 * attached to a destroyed window.
 */
package ru.brasazo.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogNetwork extends Activity {
	private int[] theme;
	private final int DIALOG_NONE = 0;
	private final int DIALOG_NETWORK = 1;
	private int dialogIsShow = DIALOG_NONE;	
	private AlertDialog mDialog = null; 

	@Override
	public void onCreate(Bundle savedInstanceState)	{
		theme = ThemeChooser.getAppTheme(this);
		// setTheme has to run before super.onCreate for the theme to apply to the window.
		setTheme(R.style.DialogLightTheme);
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {			
			dialogIsShow = savedInstanceState.getInt("dialogIsShow", DIALOG_NONE);
			switch(dialogIsShow) {
				case DIALOG_NETWORK:
					showNetworkDialog();
				break;
			}
		} else {
			showNetworkDialog();
		}	
	}
	
	private void showNetworkDialog() {
		LinearLayout v = (LinearLayout)getLayoutInflater().inflate(R.layout.dialog_alert, new LinearLayout(this), false);
		// The theme array comes from ThemeChooser. Index 3 is used as the dialog background and
		// index 4 as the AlertDialog theme.
		v.setBackgroundResource(theme[3]);
		LinearLayout dialogContent = (LinearLayout)v.findViewById(R.id.dialog_content);
		TextView textView = (TextView)v.findViewById(R.id.dialog_title);
		textView.setText(getText(R.string.dialog_network_title));
		// textView is reused here, so the colour calls below affect only the message text, not the
		// title.
		textView = (TextView)v.findViewById(R.id.dialog_message);
		textView.setText(getText(R.string.dialog_network_message));
		Button btnOk = (Button)v.findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_SETTINGS));
				dialogIsShow = DIALOG_NONE;
				if (mDialog != null) mDialog.dismiss();
				mDialog = null;
				finish();
			}
		});
		Button btnCancel = (Button)v.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				dialogIsShow = DIALOG_NONE;
				if (mDialog != null) mDialog.dismiss();
				mDialog = null;
				finish();
			}
		});
		// theme[0] equal to color_theme_primary_1 selects the dark resources; any other value
		// selects the light ones.
		if (theme[0] == R.color.color_theme_primary_1) {
			dialogContent.setBackgroundResource(R.color.color_background_list_dark);
			textView.setTextColor(getResources().getColor(R.color.color_text_primary_dark));
			btnOk.setBackgroundResource(R.drawable.background_activated_dark);
			btnCancel.setBackgroundResource(R.drawable.background_activated_dark);
		} else {
			dialogContent.setBackgroundResource(R.color.color_background_list_light);
			textView.setTextColor(getResources().getColor(R.color.color_text_primary_light));
			btnOk.setBackgroundResource(R.drawable.background_activated_light);
			btnCancel.setBackgroundResource(R.drawable.background_activated_light);
		}
		AlertDialog.Builder adb = new AlertDialog.Builder(this, theme[4]);
		adb.setView(v).setCancelable(true); 
		mDialog = adb.create();
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialogIsShow = DIALOG_NONE;
				mDialog = null;
				finish();
			}
		});
		mDialog.show();
		// The flag is set after show(), so onSaveInstanceState records that the dialog must be
		// recreated.
		dialogIsShow = DIALOG_NETWORK;		
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (mDialog != null) mDialog.dismiss();
				finish();
			break;
		}
        // Back is still passed on to the superclass after the dialog is dismissed.
        return super.onKeyDown(keyCode, event);
    }
	
	// Save vars into bundle
	@Override  
	public void onSaveInstanceState(Bundle savedInstanceState) {  
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("dialogIsShow", dialogIsShow);
	}
	
	@Override
	protected void onDestroy() {
		if (mDialog != null) mDialog.dismiss();
		super.onDestroy();
	}
}
