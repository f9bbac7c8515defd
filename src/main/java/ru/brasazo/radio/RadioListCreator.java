/*
 * Builds M3U playlists for a directory tree chosen through the intent's data URI and returns the
 * top-level playlist's file URI to the caller. onCreate starts a ListCreateTask on the thread-pool
 * executor. The task walks the tree depth-first, writes one playlist per subdirectory into
 * Storage.getPath(context, 1), and collects those playlists and the root's own media into one root
 * playlist. It reports progress to a dialog with two circular bars, and then either finishes with
 * RESULT_OK or shows an error dialog. The static running flag and the saved instance state let a
 * recreated activity restore the dialog and restart an unfinished walk.
 */
package ru.brasazo.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

/**
 * RadioListCreator класс создания radio-листа: рекурсивно, во всех подкаталогах ищет медиафайлы с расширениями из ресурсов
 * и записывает свое содержимое в m3u. В самом корне создает отдельный m3u, в котором в качестве
 * участников - все m3u каталогов
 */
public class RadioListCreator extends Activity {
    /**
     * The task started by the current instance; onDestroy and the dialog's cancel button cancel it
     * with interruption.
     */
    private ListCreateTask listCreateTask;

    /**
     * Values kept in dialogIsShow; it is saved in onSaveInstanceState and read back in onCreate to
     * rebuild the same dialog after recreation.
     */
    private final int DIALOG_NONE = 0;
    private final int DIALOG_PROGRESS = 1;
    private final int DIALOG_LIST_CREATE_ERROR = 2;
    /**
     * Also gates onProgressUpdate, which touches the progress views only while this is
     * DIALOG_PROGRESS, because those views exist only after showProgressDialog.
     */
    private int dialogIsShow = DIALOG_NONE;
    private String errorMessage = "";
    private AlertDialog mDialog;
    private CircleProgressBar primaryProgressBar;
    private CircleProgressBar secondaryProgressBar;
    private RelativeLayout primaryContent;
    private TextView primaryProgressBarText;
    private TextView secondaryProgressBarText;
    /**
     * Static, so it outlives the activity instance. It is true from a fresh start until the task
     * ends. It stays true across a configuration change so the next instance knows to restart the
     * walk.
     */
    public static boolean running = false;


    /**
     * Only indices 0 (a colour resource, also used to pick dark or light styling), 3 (a dialog
     * background resource) and 4 (the AlertDialog theme) are read here.
     */
    private int[] theme;
    private int themeAccentColor;
    private int progressBgColor;
    /**
     * Shared scratch holder for the dialog title's layout params; each dialog builder overwrites
     * it.
     */
    private ViewGroup.LayoutParams layoutParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and its accent colour are resolved before any dialog is built, because both
        // dialog builders read theme and themeAccentColor.
        this.theme = ThemeChooser.getAppTheme(this);
        themeAccentColor = getResources().getColor(theme[0]);
        // Packed ARGB colour int used as the background of both progress bars.
        progressBgColor = 0x60999999;
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // When the activity is recreated, it rebuilds whichever dialog was showing when state
            // was saved.
            dialogIsShow = savedInstanceState.getInt("dialogIsShow",DIALOG_NONE);
            switch (dialogIsShow) {
                case DIALOG_PROGRESS:
                    if (running) {
                        // showProgressDialog has to run first because it creates the bar and text
                        // views that the saved values are written into. When running is false, the
                        // walk has ended and no progress dialog is restored.
                        showProgressDialog();
                        if (savedInstanceState.getInt("primaryContentVisibility",View.GONE) == View.VISIBLE) {
                            primaryContent.setVisibility(View.VISIBLE);
                        }
                        primaryProgressBar.setValue(savedInstanceState.getInt("primaryProgressBarValue",0));
                        primaryProgressBarText.setText(savedInstanceState.getString("primaryProgressBarText",""));
                        secondaryProgressBar.setValue(savedInstanceState.getInt("secondaryProgressBarValue",0));
                        secondaryProgressBarText.setText(savedInstanceState.getString("secondaryProgressBarText",""));
                    }
                    break;
                case DIALOG_LIST_CREATE_ERROR:
                    showListCreateErrorDialog(savedInstanceState.getString("errorMessage",errorMessage));
                    break;
            }
        }
        // The path is taken as-is from the intent URI and becomes the root of the walk.
        String inputFilePath = "";
        Uri inputFileUri = getIntent().getData();
        if (inputFileUri != null) {
            try {
                inputFilePath = inputFileUri.getPath();
            } catch (Exception ex) {
                showToast(getResources().getString(R.string.invalid_file_path), Toast.LENGTH_LONG);
                finish();
            }
            // Only a fresh start sets running and opens the dialog; on recreation the dialog was
            // already rebuilt from saved state above.
            if (savedInstanceState == null) {
                running = true;
                showProgressDialog();
            }
            // После поворота поиск начинается заново, только если он не закончен
            if (running) {
                // The restarted walk begins from scratch, because the previous task's counters and
                // accumulated playlist text die with it.
                listCreateTask = new ListCreateTask(this);
                listCreateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,inputFilePath);
            }
        } else {
            showToast(getResources().getString(R.string.invalid_file_path), Toast.LENGTH_LONG);
            finish();
        }
    }

    /**
     * Runs the directory walk off the UI thread. It returns null on success or an error message,
     * which onPostExecute turns into RESULT_OK or the error dialog. All fields below are shared
     * across recursive createList calls, so the recursion saves and restores some of them.
     */
    private class ListCreateTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private PowerManager.WakeLock mWakeLock;

        private String secondaryPath = "";
        private String secondaryName = "";
        /**
         * Name of the directory whose playlist is being written. A recursive call overwrites it,
         * so createList restores it after each subdirectory.
         */
        private String childFileName = "";
        /**
         * Accumulates the root playlist text. It gets one entry per written subdirectory playlist,
         * plus root media files and playlist files found anywhere.
         */
        private String rootFileContent = "";
        private String rootFileName = "";
        private String rootFilePath = "";
        /**
         * Number of entries directly in the root; each processed root entry advances the primary
         * bar by primaryMaxCount / primaryCount.
         */
        private int primaryCount = 0;
        /**
         * Primary bar maximum, reset to primaryCount * 360 by countFiles. With 5 root entries it
         * is 1800, and each entry adds 360.
         */
        private int primaryMaxCount = 3600;
        private int primaryProgress = 0;
        /**
         * Secondary bar maximum for the directory being processed; the nested calls overwrite it,
         * so each level resets it after returning from a child.
         */
        private int secondaryMaxCount = 0;
        /**
         * First I/O error message, or the not-found message. Once set, it makes onPostExecute show
         * the error dialog even if the walk went on and wrote the root playlist.
         */
        private String result = null;
        /**
         * Read from the outer activity's resources when the task is constructed. Names are
         * lower-cased before matching, so only lower-case entries can ever match.
         */
        private final String[] mediaFileExt = getResources().getStringArray(R.array.media_file_extensions_array);
        private final String[] playlistFileExt = getResources().getStringArray(R.array.playlist_extensions_array);
        /**
         * Task-wide flag, set once any media file is seen anywhere in the tree. createList returns
         * it, so the root call reports whether the whole walk found media.
         */
        private boolean rootDirIsNotEmpty = false;

        public ListCreateTask(Context context) {
            this.context = context;
        }

        /*
         * Проверка на Symlink
         */
        public boolean isSymlink(File file) throws IOException {
            File canon;
            // Only the parent is canonicalised, so links higher up the path are not counted. The
            // check is whether the last component itself resolves elsewhere: for a link "music" in
            // /sdcard pointing at /storage/x, the canonical form /storage/x differs from the
            // absolute /sdcard/music. A parentless file is compared with itself.
            if (file.getParent() == null) {
                canon = file;
            } else {
                File canonDir = file.getParentFile().getCanonicalFile();
                canon = new File(canonDir, file.getName());
            }
            return !canon.getCanonicalFile().equals(canon.getAbsoluteFile());
        }

        //Проверка медиафайла на соответствие определенным расширениям
        private boolean isMediaFile(String file) {
            // Scans all extensions without stopping early; the result is true if the lower-cased
            // name ends with any entry.
            boolean matched = false;
            file = file.toLowerCase();
            for (int i = 0; i < mediaFileExt.length; i++)
                if (file.endsWith(mediaFileExt[i]))
                    matched = true;
            return matched;
        }

        //Проверка на playlist
        private boolean isPlaylistFile(String file) {
            // Same suffix match against the playlist extensions. createList calls this only for
            // names that already passed isMediaFile, so a playlist extension must also be listed
            // as a media extension to be recognised.
            boolean matched = false;
            file = file.toLowerCase();
            for (int i = 0; i < playlistFileExt.length; i++)
                if (file.endsWith(playlistFileExt[i]))
                    matched = true;
            return matched;
        }

        //Быстрый подсчет файлов в каталоге
        private void countFiles(String filePath) {
            // Lists only the root's direct entries to size the primary bar before the walk. If
            // listing fails, primaryCount and primaryMaxCount keep their initial values.
            File[] currentDirFiles;
            try {
                File currentDir = new File(filePath);
                currentDirFiles = currentDir.listFiles();
                if (currentDirFiles == null)
                    return;
            } catch (Exception ignored) {
                return;
            }
            primaryCount = currentDirFiles.length;
            // 360 units per root entry, matching the step createList adds per root entry, so the
            // bar reaches exactly its maximum after the last entry.
            primaryMaxCount = primaryCount * 360;
            for (File file : currentDirFiles) {
                // Publishes {0, 0} once if the root has any subdirectory, so the primary bar is
                // shown at zero before the long recursive part starts.
                if (file.isDirectory()) {
                    Integer[] progress = {0, 0};
                    publishProgress(progress);
                    break;
                }
            }
        }

        /**
         * Метод, создающий m3u для текущего каталога (имя родительского каталога + "_" + имя каталога) и добавляющий
         * ссылку на него в строку rootFileContent, из которой формируется файл в корне, содержащий в качестве участников
         * список всех подкаталогов. Возвращает true в случае наличия в каталоге
         * и подкаталогах хотя бы одного медиафайла, и false - если медиафайлы отсутствуют.
         */
        private boolean createList(String filePath) {
            boolean currentDirIsNotEmpty = false;
            boolean isRootDir = false;
            String dirPrefix = "";
            String dirComplete = "";

            // Pseudo and kernel filesystems are never walked, whatever tree they sit in; the
            // comparison ignores case.
            if (filePath.equalsIgnoreCase("/proc")
                    || filePath.equalsIgnoreCase("/dev")
                    || filePath.equalsIgnoreCase("/sys") ||
                    filePath.equalsIgnoreCase("/d"))
                return false;
            File currentDir;
            File[] currentDirFile;
            try {
                currentDir = new File(filePath);
                // Symbolic-linked directories are skipped, which also keeps the walk from looping
                // through links back into the tree. Any exception while checking or listing counts
                // as an unreadable directory, and the method returns false.
                if (isSymlink(currentDir))
                    return false;
                currentDirFile = currentDir.listFiles();
                if (currentDirFile == null)
                    return false;
            } catch (Exception ignored) {
                return false;
            }
            File previousDir;
            // "/" has no parent, so it is used as its own parent to avoid new File(null).
            if (filePath.equalsIgnoreCase("/")) {
                previousDir = new File(filePath);
            } else {
                previousDir = new File(currentDir.getParent());
            }
            // File ordering compares pathnames, so entries and therefore playlist lines come out
            // in path order.
            Arrays.sort(currentDirFile);
            int currentDirFileLength = currentDirFile.length;
            childFileName = currentDir.getName();
            secondaryMaxCount = currentDirFileLength * 360;
            // The root writes no playlist of its own, and its media files go straight into
            // rootFileContent. Other directories name their playlist parent + "_" + name; for
            // example /sdcard/Music/Rock gives Music_Rock.m3u.
            if (currentDir.getPath().equalsIgnoreCase(rootFilePath)) {
                isRootDir = true;
                dirPrefix = "";
            } else {
                dirPrefix = previousDir.getName() + "_";
            }
            // The loop stops as soon as the task is cancelled, and each recursion level checks
            // this on every entry.
            for (int count = 0; count < currentDirFileLength && !isCancelled(); count++) {
                File file = currentDirFile[count];
                if (file.isDirectory()) {
                    // The return value is ignored: a failing child leaves its message in result,
                    // and the walk goes on. The child's playlist entry is appended to
                    // rootFileContent before the parent's own, so nested directories appear ahead
                    // of their parents in the root playlist.
                    createList(file.getPath());
                    secondaryName = file.getName();
                    secondaryPath = file.getAbsolutePath();
                    // Restores the shared name and the secondary maximum for this level, because
                    // the recursive call replaced both with the child's values.
                    childFileName = currentDir.getName();
                    secondaryMaxCount = currentDirFileLength * 100;
                    if (isRootDir) {
                        // Only root-level entries advance the primary bar; deeper levels send -1,
                        // which onProgressUpdate reads as "leave the primary bar alone".
                        primaryProgress += primaryMaxCount / primaryCount;
                        Integer[] progress = {primaryProgress, secondaryMaxCount / currentDirFileLength * (count + 1)};
                        publishProgress(progress);
                    } else {
                        Integer[] progress = {-1, secondaryMaxCount / currentDirFileLength * (count + 1)};
                        publishProgress(progress);
                    }
                } else {
                    secondaryName = file.getName();
                    secondaryPath = file.getAbsolutePath();
                    if (isMediaFile(secondaryName)) {
                        rootDirIsNotEmpty = true;
                        currentDirIsNotEmpty = true;
                        if (isRootDir) {
                            // Root media files and playlist files are added directly to the root
                            // playlist, titled by the name without its extension.
                            if (isPlaylistFile(secondaryName)) {
                                dirPrefix = currentDir.getName() + "_";
                                rootFileContent += "#EXTINF:0,"
                                        + secondaryName.substring(0, secondaryName.lastIndexOf(".")) + "\n";
                                rootFileContent += "file://" + file.getAbsolutePath() + "\n";
                            } else {
                                rootFileContent += "#EXTINF:0,"
                                        + secondaryName.substring(0, secondaryName.lastIndexOf(".")) + "\n";
                                rootFileContent += "file://" + file.getAbsolutePath() + "\n";
                            }
                        } else {
                            // A playlist file found in a subdirectory is added to the root
                            // playlist instead of its directory's playlist. It marks the directory
                            // non-empty but adds nothing to dirComplete.
                            if (isPlaylistFile(secondaryName)) {
                                rootFileContent += "#EXTINF:0,"
                                        + secondaryName.substring(0, secondaryName.lastIndexOf(".")) + "\n";
                                rootFileContent += "file://" + file.getAbsolutePath() + "\n";
                            } else {
                                int lastDotPosition = secondaryName.lastIndexOf(".");
                                // A name without a dot keeps its full name as the title, rather
                                // than being cut with substring.
                                if (lastDotPosition == -1)
                                    dirComplete += "#EXTINF:0," + secondaryName + "\n";
                                else
                                    dirComplete += "#EXTINF:0,"
                                            + secondaryName.substring(0, lastDotPosition) + "\n";
                                dirComplete += "file://" + file.getAbsolutePath() + "\n";
                            }
                        }
                    }
                    if (isRootDir) {
                        primaryProgress += primaryMaxCount / primaryCount;
                        Integer[] progress = {primaryProgress, secondaryMaxCount / currentDirFileLength * (count + 1)};
                        publishProgress(progress);
                    } else {
                        Integer[] progress = {-1, secondaryMaxCount / currentDirFileLength * (count + 1)};
                        publishProgress(progress);
                    }
                }
            }
            // A directory's playlist is written only if it collected plain media entries, is not
            // the root, and the task is not cancelled. Directories holding only subdirectories or
            // playlists produce no file.
            if (currentDirIsNotEmpty && !isRootDir && !dirComplete.equalsIgnoreCase("") && !isCancelled()) {
                dirComplete = "#EXTM3U\n" + dirComplete;
                Writer writer;
                try {
                    // Opening the writer is separate from writing, so that a failed open has no
                    // writer to close.
                    writer = new BufferedWriter(new FileWriter(Storage.getPath(context, 1) + dirPrefix + childFileName + ".m3u"));
                } catch (IOException e) {
                    result = e.toString();
                    return false;
                }
                try {
                    writer.write(dirComplete);
                    writer.close();
                    // The directory's playlist is linked from the root playlist only after it was
                    // written and closed successfully, using the same path it was written to.
                    rootFileContent += "#EXTINF:0," + childFileName + "\n";
                    rootFileContent += "file://" + Storage.getPath(context, 1)  + dirPrefix + childFileName + ".m3u" + "\n";
                } catch (IOException e) {
                    try { writer.close(); } catch (IOException ignored) {}
                    result = e.toString();
                    return false;
                }
            }
            try {
                // Short pause after each directory. cancel(true) interrupts the thread here; the
                // interrupt is only logged, and the isCancelled checks then end the walk.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return rootDirIsNotEmpty;
        }

        @Override
        protected String doInBackground(String... createDirPath) {
            // createDirPath[0] is the path passed to executeOnExecutor in onCreate.
            File rootDir = new File(createDirPath[0]);
            rootFilePath = rootDir.getPath();
            // The root path "/" has an empty name, so its playlist is named ROOT.m3u instead.
            if (rootFilePath.equalsIgnoreCase("/")) rootFileName = "ROOT";
            else rootFileName = rootDir.getName();
            rootFileContent = "#EXTM3U\n";

            // Must run before createList, because createList divides by primaryCount and scales by
            // primaryMaxCount set here.
            countFiles(rootDir.getPath());
            if (createList(rootDir.getPath()) && !isCancelled()) {
                Writer writer = null;
                try {
                    writer = new BufferedWriter(new FileWriter(Storage.getPath(context, 1) + rootFileName + ".m3u"));
                } catch (IOException e) {
                    // Earlier errors take precedence; only the first message is kept in result.
                    if (result == null)
                        result = e.toString();
                }
                try {
                    if (writer != null) {
                        writer.write(rootFileContent);
                        writer.close();
                    }
                } catch (IOException e) {
                    try { writer.close(); } catch (IOException ignored) {}
                    if (result == null)
                        result = e.toString();
                }
            } else if (!isCancelled()) {
                // No media anywhere reports "not found", unless an I/O error from a subdirectory
                // was already recorded.
                if (result == null)
                    result = getResources().getString(R.string.media_files_not_found);
            }
            // null means success; onPostExecute then returns the root playlist URI built from the
            // same path as the file written above.
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Runs on the UI thread. Updates are dropped while the progress dialog is not shown,
            // because its views may be absent or belong to a dismissed dialog.
            if ((dialogIsShow == DIALOG_PROGRESS)) {
                if (progress[0] != -1) {
                    // The primary section becomes visible with the first root-level update, such
                    // as the {0, 0} from countFiles. The maximum is set again on every update
                    // because countFiles changes it after the dialog is built.
                    primaryContent.setVisibility(View.VISIBLE);
                    primaryProgressBar.setMax(primaryMaxCount);
                    primaryProgressBarText.setText(rootFileName);
                    primaryProgressBar.setValue(progress[0]);
                }
                if (progress.length > 1) {
                    if (progress[1] != -1) {
                        // The secondary bar's maximum is taken from the shared field for each
                        // update, since every directory level resizes it.
                        secondaryProgressBar.setMax(secondaryMaxCount);
                        secondaryProgressBarText.setText(secondaryPath);
                        secondaryProgressBar.setValue(progress[1]);
                    }
                }
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running during a long walk with the screen off; it
            // is released in onPostExecute or onCancelled.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
        }

        @Override
        protected void onPostExecute(String result) {
            // Clearing running means a later recreation will not restore the progress dialog or
            // start another walk.
            running = false;
            mWakeLock.release();
            if (dialogIsShow == DIALOG_PROGRESS) {
                if (mDialog != null) {
                    dialogIsShow = DIALOG_NONE;
                    mDialog.dismiss();
                    mDialog = null;
                }
            }
            if (result != null) {
                errorMessage = result;
                showListCreateErrorDialog(errorMessage);
            } else {
                // Success hands the caller the root playlist as a file URI on the original intent,
                // then closes the activity.
                setResult(Activity.RESULT_OK, getIntent().setData(Uri.parse("file://" + Storage.getPath(context, 1) + rootFileName + ".m3u")));
                finish();
            }
        }

        @Override
        protected void onCancelled() {
            // При повороте поиск продолжит новое окно
            if (!isChangingConfigurations()) running = false;
            // The lock is checked before release because cancellation can arrive after
            // onPostExecute's path or before acquisition.
            if (mWakeLock != null && mWakeLock.isHeld())
                mWakeLock.release();
            super.onCancelled();
            if (dialogIsShow == DIALOG_PROGRESS) {
                if (mDialog != null) {
                    dialogIsShow = DIALOG_NONE;
                    mDialog.dismiss();
                    mDialog = null;
                }
            }
            // An error recorded before cancellation is still shown; otherwise the activity
            // finishes with RESULT_CANCELED.
            if (result != null) {
                errorMessage = result;
                showListCreateErrorDialog(errorMessage);
            } else {
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish();
            }
        }
    }

    private void showProgressDialog() {
        // The title width sets the dialog's width: 90% of the screen's longer side in landscape
        // and of the shorter side in portrait. The integer division happens first, so a 1920-pixel
        // side gives 19 * 90 = 1710.
        LinearLayout dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.circle_progress_dialog, new LinearLayout(this), false);
        dialogLayout.setBackgroundResource(theme[3]);
        TextView dialogTitle = (TextView) dialogLayout.findViewById(R.id.dialog_title);
        layoutParams = dialogTitle.getLayoutParams();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.width = (getScreenMaxPixels() / 100) * 90;
            dialogTitle.setLayoutParams(layoutParams);
        } else {
            layoutParams.width = (getScreenMinPixels() / 100) * 90;
            dialogTitle.setLayoutParams(layoutParams);
        }
        primaryContent = (RelativeLayout) dialogLayout.findViewById(R.id.primaryContent);
        RelativeLayout secondaryContent = (RelativeLayout) dialogLayout.findViewById(R.id.secondary_content);
        primaryProgressBar = (CircleProgressBar) dialogLayout.findViewById(R.id.primaryProgressBar);
        secondaryProgressBar = (CircleProgressBar) dialogLayout.findViewById(R.id.secondaryProgressBar);
        primaryProgressBar.setBackgroundColor(progressBgColor);
        secondaryProgressBar.setBackgroundColor(progressBgColor);
        primaryProgressBarText = (TextView) dialogLayout.findViewById(R.id.primaryDialogText);
        secondaryProgressBarText = (TextView) dialogLayout.findViewById(R.id.secondaryDialogText);
        Button btnCancel = (Button) dialogLayout.findViewById(R.id.btn_cancel);
        // Cancel dismisses the dialog, interrupts the task and finishes with RESULT_CANCELED.
        // dialogIsShow is cleared first so later progress updates are ignored.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogIsShow = DIALOG_NONE;
                mDialog.dismiss();
                mDialog = null;
                listCreateTask.cancel(true);
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish();
            }
        });
        // The first theme colour selects dark styling; any other theme uses light backgrounds and
        // the accent colour for the bars.
        if (theme[0] == R.color.color_theme_primary_1) {
            primaryContent.setBackgroundResource(R.color.color_background_list_dark);
            secondaryContent.setBackgroundResource(R.color.color_background_list_dark);
            primaryProgressBar.setForegroundColor(getResources().getColor(R.color.color_theme_primary_4));
            secondaryProgressBar.setForegroundColor(getResources().getColor(R.color.color_theme_primary_4));
            primaryProgressBarText.setTextColor(getResources().getColor(R.color.color_text_primary_dark));
            secondaryProgressBarText.setTextColor(getResources().getColor(R.color.color_text_primary_dark));
            btnCancel.setBackgroundResource(R.drawable.background_activated_dark);
        } else {
            primaryContent.setBackgroundResource(R.color.color_background_list_light);
            secondaryContent.setBackgroundResource(R.color.color_background_list_light);
            primaryProgressBar.setForegroundColor(themeAccentColor);
            secondaryProgressBar.setForegroundColor(themeAccentColor);
            primaryProgressBarText.setTextColor(getResources().getColor(R.color.color_text_primary_light));
            secondaryProgressBarText.setTextColor(getResources().getColor(R.color.color_text_primary_light));
            btnCancel.setBackgroundResource(R.drawable.background_activated_light);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, theme[4]);
        // Not cancelable, so back or an outside tap cannot hide the progress dialog while the task
        // keeps running; only the cancel button ends it.
        builder.setView(dialogLayout).setCancelable(false);
        mDialog = builder.create();
        mDialog.show();
        // Set only after show(), so onProgressUpdate starts touching the views only once they
        // exist.
        dialogIsShow = DIALOG_PROGRESS;
    }

    /**
     * Shows the error text in a themed dialog. Whether the user presses OK or cancels it with back
     * or an outside tap, the activity finishes with RESULT_CANCELED.
     */
    public void showListCreateErrorDialog(String message) {
        LinearLayout dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_message, new LinearLayout(this), false);
        dialogLayout.setBackgroundResource(theme[3]);
        LinearLayout dialogContent = (LinearLayout) dialogLayout.findViewById(R.id.dialog_content);
        TextView dialogTitle = (TextView) dialogLayout.findViewById(R.id.dialog_title);
        dialogTitle.setText(getText(R.string.dialog_create_playlist_error_title));
        layoutParams = dialogTitle.getLayoutParams();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.width = (getScreenMaxPixels() / 100) * 90;
            dialogTitle.setLayoutParams(layoutParams);
        } else {
            layoutParams.width = (getScreenMinPixels() / 100) * 90;
            dialogTitle.setLayoutParams(layoutParams);
        }
        TextView dialogMessage = (TextView) dialogLayout.findViewById(R.id.dialog_message);
        dialogMessage.setText(message);
        Button btnOk = (Button) dialogLayout.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogIsShow = DIALOG_NONE;
                if (mDialog != null)
                    mDialog.dismiss();
                mDialog = null;
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish();
            }
        });
        if (theme[0] == R.color.color_theme_primary_1) {
            dialogContent.setBackgroundResource(R.color.color_background_list_dark);
            dialogMessage.setTextColor(getResources().getColor(R.color.color_text_primary_dark));
            btnOk.setBackgroundResource(R.drawable.background_activated_dark);
        } else {
            dialogContent.setBackgroundResource(R.color.color_background_list_light);
            dialogMessage.setTextColor(getResources().getColor(R.color.color_text_primary_light));
            btnOk.setBackgroundResource(R.drawable.background_activated_light);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, theme[4]);
        builder.setView(dialogLayout).setCancelable(true);
        mDialog = builder.create();
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialogIsShow = DIALOG_NONE;
                mDialog = null;
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish();
            }
        });
        mDialog.show();
        dialogIsShow = DIALOG_LIST_CREATE_ERROR;
    }

    private void showToast(String message, int duration) {
        Toast toast = Toast.makeText(this, message, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Возвращает максимальную сторону экрана
     */
    private int getScreenMaxPixels() {
        // Reads the default display's current size and returns whichever of width or height is
        // larger.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        return (height < width ? width : height);
    }

    /**
     * Возвращает минимальную сторону экрана
     */
    private int getScreenMinPixels() {
        // Same display metrics as getScreenMaxPixels, but returns the smaller of width and height.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        return (height > width ? width : height);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves which dialog is showing and what it shows. The keys must match the ones onCreate
        // reads back; the progress views exist whenever dialogIsShow is DIALOG_PROGRESS.
        outState.putInt("dialogIsShow",dialogIsShow);
        switch (dialogIsShow) {
            case DIALOG_PROGRESS:
                outState.putString("primaryProgressBarText",primaryProgressBarText.getText().toString());
                outState.putString("secondaryProgressBarText",secondaryProgressBarText.getText().toString());
                outState.putInt("primaryProgressBarValue",primaryProgressBar.getValue());
                outState.putInt("secondaryProgressBarValue",secondaryProgressBar.getValue());
                outState.putInt("primaryContentVisibility", primaryContent.getVisibility());
                break;
            case DIALOG_LIST_CREATE_ERROR:
                outState.putString("errorMessage",errorMessage);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling here triggers onCancelled, which uses isChangingConfigurations to decide
        // whether running stays true for the next instance.
        if (listCreateTask != null)
            listCreateTask.cancel(true);
        // Cleared before dismissing so no progress update or saved state treats the dialog as
        // still shown.
        dialogIsShow = DIALOG_NONE;
        if (mDialog != null)
            mDialog.dismiss();
        super.onDestroy();
    }

}
