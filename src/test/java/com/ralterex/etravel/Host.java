/*
 * Helpers that act for the Android host where Robolectric does not, and that set up app state for
 * tests. showCurrentTab launches a tab's activity through the LocalActivityManager and mounts its
 * window in the tab content. waitFor and settle run the main looper in a wall-clock loop so that
 * results posted by worker threads arrive. logIn, device, field, pull and tapRow prepare state or
 * act on views the way the app or a user would.
 */
package com.ralterex.etravel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TabHost;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import stub.ApiServer;

/**
 * What the Android host does and Robolectric does not: starting a tab's activity into the tab
 * content, and waiting on the network like a person would (idling the main looper).
 */
public class Host {

	/** Starts the current tab's activity the way TabHost does and shows its window in the tab. */
	public static Activity showCurrentTab(TabActivity tabs) {
		TabHost host = tabs.getTabHost();
		String tag = host.getCurrentTabTag();
		// The intent comes from the tab's spec, the same one TabHost would start.
		Intent intent = shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent();
		Window window = tabs.getLocalActivityManager().startActivity(tag, intent);
		FrameLayout content = (FrameLayout) tabs.findViewById(android.R.id.tabcontent);
		View decor = window.getDecorView();
		// A window already shown in the tab content must leave its old parent first, since a view
		// can have only one parent.
		if (decor.getParent() != null)
			((ViewGroup) decor.getParent()).removeView(decor);
		content.removeAllViews();
		content.addView(decor, new FrameLayout.LayoutParams(-1, -1));
		// Runs pending main-looper work, such as tasks the activity posted, before the activity is
		// handed back.
		idle();
		return tabs.getLocalActivityManager().getActivity(tag);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (network answers arrive there), at most 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before each idle, so a condition that already holds returns
		// without running the looper.
		while (!condition.getAsBoolean()) {
			// Fails the test after 10 s of wall time.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			// Idling runs what worker threads have posted, and the 20 ms sleep gives those threads
			// real time to progress.
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets answers that are on their way arrive: idles the main looper for ms. */
	public static void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		// Unlike waitFor, this always spends the full ms, for cases with no condition to wait on.
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The state a login leaves: a token the server issued, and the three stored values. */
	public static String logIn(ApiServer server, android.content.Context context) {
		// nanoTime keeps the tokens of separate logins in one run distinct.
		String token = "token-" + System.nanoTime();
		// The server maps the token to user id 1001, matching the stored _USER_ID.
		server.tokens.put(token, "1001");
		com.ralterex.etravel.util.Common.getSharedPreferences(context).edit().putString("_USER_ID", "1001")
				.putString("_USER_NAME", "traveler").putString("_USER_TOKEN", token).commit();
		return token;
	}

	/** The host grants the install-time phone permission and reports this device id. */
	public static void device(String id) {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setDeviceId(id);
	}

	/** A private field of the app's own code, as the code itself holds it. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		// Walks up the class chain so that fields declared in a superclass are found too; if a
		// name repeats, the nearest declaration wins.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		// No class in the chain declares this name.
		throw new IllegalArgumentException(name);
	}

	/** A pull to refresh: the view shows that it refreshes and calls its listener, as a pull's release does. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void pull(com.handmark.pulltorefresh.library.PullToRefreshBase view) {
		view.setRefreshing(false);
		((com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener) field(view, "mOnRefreshListener")).onRefresh(view);
	}

	/** Taps row position of a list the way AdapterView does. */
	public static void tapRow(android.widget.AdapterView<?> list, int position) {
		// Builds a fresh row with getView and passes it to performItemClick with the adapter's id,
		// so item click listeners get the same arguments as from a real tap.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}
}
