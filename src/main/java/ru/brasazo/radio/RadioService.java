/*
 * Runs radio playback as a started foreground service. Commands arrive as integer codes in start
 * intents, a runtime receiver handles notification buttons, headset and Bluetooth events, and a
 * static media-button receiver turns headset clicks into the same broadcasts or start commands.
 * Playback goes through the LibVLC library or the platform MediaPlayer, or is handed to an
 * external app, as a preference chooses. The static serviceState changes only inside
 * setNotification and onDestroy, and every notification refresh also saves the position and
 * broadcasts the state, list and track title to the main screen and widgets. Each stopSelf ends in
 * onDestroy, which releases players and locks and broadcasts TERM unless sendMyStateOnDestroy was
 * cleared.
 */
package ru.brasazo.radio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

/**
 * Implements the audio focus listener so playToVLC and playToAndroid can pass the service itself
 * when requesting focus, and onDestroy can abandon focus with the same object.
 */
public class RadioService extends Service implements AudioManager.OnAudioFocusChangeListener{

    // Команды сервису и состояния сервиса
    public final static int STATE = 0; // Сообщить текущее состояние
    public final static int NEXT = 1; // Следующий трек
    public final static int PREV = 2; // Предыдущий трек
    public final static int LOAD = 3; // Загрузить список, но не воспроизводить
    public final static int SAVE = 4; // Сохранить список
    public final static int PLAY = 5; // Начать воспроизведение
    public final static int POS = 6; // Начать воспроизведение с заданной позиции
    public final static int STOP = 7; // Остановить
    public final static int EXT = 8; // Воспроизвести во внешнем приложении
    // Режим работы сервиса
    public final static int ERROR = 9; // Произошла ошибка при воспроизведении
    public final static int TERM = 10; // Сервис не работает
    // Обновление названия трека в уведомлении
    private final static int TRACK = 12;

    // Воспроизвести элемент плейлиста по умолчанию
    public final static int SHORT = 11;
    /**
     * Static so the static beep calls in MediaButtonReceiver and the error handlers can test it;
     * each play() reloads it from the headset_beep_enable preference.
     */
    public static boolean headsetBeepEnable = false;

    /**
     * Static so MediaButtonReceiver and getState can read it without a service instance. It holds
     * one of PLAY, STOP, LOAD, ERROR or TERM, starts as TERM and returns to TERM in onDestroy,
     * which lets onStartCommand tell a freshly created service from a running one.
     */
    private static int serviceState = TERM;

    // Пауза в плеере из-за ухода фокуса с приложения для однократной попытки продолжения при возвращении фокуса
    private boolean resumePlay = false;

    // Первое событие подключения наушников пропускается
    private boolean headsetFirstHandle = false;

    // Нужно ли оповещать RadioMain и виджеты при уничтожении сервиса
    private boolean sendMyStateOnDestroy = true;

    // Нужно ли отправить сообщение об обновлении списка
    private boolean renewList = true;

    // true, если команда пришла изнутри приложения
    private boolean internal = false;

    /**
     * ID passed to startForeground; the STATE command increments it before re-posting, so the
     * status appears as a new notification.
     */
    private int notifyId = 101;
    /**
     * Index into data.names and data.urls; -1 until a list is loaded, after which the command
     * paths clamp it into 0..size-1 and mirror it in the current_position preference.
     */
    private int currentPosition = -1;
    /**
     * Bare now-playing title from stream metadata, shown in the notification and sent to the
     * widgets.
     */
    private String trackName = "";
    /**
     * Longer text that adds station name and genre; sendMyState sends it instead of trackName when
     * show_bitrate is on.
     */
    private String trackNameAndInfo = "";
    /**
     * Chooses the playback route in play(): "0" for LibVLC, "1" for MediaPlayer, "2" for an
     * external app; LibVlcHandler also reads it before showing STOP.
     */
    private String defaultAudioPlayer = "0";

    /**
     * Broadcast intents for the notification buttons, built from string resources in onCreate; the
     * runtime receiver filters on the same action strings.
     */
    private static Intent quitIntent;
    private static Intent playStopIntent;
    private static Intent nextIntent;
    private static Intent prevIntent;

    private Data data;
    private LibVLC mLibVLC;
    private MediaPlayer mPlayer;
    /**
     * Scheme of the URL last passed to play(); LibVlcHandler reads it to decide whether to advance
     * to the next item (local files) or restart the stream (network).
     */
    private String scheme;
    private SharedPreferences sharedPreferences;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Receives LibVLC events; playToVLC replaces it with a fresh instance whenever the library is
     * initialised.
     */
    private Handler libVlcHandler = new LibVlcHandler(this);
    /**
     * Static because registerMediaButton creates it. It stays null on API 20 and above, which
     * turns updateRemoteControlClient into a no-op.
     */
    private static RemoteControlClient client;

    /**
     * Shared beep sounds, loaded once on the first play() with beeps enabled; sound1 to sound4 are
     * played by beep(1) to beep(4).
     */
    private static SoundPool soundPool;
    private static int sound1;
    private static int sound2;
    private static int sound3;
    private static int sound4;

    /**
     * Returns null, so the service can only be started, never bound; all control goes through
     * onStartCommand intents and broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Acquires a partial wake lock and a Wi-Fi lock for the whole life of the service, so
     * streaming keeps the CPU and Wi-Fi awake; onDestroy releases both.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // These actions must match the ones added to the filter in createBroadcastEventListener,
        // because the notification buttons deliver them as broadcasts.
        playStopIntent = new Intent(getResources().getString(R.string.media_play_stop));
        prevIntent = new Intent(getResources().getString(R.string.media_previous));
        nextIntent = new Intent(getResources().getString(R.string.media_next));
        quitIntent = new Intent(getResources().getString(R.string.media_close));
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ru.brasazo.radio.WakeLock");
            wakeLock.acquire(); // Блокировка CPU
        }

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "ru.brasazo.radio.WifiLock");
            wifiLock.acquire(); // Блокировка Wi-Fi
        }

        // Регистрируемся для управления медиа
        MediaButtonReceiver.registerMediaButton(this);
    }

    /**
     * Created and registered lazily by createBroadcastEventListener; onDestroy unregisters it when
     * non-null.
     */
    private BroadcastReceiver broadcastEventReceiver;

    /**
     * Builds and registers the receiver only once per service instance. It is called on the paths
     * that begin playback from TERM, and from SHORT.
     */
    private void createBroadcastEventListener() {
        if (broadcastEventReceiver == null) {
            broadcastEventReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Play/stop toggles: an active or loading stream is stopped but keeps its
                    // notification, and a stopped or failed one is replayed; TERM is ignored.
                    // Clearing resumePlay means a later focus gain will not override the user's
                    // choice.
                    if (action.equals(getResources().getString(R.string.media_play_stop))) {
                        resumePlay = false;
                        switch (serviceState) {
                            case LOAD:case PLAY:
                                stop(false);
                                break;
                            case STOP:case ERROR:
                                play();
                                break;
                        }
                    } else if (action.equals(getResources().getString(R.string.media_previous))) {
                        goPrev();
                    } else if (action.equals(getResources().getString(R.string.media_next))) {
                        goNext();
                    } else if (action.equals(getResources().getString(R.string.media_close))) {
                        stop(true);
                    } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) { // Изменилось подключение наушников
                        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the
                        // current plug state at once; the flag makes that first delivery be
                        // ignored and only later changes act.
                        if (headsetFirstHandle) { // Обрабатываем не первый раз
                            int state = intent.getIntExtra("state", 0);
                            // On unplug, playback ends and the service stops only when the
                            // headset_unplug_stop preference is on; STOP and TERM states are left
                            // alone.
                            if (state == 0) { // Наушники отключены
                                switch (serviceState) {
                                    case PLAY:case LOAD:case ERROR:
                                        if (sharedPreferences.getBoolean("headset_unplug_stop", false)) {
                                            stop(true);
                                        }
                                        break;
                                }
                            }

                        } else headsetFirstHandle = true; // Обработали первый раз
                    } else if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){
                        // Same rule as headset unplug, keyed on the a2dp_disconnect_stop
                        // preference, and only acted on while playing, loading or in error.
                        switch (serviceState) { // Отключение Bluetooth-устройства
                            case PLAY:case LOAD:case ERROR:
                                if (sharedPreferences.getBoolean("a2dp_disconnect_stop", false)){
                                    stop(true);
                                }
                                break;
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(getResources().getString(R.string.media_play_stop));
            filter.addAction(getResources().getString(R.string.media_previous));
            filter.addAction(getResources().getString(R.string.media_next));
            filter.addAction(getResources().getString(R.string.media_close));
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            // The filter gets a high priority, and the Bluetooth action is added only when the
            // device has an adapter.
            filter.setPriority(1000);
            if (mBluetoothAdapter != null) {
                filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            }
            registerReceiver(broadcastEventReceiver, filter);
        }
    }

    /**
     * Dispatches the integer command found under the service_state extra, defaulting to STATE.
     * Most branches depend on whether the service was already running. A running service acts on
     * its loaded list. One still in TERM first reloads the list from last_playlist_path and the
     * position from current_position, then usually calls stopSelf so that onDestroy reports the
     * result.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // internal marks commands from inside the app; play() uses it to decide whether a nested
        // playlist URL opens in place or through another activity.
        if (intent.hasExtra("internal")){
            internal = true;
        } else {
            internal = false;
        }
        int inputAction = intent.getIntExtra(getResources().getString(R.string.service_state), STATE);
        switch (inputAction) {
            case STATE:
                // renewList tells receivers of the state broadcast whether to reload the list;
                // STATE always asks for it.
                renewList = true;

                String path = sharedPreferences.getString("last_playlist_path", Storage.getPath(this, 0));
                data = new Data(this, path);

                // Если возникла ошибка чтения файла и путь к плейлисту пуст
                // (т.е. случай первого запуска приложения)
                if (!data.errorMessage.equalsIgnoreCase("") && path.equalsIgnoreCase("")) {
                    sharedPreferences.edit().putString("last_playlist_path", Storage.getPath(this, 0)).apply();
                    data.writeList(); // Создаем первый плейлист
                }

                currentPosition = sharedPreferences.getInt("current_position", -1);
                // Clamps a stored position outside the list to 0 and saves it back; for example,
                // with three items a stored 5 or -1 becomes 0.
                if ((currentPosition < 0) || (currentPosition >= data.size())) {
                    sharedPreferences.edit().putInt("current_position", 0).apply();
                    currentPosition = 0;
                }

                // A running service re-posts its notification, which also broadcasts the state. A
                // service created just for this query stops at once, and onDestroy then broadcasts
                // TERM together with the freshly loaded list.
                switch (serviceState) {
                    case PLAY:
                    case STOP:
                    case LOAD:
                    case ERROR: // Уведомление о текущем состоянии
                        // Для нового уведомления увеличиваем значение ID
                        ++notifyId;
                        setNotification(TRACK);
                        sendMyState();
                        break;
                    case TERM: // Сервис не работал
                        stopSelf();
                        break;
                }
                break;

            case NEXT:
                renewList = false;
                switch (serviceState) {
                    case PLAY:case LOAD:case STOP:case ERROR:
                        goNext();
                        break;
                    // Without a running service, NEXT only moves the saved position: goNext does
                    // not play while serviceState is TERM, and stopSelf lets onDestroy broadcast
                    // the new position.
                    case TERM:
                        data = new Data(this, sharedPreferences.getString("last_playlist_path", Storage.getPath(this, 0)));
                        currentPosition = sharedPreferences.getInt("current_position", -1);
                        if ((currentPosition < 0 ) || (currentPosition >= data.size())) {
                            sharedPreferences.edit().putInt("current_position", 0).apply();
                            currentPosition = 0;
                        }
                        goNext();
                        stopSelf();
                        break;
                }
                break;

            case PREV:
                renewList = false;
                switch (serviceState) {
                    case PLAY:case LOAD:case STOP:case ERROR:
                        goPrev();
                        break;
                    // PREV mirrors NEXT, moving the saved position backwards before the service
                    // stops.
                    case TERM:
                        data = new Data(this, sharedPreferences.getString("last_playlist_path", Storage.getPath(this, 0)));
                        currentPosition = sharedPreferences.getInt("current_position", -1);
                        if ((currentPosition < 0 ) || (currentPosition >= data.size())) {
                            sharedPreferences.edit().putInt("current_position", 0).apply();
                            currentPosition = 0;
                        }
                        goPrev();
                        stopSelf();
                        break;
                }
                break;

            // A list that reads without error replaces the current one and resets the position to
            // 0. stopSelf then ends any playback, and onDestroy broadcasts TERM with renewList
            // set, so screens reload the list.
            case LOAD: // Загрузка (но не воспроизведение) списка
                data = new Data(this, intent.getStringExtra(getResources().getString(R.string.data_path)));
                if (data.errorMessage.equalsIgnoreCase("")) {
                    renewList = true;
                    sharedPreferences.edit().putString("last_playlist_path", data.getPath()).apply();
                    sharedPreferences.edit().putInt("current_position", 0).apply();
                    currentPosition = 0;
                    stopSelf();
                } else {
                    showToast(data.errorMessage);
                    // On a read error, a service started only for this command stops without
                    // broadcasting; a running one keeps playing its old list.
                    if (serviceState == TERM) { // Сервис не работал
                        sendMyStateOnDestroy = false;
                        stopSelf();
                    }
                }
                break;

            case SAVE: // Сохранение списка
                renewList = false;
                String pathToSave = intent.getStringExtra(getResources().getString(R.string.data_path));
                switch (serviceState) {
                    // A running service writes the list it holds in memory to the given path;
                    // errors are reported by toast.
                    case PLAY:case LOAD:case STOP:case ERROR:
                        data.writeList(pathToSave);
                        if (!data.errorMessage.equalsIgnoreCase("")) {
                            showToast(data.errorMessage);
                        }
                        break;
                    // Without a running service, the saved list is read, written to the new path,
                    // and the service quits without a broadcast.
                    case TERM:
                        data = new Data(this, sharedPreferences.getString("last_playlist_path", Storage.getPath(this, 0)));
                        data.writeList(pathToSave);
                        if (!data.errorMessage.equalsIgnoreCase("")) {
                            showToast(data.errorMessage);
                        }
                        sendMyStateOnDestroy = false;
                        stopSelf();
                        break;
                }
                break;

            case PLAY:
                renewList = false;
                // PLAY toggles. From LOAD or STOP it starts the current item; from PLAY or ERROR
                // it stops and ends the service. Only the TERM branch registers the event receiver
                // before playing.
                switch (serviceState) {
                    case LOAD:case STOP:
                        play();
                        break;
                    case TERM:
                        data = new Data(this, sharedPreferences.getString("last_playlist_path", Storage.getPath(this, 0)));
                        currentPosition = sharedPreferences.getInt("current_position", -1);
                        if ((currentPosition < 0 ) || (currentPosition >= data.size())) {
                            sharedPreferences.edit().putInt("current_position", 0).apply();
                            currentPosition = 0;
                        }
                        createBroadcastEventListener();
                        play();
                        break;
                    case PLAY:case ERROR:
                        stop(true);
                        break;
                }
                break;

            case POS: // перейти на указанную позицию
                renewList = false;
                switch (serviceState) {
                    case LOAD:case STOP:case PLAY:case ERROR:
                        // Takes the requested index. If it is outside the list, the saved index is
                        // used, and if that is also invalid, both fall back to 0. With four items,
                        // a request for 7 and a saved 2 plays item 2.
                        currentPosition = intent.getIntExtra(getResources().getString(R.string.media_position), -1);
                        if ((currentPosition < 0 ) || (currentPosition >= data.size())) {
                            currentPosition = sharedPreferences.getInt("current_position", -1);
                            if ((currentPosition < 0 ) || (currentPosition >= data.size())) {
                                sharedPreferences.edit().putInt("current_position", 0).apply();
                                currentPosition = 0;
                            }
                        }
                        play();
                        break;
                    case TERM:
                        data = new Data(this, sharedPreferences.getString("last_playlist_path", Storage.getPath(this, 0)));
                        currentPosition = intent.getIntExtra(getResources().getString(R.string.media_position), -1);
                        if ((currentPosition < 0 ) || (currentPosition >= data.size())) {
                            currentPosition = sharedPreferences.getInt("current_position", -1);
                            if ((currentPosition < 0 ) || (currentPosition >= data.size())) {
                                sharedPreferences.edit().putInt("current_position", 0).apply();
                                currentPosition = 0;
                            }
                        }
                        createBroadcastEventListener();
                        play();
                        break;
                }
                break;

            case EXT: // Воспроизвести во внешнем приложении
                renewList = false;
                // The index is read before the state switch. A valid index is saved and its URL
                // handed to openInExternalApp, which itself stops the service; an invalid index
                // just stops the service with no broadcast.
                currentPosition = intent.getIntExtra(getResources().getString(R.string.media_position), -1);
                switch (serviceState) {
                    case LOAD:case STOP:case PLAY:case ERROR:
                        if ((currentPosition >= 0) && (currentPosition < data.size())) {
                            sendMyStateOnDestroy = true;
                            sharedPreferences.edit().putInt("current_position", currentPosition).apply();
                            openInExternalApp(Uri.parse(data.urls.get(currentPosition)));
                        } else {
                            sendMyStateOnDestroy = false;
                            stopSelf();
                        }
                        break;
                    case TERM:
                        data = new Data(this, sharedPreferences.getString("last_playlist_path", Storage.getPath(this, 0)));
                        if ((currentPosition >= 0) && (currentPosition < data.size())) {
                            sharedPreferences.edit().putInt("current_position", currentPosition).apply();
                            sendMyStateOnDestroy = true;
                            openInExternalApp(Uri.parse(data.urls.get(currentPosition)));
                        } else {
                            sendMyStateOnDestroy = false;
                            stopSelf();
                        }
                        break;
                }
                break;

            case SHORT: // Воспроизвести элемент плейлиста по умолчанию с заданной позиции
                // SHORT always reads the list at the default storage path, not the last opened
                // one, and replaces the current list only when the requested index exists in it.
                Data checkData = new Data(this, Storage.getPath(this, 0));
                int checkPosition = intent.getIntExtra(getResources().getString(R.string.media_position), -1);
                if ((checkPosition < 0 ) || (checkPosition >= checkData.size())) {
                    showToast(getResources().getString(R.string.item_not_found));
                    if (serviceState == TERM) { // Сервис не работал
                        sendMyStateOnDestroy = false;
                        stopSelf();
                    }
                } else {
                    renewList = true;
                    data = checkData;
                    currentPosition = checkPosition;
                    // Path and position are saved in one editor, so both preferences change
                    // together.
                    sharedPreferences.edit().putString("last_playlist_path", data.getPath())
                            .putInt("current_position", currentPosition).apply();

                    createBroadcastEventListener();
                    play();
                }
                break;
        }

        // Система не перезапускает сервис после его остановки
        return START_NOT_STICKY;
    }

    /**
     * Broadcasts the state, position, track text, list path, renewList flag and the full name and
     * URL lists under the service_out_action action, then pushes a smaller set to the two widget
     * update services. It reads data, so a list must be loaded before it is called.
     */
    private void sendMyState() {
        // show_bitrate selects the longer track text with name and genre for the main screen; the
        // widgets always get the plain track name.
        boolean sendBitrate = sharedPreferences.getBoolean("show_bitrate", false);
        sendBroadcast(new Intent(getResources().getString(R.string.service_out_action))
                .putExtra(getResources().getString(R.string.service_state), serviceState)
                .putExtra(getResources().getString(R.string.media_position), currentPosition)
                .putExtra(getResources().getString(R.string.media_track), sendBitrate ? trackNameAndInfo : trackName)
                .putExtra(getResources().getString(R.string.data_path), data.getPath())
                .putExtra(getResources().getString(R.string.reload_list), renewList)
                .putStringArrayListExtra(getResources().getString(R.string.media_name), data.names)
                .putStringArrayListExtra(getResources().getString(R.string.media_url), data.urls)
        );

        // Widget updates are skipped on API level 20 exactly and sent on every other level.
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT_WATCH) {
            // Передаем на виджет следующие параметры:
            startService(new Intent(this, WidgetMain.WidgetUpdateService.class)
                            // состояние
                            .putExtra(getResources().getString(R.string.service_state), serviceState)
                                    // текущая позиция
                            .putExtra(getResources().getString(R.string.media_position), currentPosition)
                                    // название трека
                            .putExtra(getResources().getString(R.string.media_track), trackName)
                                    // ArrayList перечень названий
                            .putStringArrayListExtra(getResources().getString(R.string.media_name), data.names)
                                    // ArrayList перечень адресов
                            .putStringArrayListExtra(getResources().getString(R.string.media_url), data.urls)
            );

            // Передаем виджету-кнопке информацию о состоянии плеера
            startService(new Intent(this, WidgetBtn.WidgetBtnUpdateService.class)
                    .putExtra(getResources().getString(R.string.service_state), serviceState));
        }
    }

    /**
     * Builds the custom notification for one of PLAY, STOP, LOAD, ERROR or TRACK and posts it with
     * startForeground. The first four also set serviceState, so this is where the playback state
     * changes; TRACK only refreshes the title. Afterwards it saves the position, updates the
     * remote control client and broadcasts the state.
     */
    private void setNotification(int notificationType) {
        // In the theme array, index 0 is the background resource, 1 the collapsed layout and 2 the
        // expanded layout.
        int[] theme = ThemeChooser.getNotifyTheme(this);
        int notificationBgRes = theme[0];
        int themeLayoutRes = theme[1];
        int themeLayoutResBig = theme[2];
        // Задаем лэйауты, которые будем использовать и обрабатывать
        RemoteViews smallContentView;
        RemoteViews bigContentView;
        Resources res = getResources();

        smallContentView = new RemoteViews(getPackageName(), themeLayoutRes);
        bigContentView = new RemoteViews(getPackageName(), themeLayoutResBig);

        // Tapping the notification opens RadioMain in a new, cleared task.
        Intent notificationIntent = new Intent(this, RadioMain.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Активити откроется в новой очищенной задаче
        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, 0);

        // Собственно, строим уведомление
        NotificationCompat.Builder
                builder = new NotificationCompat.Builder(this);

        switch (notificationType) {
            case PLAY:
                serviceState = PLAY;
                builder.setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.ic_stat_launcher);
                bigContentView.setTextViewText(R.id.track_name_container, trackName);
                bigContentView.setImageViewResource(R.id.notifyButtonPlayStop, R.drawable.ic_media_pause);
                bigContentView.setImageViewResource(R.id.notifyBigImage, R.drawable.ic_stat_launcher);

                smallContentView.setTextViewText(R.id.track_name_container, trackName);
                smallContentView.setImageViewResource(R.id.notifyBigImage, R.drawable.ic_stat_launcher);
                break;

            case STOP:
                serviceState = STOP;
                builder.setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.ic_stat_launcher);
                bigContentView.setTextViewText(R.id.track_name_container, res.getString(R.string.no_name));
                bigContentView.setImageViewResource(R.id.notifyButtonPlayStop, R.drawable.ic_media_play);
                bigContentView.setImageViewResource(R.id.notifyBigImage, R.drawable.ic_stat_launcher);

                smallContentView.setTextViewText(R.id.track_name_container, res.getString(R.string.no_name));
                smallContentView.setImageViewResource(R.id.notifyBigImage, R.drawable.ic_stat_launcher);
                break;

            // LOAD shows a sync icon with a pause button, since play/stop while loading stops the
            // stream.
            case LOAD:
                serviceState = LOAD;
                builder.setContentIntent(contentIntent)
                        .setSmallIcon(android.R.drawable.ic_popup_sync);
                bigContentView.setTextViewText(R.id.track_name_container, res.getString(R.string.no_name));
                bigContentView.setImageViewResource(R.id.notifyButtonPlayStop, R.drawable.ic_media_pause);
                bigContentView.setImageViewResource(R.id.notifyBigImage, android.R.drawable.ic_popup_sync);

                smallContentView.setTextViewText(R.id.track_name_container, res.getString(R.string.no_name));
                smallContentView.setImageViewResource(R.id.notifyBigImage, android.R.drawable.ic_popup_sync);
                break;

            // ERROR also sets a ticker naming the failed list item, which requires currentPosition
            // to be a valid index into data.names.
            case ERROR:
                serviceState = ERROR;
                builder.setContentIntent(contentIntent)
                        .setSmallIcon(android.R.drawable.stat_sys_warning);
                builder.setContentIntent(contentIntent)
                        .setTicker(res.getString(R.string.ticker_error) + " " + data.names.get(currentPosition));
                bigContentView.setTextViewText(R.id.track_name_container, res.getString(R.string.no_name));
                bigContentView.setImageViewResource(R.id.notifyButtonPlayStop, R.drawable.ic_media_play);
                bigContentView.setImageViewResource(R.id.notifyBigImage, android.R.drawable.stat_sys_warning);

                smallContentView.setTextViewText(R.id.track_name_container, res.getString(R.string.no_name));
                smallContentView.setImageViewResource(R.id.notifyBigImage, android.R.drawable.stat_sys_warning);
                break;

            // TRACK leaves serviceState as it is and shows the current track title; metadata
            // changes and the STATE command use it.
            case TRACK:
                builder.setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.ic_stat_launcher);
                bigContentView.setTextViewText(R.id.track_name_container, trackName);
                bigContentView.setImageViewResource(R.id.notifyButtonPlayStop, R.drawable.ic_media_pause);
                bigContentView.setImageViewResource(R.id.notifyBigImage, R.drawable.ic_stat_launcher);

                smallContentView.setTextViewText(R.id.track_name_container, trackName);
                smallContentView.setImageViewResource(R.id.notifyBigImage, R.drawable.ic_stat_launcher);
                break;
        }

        // A theme with no background resource leaves the layout's own background.
        if (notificationBgRes > 0) {
            // Фон уведомления, если он задан темой
            bigContentView.setInt(R.id.content, "setBackgroundResource", notificationBgRes);
            smallContentView.setInt(R.id.content, "setBackgroundResource", notificationBgRes);
        }

        // The notification title is the list item name, while the metadata track title goes into
        // the track_name_container text.
        String title = data.names.get(currentPosition);

        // Название текущего элемента списка в заголовок уведомления
        bigContentView.setTextViewText(R.id.notifyTitle, title);
        smallContentView.setTextViewText(R.id.notifyTitle, title);
        // предыдущий
        bigContentView.setOnClickPendingIntent(R.id.notifyButtonPrev,
                PendingIntent.getBroadcast(this, 0, prevIntent, 0));
        // play stop
        bigContentView.setOnClickPendingIntent(R.id.notifyButtonPlayStop,
                PendingIntent.getBroadcast(this, 0, playStopIntent, 0));
        // следующий
        bigContentView.setOnClickPendingIntent(R.id.notifyButtonNext,
                PendingIntent.getBroadcast(this, 0, nextIntent, 0));
        // закрыть
        bigContentView.setOnClickPendingIntent(R.id.notifyButtonQuit,
                PendingIntent.getBroadcast(this, 0, quitIntent, 0));
        // Only the close button gets a click handler in the collapsed view. Every PendingIntent
        // here uses request code 0, but their intents carry different actions, so they stay
        // distinct.
        smallContentView.setOnClickPendingIntent(R.id.notifyButtonQuit,
                PendingIntent.getBroadcast(this, 0, quitIntent, 0));

        // Сохраняем текущую позицию
        sharedPreferences.edit().putInt("current_position", currentPosition).apply();

        // Expanded content views are set from Jelly Bean on; older releases get only the collapsed
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification n = builder.build();
            n.contentView = smallContentView;
            n.bigContentView = bigContentView;
            n.flags |= Notification.FLAG_INSISTENT;
            startForeground(notifyId, n);
        } else {
            Notification n = builder.build();
            n.contentView = smallContentView;
            n.flags |= Notification.FLAG_INSISTENT;
            startForeground(notifyId, n);
        }
        // Runs after serviceState is set above, so the remote client and the broadcast see the new
        // state.
        updateRemoteControlClient(title);
        sendMyState();
    }

    /**
     * True when there is an active network that is connected or connecting; play() uses it to
     * block network URLs while offline.
     */
    private static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Starts the item at currentPosition. The URL is parsed and checked, network URLs need
     * connectivity, playlist files are opened as lists, and media URLs go to LibVLC, MediaPlayer
     * or an external app according to default_audio_player. On the invalid-URL and offline
     * failures it calls stopSelf if the service is still in TERM, so a service created for this
     * command does not linger.
     */
    private void play() {

        headsetBeepEnable = sharedPreferences.getBoolean("headset_beep_enable", false);
        // The SoundPool is static and created only once, on the first play with beeps enabled.
        if (headsetBeepEnable && soundPool == null) {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            sound1 = soundPool.load(this, R.raw.beep1, 1);
            sound2 = soundPool.load(this, R.raw.beep2, 1);
            sound3 = soundPool.load(this, R.raw.beep3, 1);
            sound4 = soundPool.load(this, R.raw.beep4, 1);
        }

        defaultAudioPlayer = sharedPreferences.getString("default_audio_player", "0");
        // Starting a new play cancels any pending resume after focus loss.
        resumePlay = false;
        trackNameAndInfo = getResources().getString(R.string.no_name);
        String lastURL = data.urls.get(currentPosition);

        Uri uri;
        String path;
        try {
            uri = Uri.parse(lastURL);
            scheme = uri.getScheme();
            // The path is lowercased so extension checks ignore case. A URI without a path makes
            // getPath return null, and toLowerCase then throws into the catch below.
            path = uri.getPath().toLowerCase();
        } catch (Exception e) {
            showToast(getResources().getString(R.string.invalid_url));
            if (serviceState == TERM) stopSelf(); // Сервис не работал
            return;
        }

        if ((uri == null) || (scheme == null) || (path == null)){
            showToast(getResources().getString(R.string.invalid_url));
            if (serviceState == TERM) stopSelf(); // Сервис не работал
            return;
        }

        // Local files play offline; any other scheme with no active network opens the
        // DialogNetwork activity instead.
        if(!scheme.equalsIgnoreCase("file") && !isOnline(this)) {
            Intent intent = new Intent(Intent.ACTION_MAIN)
                    .setClass(this, DialogNetwork.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS);
            startActivity(intent);
            if (serviceState == TERM) stopSelf(); // Сервис не работал
            return;
        }

        if (path.endsWith(".m3u") || path.endsWith(".pls") || path.endsWith(".m3u8") || path.endsWith(".ram")){
            // Playlists over http are downloaded by RadioDownloader, and the current list path is
            // pushed to ListStack first when the command came from inside the app. A playlist
            // under https or another non-file scheme falls to the last branch and goes to an
            // external app.
            if (scheme.equalsIgnoreCase("http")) {
                if (internal) {
                    ListStack.push(getApplicationContext(), data.getPath());
                }
                startActivity(new Intent(this, RadioDownloader.class)
                        .putExtra("internal", true)
                        .setData(uri)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (scheme.equalsIgnoreCase("file")) {
                // An internal request opens a local playlist as the new current list at position
                // 0; stopSelf then ends playback and onDestroy broadcasts the new list. A read
                // error keeps the old list. External requests go through RadioServiceActivity
                // instead.
                if (internal) {
                    ListStack.push(getApplicationContext(), data.getPath());

                    Data checkData = new Data(this, uri.getPath());
                    if (checkData.errorMessage.equalsIgnoreCase("")) {
                        data = checkData;
                        renewList = true;
                        sharedPreferences.edit().putString("last_playlist_path", data.getPath()).apply();
                        sharedPreferences.edit().putInt("current_position", 0).apply();
                        currentPosition = 0;
                        stopSelf();
                    } else {
                        showToast(checkData.errorMessage);
                    }
                } else {
                    startActivity(new Intent(this, RadioServiceActivity.class)
                            .setData(uri)
                            .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            } else {
                // Воспроизведение остальных, предварительно остановив проигрывание в нашем плеере
                openInExternalApp(uri);
                return;
            }
        } else {
            // Media URLs with these five schemes go to the player chosen by default_audio_player;
            // any value other than "0", "1" or "2" falls through and nothing is played.
            if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("rtsp") || scheme.equalsIgnoreCase("mms") || scheme.equalsIgnoreCase("file")) {
                if (defaultAudioPlayer.equalsIgnoreCase("0")) { // libVlc
                    playToVLC(lastURL);
                    return;
                } else if (defaultAudioPlayer.equalsIgnoreCase("1")) { // Android player
                    playToAndroid(lastURL);
                    return;
                } else if (defaultAudioPlayer.equalsIgnoreCase("2")) {
                    openInExternalApp(Uri.parse(lastURL)); // Внешнее приложение
                    return;
                }
            } else if (scheme.equalsIgnoreCase("udp")) {
                sendMyStateOnDestroy = true;
                sharedPreferences.edit().putInt("current_position", currentPosition).apply();
                stop(true);

                Intent intent = new Intent().setAction(Intent.ACTION_VIEW)
                        .setData(uri)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    showToast(getResources().getString(R.string.activity_not_resolve));
                }
                return;
            }
        }
    }

    /**
     * Plays a URL through LibVLC. The LOAD notification is posted first and the MediaPlayer
     * released. The library instance is kept across calls and created and initialised only when
     * none exists; later state changes arrive through libVlcHandler.
     */
    private void playToVLC(String lastURL) {
        setNotification(LOAD);
        releaseMediaPlayer();

        // A vlc_audio_output of "1" selects output 1; any other value, including the empty
        // default, selects 0.
        int audioOutput = 0;
        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getString("vlc_audio_output", "").equalsIgnoreCase("1")) {
            audioOutput = 1;
        }

        // Caching stays 0 when vlc_buffering_time is empty or not a number.
        int networkCaching = 0;
        try {
            networkCaching = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("vlc_buffering_time", ""));
        } catch (NumberFormatException ignored) {}

        // Подключаем библиотеку
        try {
            if (mLibVLC == null) {
                mLibVLC = LibVLC.getInstance();
                mLibVLC.init(this);
                // Новый обработчик событий для нового экземпляра библиотеки
                libVlcHandler = new LibVlcHandler(this);
                EventHandler.getInstance().addHandler(libVlcHandler);
                mLibVLC.setAout(audioOutput);
                mLibVLC.setNetworkCaching(networkCaching);
                mLibVLC.playMRL(lastURL);
                mLibVLC.setVolume(100);
            } else {
                mLibVLC.setAout(audioOutput);
                mLibVLC.setNetworkCaching(networkCaching);
                mLibVLC.playMRL(lastURL);
                mLibVLC.setVolume(100);
            }
        } catch (LibVlcException e) {
            // On library failure the instance is torn down, so the next call initialises it
            // afresh, and the state becomes ERROR.
            showToast(getResources().getString(R.string.libvlc_error));
            releaseVlcPlayer();
            setNotification(ERROR);
            return;
        }
        // Запрашиваем аудиофокус
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Plays a URL through the platform MediaPlayer. Both players are released first and the LOAD
     * notification posted; prepareAsync returns at once and onPrepared later starts playback and
     * switches to PLAY.
     */
    private void playToAndroid(String lastURL) {
        setNotification(LOAD);
        releaseVlcPlayer();
        releaseMediaPlayer();
        trackNameAndInfo = trackName = getResources().getString(R.string.no_name);

        mPlayer = new MediaPlayer();
        mPlayer.setVolume(1.0f, 1.0f);
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                setNotification(ERROR);
                if (mPlayer != null) {
                    try {
                        mPlayer.release();
                    } finally {
                        mPlayer = null;
                    }
                }
                if (headsetBeepEnable) {
                    beep(4);
                }
                // Returning false reports the error as not handled; by then the player has been
                // released and the state set to ERROR.
                return false;
            }
        });

        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                setNotification(PLAY);
            }
        });

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // When a finite source ends, playback advances to the next list item.
                goNext();
            }
        });

        try {
            mPlayer.setDataSource(lastURL);
            mPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            setNotification(ERROR);
        }
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Updates the lock-screen controls. client exists only below API 20, so this does nothing on
     * newer releases. The title joins the track name with the list item name, and the last
     * playback state set mirrors serviceState.
     */
    private void updateRemoteControlClient(String title){
        // Тут будем настраивать отображение данных для кнопок платформы
        if (client != null){
            client.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, trackName + " " + title)
                    .apply();
            // Состояние плеера
            client.setPlaybackState(RemoteControlClient.PLAYSTATE_FAST_FORWARDING);
            client.setPlaybackState(RemoteControlClient.PLAYSTATE_REWINDING);
            switch (serviceState) {
                case STOP:
                    client.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                    break;
                case PLAY:
                    client.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                    break;
                case LOAD:
                    client.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
                    break;
                case ERROR:
                    client.setPlaybackState(RemoteControlClient.PLAYSTATE_ERROR);
                    break;
            }
        }
    }

    /**
     * Moves one item back and wraps: with five items, position 0 becomes 4. A list of one or no
     * items keeps the position. The track name is cleared so the previous title is not shown for
     * the new item.
     */
    private void goPrev() {
        trackNameAndInfo = trackName = getResources().getString(R.string.no_name);
        if (data.size() > 1) {
            if (currentPosition == 0) {
                currentPosition = data.size() - 1;
            } else --currentPosition;
            sharedPreferences.edit().putInt("current_position", currentPosition).apply();
        }
        // internal is forced on while replaying, so a playlist item opens in place, and is reset
        // afterwards.
        internal = true;
        // Playing, loading or error states restart playback at the new item; STOP only redraws the
        // notification; TERM keeps just the moved position.
        switch (serviceState) {
            case LOAD:case PLAY:case ERROR:
                play();
                break;
            // На стопе только обновляем уведомление с новой позицией
            case STOP:
                stop(false);
                break;
        }
        internal = false;
    }

    /**
     * Moves one item forward and wraps: with five items, position 4 becomes 0. The rest behaves
     * like goPrev.
     */
    private void goNext() {
        trackNameAndInfo = trackName = getResources().getString(R.string.no_name);
        if (data.size() > 1) {
            if (currentPosition == data.size() - 1) {
                currentPosition = 0;
            } else ++currentPosition;
            sharedPreferences.edit().putInt("current_position", currentPosition).apply();
        }
        internal = true;
        switch (serviceState) {
            case LOAD:case PLAY:case ERROR:
                play();
                break;
            // На стопе только обновляем уведомление с новой позицией
            case STOP:
                stop(false);
                break;
        }
        internal = false;
    }

    /**
     * Stops this service first, then offers the URI to another app with an ACTION_VIEW intent. udp
     * URIs are sent without a MIME type; others are tagged audio/mpeg so audio players can claim
     * them. If no activity resolves, only a toast is shown.
     */
    private void openInExternalApp(Uri uri) {
        stop(true);
        String scheme;
        String path;
        try {
            scheme = uri.getScheme();
            path = uri.getPath();
        } catch (Exception e) {
            showToast(getResources().getString(R.string.invalid_url));
            return;
        }

        if ((uri == null) || (scheme == null) || (path == null)){
            showToast(getResources().getString(R.string.invalid_url));
            return;
        }

        if (scheme.equalsIgnoreCase("udp")) {
            Intent i = new Intent().setAction(Intent.ACTION_VIEW)
                    .setData(uri)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (i.resolveActivity(getPackageManager()) != null) {
                startActivity(i);
            } else {
                showToast(getResources().getString(R.string.activity_not_resolve));
            }
        } else {
            Intent i = new Intent().setAction(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "audio/mpeg")
                    .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (i.resolveActivity(getPackageManager()) != null) {
                startActivity(i);
            } else {
                showToast(getResources().getString(R.string.activity_not_resolve));
            }
        }
    }

    /**
     * Stops playback. The MediaPlayer is released, while LibVLC is only stopped and kept for reuse
     * by playToVLC. With cancelNotify the foreground notification is removed and the service ends
     * through onDestroy; without it the service stays with a STOP notification.
     */
    public void stop(boolean cancelNotify) {
        trackNameAndInfo = trackName = getResources().getString(R.string.no_name);
        releaseMediaPlayer();
        if (mLibVLC != null) {
            // VLC останавливаем, но не освобождаем
            mLibVLC.stop();
        }
        if (cancelNotify) {
            stopForeground(true);
            stopSelf();
        } else {
            setNotification(STOP);
        }
    }

    /**
     * Releases what the service holds: audio focus, the media button registration, the runtime
     * receiver, the wake and Wi-Fi locks and both players. serviceState becomes TERM before
     * sendMyState, so the final broadcast reports TERM.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        MediaButtonReceiver.unregisterMediaButton(this);

        if (broadcastEventReceiver != null) {
            unregisterReceiver(broadcastEventReceiver); // Отмена регистрации прослушки
        }

        if (wakeLock != null) {
            wakeLock.release();
        }
        if (wifiLock != null) {
            wifiLock.release();
        }

        releaseMediaPlayer();
        releaseVlcPlayer();

        trackNameAndInfo = getResources().getString(R.string.no_name);
        serviceState = TERM;
        // Commands that stop a service started only for them clear sendMyStateOnDestroy to skip
        // this broadcast.
        if (sendMyStateOnDestroy) sendMyState();
    }

    /**
     * Permanent loss stops playback but keeps the notification and marks a resume; a later gain
     * then restarts play(), otherwise it restores full volume. The other changes, the transient
     * losses, mute both players without stopping them.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                resumePlay = true;
                stop(false);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resume only after AUDIOFOCUS_LOSS
                if (resumePlay) {
                    resumePlay = false;
                    play();
                } else { // Nothing to resume so set normal levels
                    if (mPlayer != null) {
                        mPlayer.setVolume(1.0f, 1.0f);
                    }
                    if (mLibVLC != null) {
                        mLibVLC.setVolume(100);
                    }
                }
                break;
            // Временная потеря фокуса - выключаем звук
            default:
                if (mPlayer != null) {
                    mPlayer.setVolume(0f, 0f);
                }
                if (mLibVLC != null) {
                    mLibVLC.setVolume(0);
                }
                break;
        }
    }

    /**
     * Receives hardware media button events. Headset hook clicks are counted and acted on after a
     * delay: one click plays or stops, two go to the next item, three to the previous one. Other
     * media keys broadcast the matching action on release. State is kept in static fields shared
     * by all receiver instances.
     */
    public static class MediaButtonReceiver extends BroadcastReceiver {
        /**
         * Set by registerMediaButton and by each onReceive; the delayed runnable uses it to start
         * the service or send broadcasts.
         */
        private static Context context;
        private static TelephonyManager telephonyManager;

        private static long eventDownTime = 0;
        private static long eventUpTime = 0;
        private static int clickCount = 0;

        // Обработка серии нажатий кнопки гарнитуры: 1 - плей/стоп, 2 - следующий, 3 - предыдущий
        private static Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // If the service is in TERM, a start command is sent with the internal extra;
                // otherwise a broadcast reaches the running service's receiver. Counts other than
                // 1 to 3 do nothing, and clickCount is reset after every run.
                switch(clickCount) {
                    case 1:
                        if (RadioService.headsetBeepEnable) {
                            beep(1);
                        }
                        if (RadioService.serviceState == RadioService.TERM) {
                            context.startService(new Intent(context, RadioService.class)
                                    .putExtra("internal", true)
                                    .putExtra(context.getResources().getString(R.string.service_state), RadioService.PLAY));
                        } else {
                            context.sendBroadcast(new Intent((context.getResources().getString(R.string.media_play_stop))));
                        }
                        break;
                    case 2:
                        if (RadioService.headsetBeepEnable) {
                            beep(2);
                        }
                        if (RadioService.serviceState == RadioService.TERM) {
                            context.startService(new Intent(context, RadioService.class)
                                    .putExtra("internal", true)
                                    .putExtra(context.getResources().getString(R.string.service_state), RadioService.NEXT));
                        } else {
                            context.sendBroadcast(new Intent((context.getResources().getString(R.string.media_next))));
                        }
                        break;
                    case 3:
                        if (RadioService.headsetBeepEnable) {
                            beep(3);
                        }
                        if (RadioService.serviceState == RadioService.TERM) {
                            context.startService(new Intent(context, RadioService.class)
                                    .putExtra("internal", true)
                                    .putExtra(context.getResources().getString(R.string.service_state), RadioService.PREV));
                        } else {
                            context.sendBroadcast(new Intent((context.getResources().getString(R.string.media_previous))));
                        }
                        break;
                }
                clickCount = 0;
            }
        };

        /**
         * Returns whether the key was handled. Keys are left to other receivers while a call is
         * active or ringing, while RadioMain is running, or before registerMediaButton has set
         * telephonyManager.
         */
        public boolean processKey(Context context, KeyEvent event) {
            boolean consumed = true;
            if ((telephonyManager != null)
                    && (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)
                    && !(RadioMain.running)) {
                int action = event.getAction();
                switch (event.getKeyCode()) {
                    // Every press increments clickCount, and only a release that sees a count of 1
                    // schedules the runnable, so later presses within the delay just add to the
                    // count. For example, three quick presses within 500 ms run the runnable once
                    // with a count of 3, which selects previous.
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        switch (action) {
                            case KeyEvent.ACTION_UP:
                                eventUpTime = event.getEventTime();
                                // When the release event time equals the recorded down time, a
                                // beep plays and the decision waits 3000 ms instead of 500 ms.
                                if (eventDownTime == eventUpTime) {
                                    if (RadioService.headsetBeepEnable) {
                                        beep(1);
                                    }
                                    if (clickCount == 1) {
                                        // The Handler binds to the looper of the thread running
                                        // onReceive, which then runs the runnable.
                                        Handler handler = new Handler();
                                        handler.postDelayed(runnable, 3000);
                                    }
                                } else {
                                    if (clickCount == 1) {
                                        Handler handler = new Handler();
                                        handler.postDelayed(runnable, 500);
                                    }
                                }
                                break;
                            case KeyEvent.ACTION_DOWN:
                                clickCount++;
                                eventDownTime = event.getDownTime();
                                break;
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                    case KeyEvent.KEYCODE_MUTE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        // These keys act on release only, so one press and release sends one
                        // broadcast.
                        if (action == KeyEvent.ACTION_UP){
                            context.sendBroadcast(new Intent((context.getResources().getString(R.string.media_play_stop))));
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        if (action == KeyEvent.ACTION_UP){
                            context.sendBroadcast(new Intent((context.getResources().getString(R.string.media_next))));
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        if (action == KeyEvent.ACTION_UP){
                            context.sendBroadcast(new Intent((context.getResources().getString(R.string.media_previous))));
                        }
                        break;
                    default:
                        consumed = false;
                }
            } else {
                consumed = false;
            }
            return consumed;
        }

        /**
         * Stores the context and telephony manager for later events and registers this receiver
         * for media buttons. Below API 20 it also creates and registers the RemoteControlClient,
         * whose pending intent targets this receiver.
         */
        public static void registerMediaButton(Context context) {
            MediaButtonReceiver.context = context;

            telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            ComponentName receiver = new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName());

            audioManager.registerMediaButtonEventReceiver(receiver);

            // На версиях ниже API 20 регистрируем RemoteControlClient

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                client = new RemoteControlClient(
                        PendingIntent.getBroadcast(
                                context, 0, new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(receiver), 0));
                // Устанавливаем, какие кнопки мы будем обрабатывать
                client.setTransportControlFlags(
                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                                RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                                RemoteControlClient.FLAG_KEY_MEDIA_NEXT);

                audioManager.registerRemoteControlClient(client);
            }
        }

        /**
         * Undoes registerMediaButton; the client is unregistered only if one was created.
         */
        public static void unregisterMediaButton(Context context) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            ComponentName receiver = new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName());

            if (client != null) {
                audioManager.unregisterRemoteControlClient(client);
            }
            audioManager.unregisterMediaButtonEventReceiver(receiver);
        }

        /**
         * Passes media button key events to processKey and, if the key was consumed during an
         * ordered broadcast, stops the broadcast from reaching other receivers.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            MediaButtonReceiver.context = context;
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                final boolean handled = processKey(context, event);
                if (handled && isOrderedBroadcast()) {
                    abortBroadcast();
                }
            }
        }
    }

    /**
     * Plays one of the four loaded beeps at full volume, once, at normal rate; other ids do
     * nothing. Callers check headsetBeepEnable first, and play() sets that flag together with
     * creating the SoundPool.
     */
    private static void beep(int id) {
        switch (id){
            case 1:
                soundPool.play(sound1, 1.0f, 1.0f, 1000, 0, 1.0f);
                break;
            case 2:
                soundPool.play(sound2, 1.0f, 1.0f, 1000, 0, 1.0f);
                break;
            case 3:
                soundPool.play(sound3, 1.0f, 1.0f, 1000, 0, 1.0f);
                break;
            case 4:
                soundPool.play(sound4, 1.0f, 1.0f, 1000, 0, 1.0f);
                break;
        }
    }

    /**
     * Reacts to LibVLC events by their event code. It keeps a weak reference to the service and,
     * as an inner class, also calls service methods directly. endReachedFlag links the
     * end-of-stream event to the stop event that follows it.
     */
    private class LibVlcHandler extends Handler {
        private WeakReference<RadioService> mOwner;

        /**
         * Set by the end event so that the next stop event restarts or advances instead of showing
         * STOP.
         */
        private boolean endReachedFlag = false;

        public LibVlcHandler(RadioService owner) {
            mOwner = new WeakReference<RadioService>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            RadioService player = mOwner.get();

            switch (msg.getData().getInt("event")) { // event
                case EventHandler.MediaPlayerPlaying: // воспроизведение началось
                    // Playback started, so the state switches to PLAY.
                    setNotification(PLAY);
                    break;

                // Shows ERROR, stops the library without destroying it, and beeps if enabled;
                // clearing the flag keeps the following stop event from restarting playback.
                case EventHandler.MediaPlayerEncounteredError: // ошибка воспроизведения
                    endReachedFlag = false;
                    setNotification(ERROR);
                    // Error. Stop it now
                    player.mLibVLC.stop();

                    if (headsetBeepEnable) {
                        beep(4);
                    }

                    break;

                // The flag is set and the library stopped, which produces the stop event handled
                // in the next case.
                case 265: // достигнут конец потока
                    endReachedFlag = true;
                    // Send stop but do not destroy VLC
                    // Restart stream for metadata and continue play in cycle
                    player.mLibVLC.stop();
                    break;

                case 261: // пауза
                case EventHandler.MediaPlayerStopped: // остановлено
                    // After an end, local files advance to the next list item and network streams
                    // restart through playAsStream. A plain stop shows STOP only when LibVLC is
                    // the chosen player and the state is not ERROR.
                    if (endReachedFlag ) {
                        endReachedFlag = false;
                        if (scheme.equalsIgnoreCase("file")) {
                            goNext();
                        } else {
                            playAsStream();
                        }
                    } else if(player.defaultAudioPlayer.equalsIgnoreCase("0") && serviceState != ERROR) {
                        setNotification(STOP);
                    }
                    break;

                // Builds display text from three metadata fields and skips local files. Name and
                // genre count only with 3 or more characters, the now-playing title with 5 or
                // more. For example, name Radio One, genre Rock and title Artist - Song give track
                // Artist - Song and info Artist - Song, a newline, then Radio One (Rock); without
                // the title, track is empty and info is Radio One (Rock).
                case 0: // изменились метаданные
                    if (scheme.equalsIgnoreCase("file")){
                        break;
                    }
                    String track = "";
                    String trackInfo = "";
                    String name = "";
                    String genre = "";
                    String info = "";
                    String title = "";

                    boolean nameExist = false;
                    boolean genreExist = false;
                    boolean titleExist = false;
                    boolean infoExist = false;

                    name = mLibVLC.getMeta(0); // Title
                    genre = mLibVLC.getMeta(2); // Genre
                    title = mLibVLC.getMeta(12); // NowPlaying
                    if ((name != null) && name.length() >= 3) {
                        nameExist = true;
                        trackInfo = ((titleExist) ? track + "\n" : "") + name + ((genreExist) ? " (" + genre + ")" : "") + ((infoExist) ? "\n" + info : "");
                    }
                    if ((genre != null) && genre.length() >= 3) {
                        genreExist = true;
                        trackInfo = ((titleExist) ? track + "\n" : "") + (nameExist? name + " " : "") + "(" + genre + ")" + ((infoExist) ? "\n" + info : "");
                    }
                    if ((title != null) && (title.length() >= 5)) {
                        track = title;
                        trackInfo = track + "\n" + (nameExist? name + ((genreExist) ? " (" + genre + ")" : "") : "" ) + ((infoExist) ? "\n" + info : "");
                    }

                    // Записываем название трека при смене
                    if ((serviceState ==  PLAY) && (!track.equals(trackName) || !trackInfo.equals(trackNameAndInfo))) {
                        // Runs only while playing and when the text changed. renewList false keeps
                        // screens from reloading the list, and the TRACK notification also
                        // broadcasts the new text.
                        renewList = false;
                        trackName = track;
                        trackNameAndInfo = trackInfo;
                        setNotification(TRACK);
                    }
                    break;

                default:

                    break;
            }
        }
    }

    private void playAsStream() {
        mLibVLC.playMRL(data.urls.get(currentPosition) + "/;");
    }

    /**
     * Removes the handler, stops and destroys the library, and clears mLibVLC so the next
     * playToVLC initialises a new instance.
     */
    private void releaseVlcPlayer() {
        if (mLibVLC != null) {
            EventHandler.getInstance().removeHandler(libVlcHandler);
            mLibVLC.stop();
            mLibVLC.destroy();
            mLibVLC = null;
        }
    }

    /**
     * The finally block clears the field even if release throws, so the same player is never
     * released twice.
     */
    private void releaseMediaPlayer() {
        if (mPlayer != null) {
            try {
                mPlayer.release();
            } finally {
                mPlayer = null;
            }
        }
    }

    /**
     * Shows a long, centred toast whose background is dark when the app theme's first entry is the
     * first primary colour, and light otherwise.
     */
    private void showToast(String message) {
        int[] theme = ThemeChooser.getAppTheme(this);
        // Фон тоста зависит от темы приложения
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        if (theme[0] == R.color.color_theme_primary_1) {
            toast.getView().setBackgroundResource(R.drawable.background_toast_dark);
        } else {
            toast.getView().setBackgroundResource(R.drawable.background_toast_light);
        }
        toast.show();
    }

    /**
     * Lets other components read the current state, which is TERM when no service is running.
     */
    public static int getState(){
        return serviceState;
    }
}
