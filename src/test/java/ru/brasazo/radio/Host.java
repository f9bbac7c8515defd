package ru.brasazo.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does Android's part that Robolectric leaves undone: hands every started intent to its service
 * (one instance while it runs) or activity (by component or through the manifest), delivers results,
 * destroys what stops or finishes, runs AsyncTask work and idles the main looper until nothing is left.
 */
public class Host extends ExternalResource {
	public Application app;
	public final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	/** Intents for activities of other apps. */
	public final List<Intent> external = new ArrayList<>();
	private final Map<Activity, Object[]> parents = new java.util.HashMap<>();
	private final ArrayDeque<Runnable> background = new ArrayDeque<>();
	private final java.util.Set<Activity> paused = new java.util.HashSet<>();

	@Override
	protected void before() {
		app = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		setOnline(true);
	}

	@Override
	protected void after() {
		while (!activities.isEmpty()) {
			destroy(activities.remove(activities.size() - 1));
		}
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		services.clear();
		run();
	}

	public void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Starts the app as the launcher does: the MAIN/LAUNCHER activity of the manifest. */
	public Activity launch() {
		startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
		run();
		return top();
	}

	public Activity top() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		return controller == null ? null : (T) controller.get();
	}

	/** Runs until nothing is left to do. */
	public void run() {
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
				if (shadowOf(controller.get()).isStoppedBySelf()) {
					services.remove(controller.get().getClass());
					controller.destroy();
					busy = true;
				}
			}
			for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
				if (controller.get().isFinishing()) {
					finish(controller);
					busy = true;
				}
			}
			if (busy) continue;
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				startService(intent);
				busy = true;
				continue;
			}
			intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) {
				startActivity(intent);
				busy = true;
				continue;
			}
			Runnable task = background.poll();
			if (task != null) {
				task.run();
				busy = true;
			}
		}
	}

	private void startService(Intent intent) {
		Class<?> type = load(intent.getComponent().getClassName());
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null) {
			controller = Robolectric.buildService(type.asSubclass(Service.class), intent).create();
			services.put(type, controller);
		}
		controller.get().onStartCommand(intent, 0, 0);
	}

	private void startActivity(Intent intent) {
		ComponentName component = intent.getComponent();
		ActivityInfo info = null;
		if (component == null) {
			ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
			if (resolved != null) info = resolved.activityInfo;
		} else {
			try {
				info = app.getPackageManager().getActivityInfo(component, 0);
			} catch (PackageManager.NameNotFoundException ignored) {
			}
		}
		if (info == null || !info.packageName.equals(app.getPackageName())) {
			external.add(intent);
			return;
		}
		Class<? extends Activity> type = load(info.name).asSubclass(Activity.class);
		Object[] parent = null;
		for (ActivityController<? extends Activity> controller : activities) {
			ShadowActivity.IntentForResult request = shadowOf(controller.get()).peekNextStartedActivityForResult();
			if (request != null && request.intent.filterEquals(intent)) {
				shadowOf(controller.get()).getNextStartedActivityForResult();
				parent = new Object[] {controller.get(), request.requestCode};
			}
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			while (!activities.isEmpty()) destroy(activities.remove(activities.size() - 1));
		}
		if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < activities.size(); i++) {
				if (activities.get(i).get().getClass() == type) {
					while (activities.size() > i + 1) destroy(activities.remove(activities.size() - 1));
					activities.get(i).newIntent(intent);
					resumeTop();
					return;
				}
			}
		}
		pauseTop();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		activities.add(controller);
		if (parent != null) parents.put(controller.get(), parent);
		controller.setup();
	}

	private void finish(ActivityController<? extends Activity> controller) {
		boolean wasTop = controller == activities.get(activities.size() - 1);
		activities.remove(controller);
		Object[] parent = parents.remove(controller.get());
		if (parent != null) {
			ShadowActivity shadow = shadowOf(controller.get());
			shadowOf((Activity) parent[0]).callOnActivityResult((Integer) parent[1], shadow.getResultCode(), shadow.getResultIntent());
		}
		destroy(controller);
		if (wasTop) resumeTop();
	}

	private void pauseTop() {
		if (!activities.isEmpty() && paused.add(top())) activities.get(activities.size() - 1).pause();
	}

	private void resumeTop() {
		if (!activities.isEmpty() && paused.remove(top())) activities.get(activities.size() - 1).resume();
	}

	private void destroy(ActivityController<? extends Activity> controller) {
		if (!paused.remove(controller.get())) controller.pause();
		controller.stop().destroy();
	}

	private static Class<?> load(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
