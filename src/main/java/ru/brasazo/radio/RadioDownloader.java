/*
 * Downloads a file named by an http intent URI into a local cache directory and then hands it on
 * for playback. onCreate checks the URI and either plays an already cached copy or starts
 * DownloadTask, which shows a progress dialog and holds a partial wake lock while it streams the
 * file. Requests carrying the "internal" extra go straight to RadioService with the local path.
 * Other requests clear the cache first and, once the download is done, reopen RadioServiceActivity
 * with a file: URI. A failed download ends in a themed error dialog that finishes the activity.
 */
package ru.brasazo.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RadioDownloader extends Activity {

	/**
	 * Set from the intent data in onCreate and shown as the progress dialog's message by
	 * DownloadTask.
	 */
	private String downloadUrl = "";
	/**
	 * Kept so the OK button can dismiss the error dialog before finishing the activity.
	 */
	private AlertDialog mDialog;
	private ViewGroup.LayoutParams layoutParams;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only an http scheme, matched case-insensitively, leads to a download; any other scheme
		// falls through without starting anything.
		Uri inputData = getIntent().getData();
		String scheme = null;
		if (inputData == null) {
			Toast.makeText(this, getText(R.string.invalid_url), Toast.LENGTH_LONG)
					.show();
			finish();
		} else {
			try {
				scheme = inputData.getScheme();
			} catch (Exception e) {
				Toast.makeText(this, getText(R.string.invalid_url), Toast.LENGTH_LONG)
						.show();
				finish();
			}
			if (scheme.equalsIgnoreCase("http")) {
				downloadUrl = inputData.toString();
				// An internal request reuses a cached copy if one exists, while an external one
				// always downloads after Storage.clearCache.
				if (getIntent().hasExtra("internal")) {
					// The cache name is the last path segment, so /music/song.mp3 gives song.mp3;
					// doInBackground uses the same rule, which lets this lookup find earlier
					// downloads.
					String fileName = inputData.getPath().substring(
							inputData.getPath().lastIndexOf("/") + 1);
					String path = Storage.getPath(getApplicationContext(), 1)
							+ fileName;
					File file = new File(path);
					if (file.exists() && file.isFile() && file.canRead()) {
						// Already cached: play it right away
						finish();
						startService(new Intent(this, RadioService.class)
								.putExtra(getResources().getString(R.string.service_state),
										RadioService.LOAD).putExtra(
										getResources().getString(R.string.data_path), path));
					} else {
						// executeOnExecutor does not exist before Honeycomb, so older devices use
						// plain execute.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
							new DownloadTask(this).execute(downloadUrl);
						else
							new DownloadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
									downloadUrl);
					}
				} else {
					Storage.clearCache(this);
					new DownloadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							downloadUrl);
				}
			}
		}

	}

	/**
	 * Every path out of this dialog, OK or cancel, finishes the activity, so a download error
	 * always ends the flow here.
	 */
	public void showDownloadErrorDialog(String msg) {
		int[] theme = ThemeChooser.getAppTheme(this);
		LinearLayout dialogLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.dialog_message, new LinearLayout(this), false);
		dialogLayout.setBackgroundResource(theme[3]);
		LinearLayout dialogContent = (LinearLayout) dialogLayout.findViewById(R.id.dialog_content);
		TextView title = (TextView) dialogLayout.findViewById(R.id.dialog_title);
		title.setText(getText(R.string.dialog_download_error_title));
		// Forcing the title to the getDialogMinWidth value sets the width of the whole dialog.
		layoutParams = title.getLayoutParams();
		layoutParams.width = getDialogMinWidth();
		title.setLayoutParams(layoutParams);
		TextView message = (TextView) dialogLayout.findViewById(R.id.dialog_message);
		message.setText(msg);
		Button btnOk = (Button) dialogLayout.findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDialog != null)
					mDialog.dismiss();
				finish();
			}
		});

		// A theme[0] equal to primary colour 1 selects the dark colours; any other value selects
		// the light ones.
		if (theme[0] == R.color.color_theme_primary_1) {
			dialogContent.setBackgroundResource(R.color.color_background_list_dark);
			message.setTextColor(getResources().getColor(
					R.color.color_text_primary_dark));
			btnOk.setBackgroundResource(R.drawable.background_activated_dark);
		} else {
			dialogContent.setBackgroundResource(R.color.color_background_list_light);
			message.setTextColor(getResources().getColor(
					R.color.color_text_primary_light));
			btnOk.setBackgroundResource(R.drawable.background_activated_light);
		}
		// theme[4] is passed as the dialog's theme resource.
		AlertDialog.Builder alert = new AlertDialog.Builder(this, theme[4]);
		alert.setView(dialogLayout).setCancelable(true)
				.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
		mDialog = alert.create();
		mDialog.show();
	}

	/**
	 * Takes the shorter screen side less 40 pixels, so a 1080x1920 screen gives 1040 in either
	 * orientation.
	 */
	private int getDialogMinWidth() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int h = displaymetrics.heightPixels;
		int w = displaymetrics.widthPixels;
		return h > w ? w - 40 : h - 40;
	}

	/**
	 * Returns null on success or an error text, which onPostExecute shows in the error dialog.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String> {

		/**
		 * Filled in doInBackground and read in onPostExecute to rebuild the cached file path.
		 */
		private String fileName = "";

		private Context context;
		private ProgressDialog mProgressDialog;
		private PowerManager.WakeLock mWakeLock;

		public DownloadTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... sUrl) {
			FileOutputStream output = null;
			InputStream input = null;
			HttpURLConnection connection = null;
			try {
				try {
					// Waits one second before connecting; an interrupt during the wait becomes the
					// returned error text.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return e.toString();
				}
				URL url = new URL(sUrl[0]);
				fileName = url.getPath().substring(url.getPath().lastIndexOf("/") + 1);
				connection = (HttpURLConnection) url.openConnection();
				// If a timeout expires it throws, and the catch below turns that into the returned
				// error.
				connection.setReadTimeout(3000);
				connection.setConnectTimeout(3500);
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				connection.connect();

				// Any status other than 200, including redirects, becomes a message such as
				// "Server returned HTTP 404 Not Found".
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return "Server returned HTTP " + connection.getResponseCode() + " "
							+ connection.getResponseMessage();

				// This is -1 when the server sends no length, and in that case no progress is
				// published.
				int fileLength = connection.getContentLength();

				input = connection.getInputStream();
				output = new FileOutputStream(Storage.getPath(context, 1)
						+ fileName);

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					// The percent is computed in long to avoid overflow, so 2048 of 8192 bytes
					// gives 25.
					if (fileLength > 0)
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
			} catch (Exception e) {
				// A partial file must not stay in the cache
				if (output != null)
					new File(Storage.getPath(context, 1) + fileName).delete();
				return e.toString();
			} finally {
				// Streams are closed before disconnecting, and close failures are ignored because
				// the result is already decided.
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}
				if (connection != null)
					connection.disconnect();
			}
			// Returning null tells onPostExecute that the download succeeded.
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// Runs on the UI thread and moves the bar within the 0 to 100 range set in
			// onPreExecute.
			mProgressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(RadioDownloader.this);
			mProgressDialog.setMessage(downloadUrl);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Cancelling the dialog cancels the task with interruption, so onCancelled runs
			// instead of onPostExecute.
			mProgressDialog.setCancelable(true);
			mProgressDialog.setMax(100);
			mProgressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			// Keeps the CPU running while the screen is off; the lock is released in onPostExecute
			// or onCancelled.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass()
					.getName());
			mWakeLock.acquire();
			mProgressDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			mWakeLock.release();
			mProgressDialog.dismiss();
			if (result != null) {
				showDownloadErrorDialog(result);
			} else {
				// Internal requests pass the cached path to RadioService, while external ones open
				// RadioServiceActivity in a fresh task marked internal.
				if (getIntent().hasExtra("internal")) {
					finish();
					startService(new Intent(context, RadioService.class).putExtra(
							getResources().getString(R.string.service_state),
							RadioService.LOAD).putExtra(
							getResources().getString(R.string.data_path),
							Storage.getPath(context, 1) + fileName));
				} else {
					finish();
					startActivity(new Intent(context, RadioServiceActivity.class)
							.putExtra("internal", true)
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
							.setData(
									Uri.parse("file:"
											+ Storage.getPath(context, 1)
											+ fileName)));
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// The isHeld check avoids releasing a lock that is not held, which would throw.
			if (mWakeLock != null && mWakeLock.isHeld())
				mWakeLock.release();
			// A cancelled download ends the activity without showing the error dialog.
			finish();
		}
	}

}
