package com.sollario.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Choreographer;

import com.sollario.android.reader.framework.activities.PS_Splashscreen;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way the device does: the publisher's servers (stand-in), one Google account, the manifest's
 * launcher activity, and each activity it starts in turn, running the main looper until the tab screen is up.
 */
public class App {

	public static PS_TabHostActivity start() {
		PublisherServer.ensureStarted();
		// One account of type com.google is in place before the launch.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("reader@ala.example", "com.google"));
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// setup takes the splash screen through create, start and resume.
		Robolectric.buildActivity(PS_Splashscreen.class, launcher).setup().get();
		// The splash screen can take long before it starts the tab host, so the test waits up to
		// 120 s.
		runUntil(() -> started(PS_TabHostActivity.class), 120);
		// Robolectric records started activities without building them, so the tab host's intent
		// is taken and built here.
		return (PS_TabHostActivity) launch(next(PS_TabHostActivity.class));
	}

	/** Builds and shows the activity of an intent the app started */
	public static Activity launch(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether the next activity the app started is of that class */
	public static boolean started(Class<? extends Activity> type) {
		// Peeks without taking the intent, so this can be polled while waiting and still leave the
		// intent for next.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		return intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName());
	}

	/** Takes the next activity intent the app started, which must be of that class */
	public static Intent next(Class<? extends Activity> type) {
		if (!started(type))
			throw new AssertionError("the app did not start " + type.getSimpleName());
		// Removes the intent, so the following check sees the next activity started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Runs the main looper, its clock going on 100 ms a turn so that delayed work runs too, and lets background work
	 * go on, until the condition holds or the time runs out
	 */
	public static void runUntil(BooleanSupplier condition, int seconds) {
		// 1000L keeps the product in long, so a large seconds value cannot overflow int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			// idleFor moves the looper's clock on 100 ms, so delayed posts come due even though
			// little real time passes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean())
				return;
			// The condition is checked before the deadline, so it can still pass on the last turn.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out after " + seconds + " s");
			try {
				// A short real pause gives background threads time to run.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Lets the background work a test started end, and its results reach the main looper, while its application lives */
	public static void settle() {
		// The cast relies on AsyncTask's pool being a ThreadPoolExecutor.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 10000;
		// Stops after 10 s without failing, unlike runUntil.
		do
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle(); // a result posted just as its task ended
	}

	/** Drops the frame work (layout passes, animations) a test leaves, which would run on its ended application in the next */
	public static void dropFrames() {
		// With a null action and token, every callback of each type from CALLBACK_INPUT to
		// CALLBACK_COMMIT is removed.
		for (int type = Choreographer.CALLBACK_INPUT; type <= Choreographer.CALLBACK_COMMIT; type++)
			Choreographer.getInstance().removeCallbacks(type, null, null);
	}
}
