/*
 * Drives the app under Robolectric the way a user meets it, for the job tests. The constructor
 * grants every permission the manifest requests and sets the network state. `open`/`launch` then
 * build a screen, push its controller on `started` and hand over to `settle`. `settle` pumps the
 * main looper in 200 ms steps and starts any queued services through `startService`, which keeps
 * one instance per class in `services`. It follows the next started screen by calling `open`
 * again. `back` and `close` unwind `started`, and `texts`/`all` read the visible view tree of
 * `current`.
 */
package com.lanbenor.aireader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.framework.winsland.common.ObSender;
import com.lanbenor.stubserver.StubServers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Runs the app as a user meets it: the Application named in the manifest (Robolectric creates it),
 * the manifest's permissions granted as an install would, the device on Wi-Fi, the launcher activity
 * resolved from the manifest, and every screen the app starts, with the main looper and the app's
 * background threads running.
 */
public class AppDriver {

	/**
	 * The Application Robolectric built from the manifest for this test; every shadow call below
	 * goes through it.
	 */
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The screen last opened or returned to, set by open and back and read by texts; settle
	 * returns it when no new screen comes.
	 */
	public Activity current;
	/**
	 * Controllers in opening order, newest last: back removes and destroys the last, close ends
	 * them all newest first.
	 */
	private final List<ActivityController<? extends Activity>> started = new ArrayList<ActivityController<? extends Activity>>();
	/** The services the app started, created once and handed each later start as Android does. */
	public final Map<String, Service> services = new HashMap<String, Service>();

	/** Starts the stub servers; call before the app's classes read their settings (@BeforeClass). */
	public static void servers() throws Exception {
		StubServers.start();
	}

	/**
	 * With wifi false the device has no active network at all (null), not a mobile one.
	 */
	public AppDriver(boolean wifi) throws Exception {
		// A new process: the app's bus (static in this JVM) keeps no listener of an earlier test's app.
		ObSender.getInstance().deleteObservers();
		// bindService creates and binds the app's own services from the manifest, as Android does.
		System.setProperty("robolectric.bindRealServices", "true");
		// A user who taps the screen is in touch mode: lists show no selection.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		// All of the package's requested permissions are granted up front, so the app never meets
		// a runtime refusal.
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(wifi ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Opens the launcher activity and follows the screens it starts until nothing moves for a while. */
	public Activity launch() throws Exception {
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	public Activity open(Intent intent) throws Exception {
		// Only explicit intents may come here: the class is loaded by the component's name and
		// must extend Activity, else asSubclass throws; settle fills in implicit ones first.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, postCreate, resume and visible, so the screen is shown before
		// its looper is pumped.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		started.add(c);
		current = c.get();
		// settle may follow further screens, so the activity returned can be a later one than
		// c.get().
		return settle();
	}

	/** Runs the main looper (with its delayed messages) and follows started screens (an implicit intent resolved as Android does), up to 20 s. */
	public Activity settle() throws Exception {
		// end caps the loop at 20 s of wall time; quiet counts the milliseconds the main looper
		// has been idle in a row.
		long end = System.currentTimeMillis() + 20000, quiet = 0;
		// Each idle pass adds 50 to quiet, so 30 idle passes in a row (1500) end the loop; one
		// busy pass sets quiet back to 0.
		while (System.currentTimeMillis() < end && quiet < 1500) {
			// Advances the looper clock by 200 ms per pass, running the delayed messages that fall
			// due in it.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// Every service start queued since the last pass is handled before the next screen is
			// looked at.
			for (Intent s; (s = shadowOf(app).getNextStartedService()) != null;)
				startService(s);
			Intent next = shadowOf(app).getNextStartedActivity();
			// MATCH_DEFAULT_ONLY resolves an implicit intent as startActivity would; with no match
			// target is null.
			ResolveInfo target = next == null ? null : app.getPackageManager().resolveActivity(next, PackageManager.MATCH_DEFAULT_ONLY);
			// Only intents without a component are filled in, so an explicit target is kept as it
			// is.
			if (target != null && next.getComponent() == null)
				next.setClassName(target.activityInfo.packageName, target.activityInfo.name);
			// An implicit intent nothing resolves was already taken off the queue, so it is
			// dropped without opening.
			if (next != null && next.getComponent() != null) {
				// open calls settle again with a new 20 s budget, so a chain of screens is
				// followed to its last.
				return open(next);
			}
			// The pause gives the app's background threads time to post their results to the main
			// looper.
			Thread.sleep(50);
			quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 50 : 0;
		}
		// Reached on quiet or on timeout alike; the caller cannot tell which.
		return current;
	}

	/**
	 * Leaves the top screen, as its back button or finish does: it ends, and the open screen under
	 * it comes back (stopped and restarted, as Android does with a covered screen).
	 */
	public Activity back() throws Exception {
		// The top controller is removed and destroyed before the one under it is brought back.
		started.remove(started.size() - 1).pause().stop().destroy();
		int under = started.size() - 1;
		// Screens that called finish but are still on the list are skipped; under steps down to
		// the first unfinished one.
		while (started.get(under).get().isFinishing())
			under--;
		current = started.get(under).pause().stop().restart().resume().get();
		return settle();
	}

	/** Ends the screens this driver opened, newest first, as when the app's task is closed. */
	public void close() {
		// Newest first, so each screen ends before the one it covered.
		for (int i = started.size() - 1; i >= 0; i--)
			started.get(i).pause().stop().destroy();
	}

	private void startService(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		// Keyed by class name: a later start of the same service reuses the instance and gets only
		// onStartCommand.
		Service service = services.get(name);
		if (service == null) {
			// create runs onCreate once per class; onStartCommand below runs on every start, with
			// flags 0 and startId 0.
			service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
			services.put(name, service);
		}
		service.onStartCommand(intent, 0, 0);
	}

	/** Runs the app (settle) until the condition holds or ms pass: whether it holds. */
	public boolean until(BooleanSupplier cond, long ms) throws Exception {
		// Each pass is a whole settle of up to 20 s, so the wait can run past ms; the condition is
		// checked before every pass.
		for (long end = System.currentTimeMillis() + ms; !cond.getAsBoolean() && System.currentTimeMillis() < end;)
			settle();
		// Checked once more, so a condition met during the last pass still counts.
		return cond.getAsBoolean();
	}

	/** Runs the main looper every 20 ms until the condition holds or ms pass: whether it holds. */
	public static boolean idleUntil(BooleanSupplier cond, long ms) throws InterruptedException {
		// Unlike until, no screens or services are followed and the clock is not advanced: idle
		// runs only messages already due, and the 20 ms sleep lets background threads post.
		for (long end = System.currentTimeMillis() + ms; !cond.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return cond.getAsBoolean();
	}

	/** The view with this id in the latest popup window. */
	public View popup(int id) {
		// The app's latest popup, whichever screen showed it, not only current's.
		return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/** The class name of the next screen the app started. */
	public String next() {
		// This takes the intent off the queue, so settle will not open that screen; once settle
		// has followed it, it is gone from here too.
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	/** The texts the current screen shows. */
	public List<String> texts() {
		List<String> out = new ArrayList<String>();
		// Walks the whole window from the decor view; isShown drops views hidden by themselves or
		// any parent, and empty texts are left out.
		for (TextView t : all(current.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>()))
			if (t.isShown() && t.getText().length() > 0)
				out.add(t.getText().toString());
		return out;
	}

	/** The views of type c under v, in layout order. */
	@SuppressWarnings("unchecked")
	public static <T extends View> List<T> all(View v, Class<T> c, List<T> out) {
		// Pre-order, depth first: a group comes before its children, and children in index order.
		if (c.isInstance(v))
			out.add((T) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				all(((ViewGroup) v).getChildAt(i), c, out);
		// out is returned so a caller can pass a new list inline and read the result directly.
		return out;
	}
}
