package com.draritia.pppbase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.internal.TextListener;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stub.keystore.AndroidKeyStoreProvider;
import stub.server.StubServer;

/**
 * The app's start, with Robolectric as the host: the device's keystore stand-in and the stand-in
 * server run, TabsFragmentActivity is launched as Android launches it, and what is on the screen
 * is printed once the start has settled.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	public static void main(String[] args) {
		JUnitCore junit = new JUnitCore();
		junit.addListener(new TextListener(System.out));
		System.exit(junit.run(AppStart.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		TabsFragmentActivity activity = launch();
		settle();
		System.out.println(screen(activity));
	}

	/** Installs what the device and the network give the app, then launches it from its icon. */
	public static TabsFragmentActivity launch() {
		AndroidKeyStoreProvider.install();
		StubServer.start();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(TabsFragmentActivity.class, intent).setup().get();
	}

	/** Runs the UI thread until the background work has finished and the screen stays the same. */
	public static void settle() {
		String last = null;
		long stableSince = System.currentTimeMillis(), end = stableSince + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Activity a = Util.getMainActivity();
			String now = a == null ? "" : screen(a);
			if (!now.equals(last) || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
				last = now;
				stableSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - stableSince > 1500) {
				return;
			}
			sleep(50);
		}
	}

	/** Runs the UI thread until the condition holds; fails after 20 seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(50);
		}
	}

	/** The tabs, the visible texts of the activity and the dialog on top, one a line. */
	public static String screen(Activity activity) {
		StringBuilder s = new StringBuilder();
		TabHost tabHost = activity.findViewById(android.R.id.tabhost);
		if (tabHost != null)
			s.append("Tabs: ").append(tabHost.getTabWidget().getTabCount()).append(", showing ").append(tabHost.getCurrentTabTag()).append('\n');
		texts(activity.getWindow().getDecorView(), s);
		Dialog dialog = top();
		if (dialog != null) {
			s.append("Dialog:\n");
			texts(dialog.getWindow().getDecorView(), s);
		}
		return s.toString();
	}

	/** The dialog on top: the last shown one still showing, or null. */
	static Dialog top() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing()) return shown.get(i);
		return null;
	}

	/** The visible texts in this view, one a line. */
	static void texts(View v, StringBuilder s) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			s.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), s);
	}

	/** The host's TabHost runs Android's own code: Robolectric's shadow of it keeps the tab indicators out of the TabWidget. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
