package com.sollario.testsupport;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric as the app's host. The sandbox leaves org.apache.http to the test's class path, where httpclient 4.5
 * comes before android-all: android-all still holds a few legacy copies of it (conn.ssl.SSLSocketFactory among them)
 * that don't fit HttpClient 4.5 and break its https calls. The shadows below (named in robolectric.properties) put
 * back the real TabActivity and TabHost, so that each tab runs its own activity as on a device.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	/**
	 * Work a test leaves would run in the next test, on an application that has ended: the test's background work ends
	 * first, and the frame work left after it is dropped
	 */
	@Override
	protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
		// Keep this order: background work is settled before super.afterTest runs, and frames are
		// dropped only after it.
		call(bootstrappedMethod, "settle");
		super.afterTest(method, bootstrappedMethod);
		call(bootstrappedMethod, "dropFrames");
	}

	/** Calls a method of App inside the test's sandbox */
	private static void call(Method bootstrappedMethod, String name) {
		try {
			// App is found by name through the test method's class loader, so the call reaches the
			// sandbox's copy of App, not the runner's. The method must be public, static and take
			// no arguments.
			bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(App.class.getName()).getMethod(name).invoke(null);
		} catch (ReflectiveOperationException e) {
			// An exception thrown by the method itself also lands here, wrapped, and fails the
			// test.
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Builds on Robolectric's own configuration, so only the org.apache.http rules are added
		// to it.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http")
				// sandboxes are shared between equal configurations, and equals() does not compare packages: a class does
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
	}

	/** The real TabHost, which starts each tab's activity through the LocalActivityManager */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/** The real tab spec, which keeps its indicator and content */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** No SDK sandbox here: the activities a TabActivity starts in its tabs are the app's own */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/** The real TabActivity, whose tab host is the one of its layout */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	/** A tab's activity knows the tab screen that holds it (getParent), as on a device */
	@Implements(Activity.class)
	public static class RealParent extends ShadowActivity {
		@Implementation
		protected Activity getParent() {
			// Read straight from the field, so a tab's activity gets the TabActivity that started
			// it; null unless an ActivityGroup started the activity.
			return ReflectionHelpers.getField(realActivity, "mParent");
		}
	}
}
