/*
 * Runs the app's start under Robolectric with native graphics and checks three start paths. One
 * starts normally, waits until every cover of the Titles tab shows its real image, prints the tab
 * labels and visible view tree, saves a screenshot, then checks labels and header against the
 * settings and publications the application loaded. The other two make the splash screen's load
 * fail, once with no network and once with the server unreachable after a successful start, and
 * expect pressing the dialog's positive button to still reach the tab screen.
 */
package com.sollario.android.reader.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.testsupport.App;
import com.sollario.testsupport.AppTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (README): splash, app settings, editions lists, tab screen. Prints what the tab screen shows and
 * writes it to target/start.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void startsToTheTabScreen() throws IOException {
		PS_TabHostActivity tabs = App.start();
		View screen = tabs.getWindow().getDecorView();
		ViewGroup covers = (ViewGroup) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.TITLES_TAB)
				.findViewById(R.id.coverflow);
		// Waits until the cover flow has children and none still shows the placeholder, so output
		// and screenshot come after the images arrive.
		App.runUntil(() -> covers.getChildCount() > 0 && loaded(covers), 30);

		List<String> labels = texts(tabs.getTabWidget());
		TextView header = (TextView) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.TITLES_TAB)
				.findViewById(R.id.cover_flow_header);
		System.out.println("Tab screen of " + tabs.getString(R.string.app_name));
		System.out.println("  tabs: " + String.join(" | ", labels) + " (showing " + tabs.getTabHost().getCurrentTabTag() + ")");
		describe(tabs.getTabHost().getCurrentView(), "  ");
		// The whole decor view is drawn into an ARGB bitmap as large as the window.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// FileOutputStream throws if the target directory does not exist; quality 100 is the
		// highest PNG compress setting.
		try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screenshot: target/start.png");

		// it shows what the app loaded from the server: the tab names of its settings, the first title's name
		PS_Application application = (PS_Application) tabs.getApplication();
		PS_AppSettings settings = application.getAppSettingsManager().getAppSettings();
		// The tab labels must be the five names of the app settings, in this order.
		assertEquals(List.of(settings.nametitles, settings.namearchive, settings.namereader, settings.namedownloads, settings.namesettings), labels);
		assertEquals(application.getPublications().get(0).settings.name, header.getText().toString());
	}

	@Test
	public void aFailedLoadOffersRetryAndRetryGoesOn() {
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Kept so the real network can be restored before the retry.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network the test expects the load to fail and show an alert dialog.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Robolectric.buildActivity(PS_Splashscreen.class).setup();
		App.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A problem occurred. Check your network connection.", shadowOf(dialog).getMessage().toString());

		// The network comes back before the retry is pressed, so the retry can succeed.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.runUntil(() -> App.started(PS_TabHostActivity.class), 60);
		// The activity started next is launched and must be the tab screen.
		assertTrue(App.launch(App.next(PS_TabHostActivity.class)) instanceof PS_TabHostActivity);
	}

	@Test
	public void aLoadFailingOnlineKeepsTheCacheForAnOfflineStart() {
		// A first, successful start stores what the later offline retry has to start from.
		App.start();
		// a second start: the network is up but the server can't be reached (connections go to a closed port)
		System.setProperty("http.proxyHost", "127.0.0.1");
		// Java's URL connections honor these system properties, so every plain http request goes
		// to that proxy.
		System.setProperty("http.proxyPort", "9");
		try {
			Robolectric.buildActivity(PS_Splashscreen.class).setup();
			// Waits for a dialog with exactly the network error message, not merely any dialog.
			App.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "A problem occurred. Check your network connection."
					.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 30);
		} finally {
			// Cleared in finally so later tests reach the network even when the wait fails.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Offline now, the retry has to start from what the first start kept.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.runUntil(() -> App.started(PS_TabHostActivity.class), 30);
	}

	/** Whether every cover shows its image from the server, not the placeholder (PS_ImageManager) */
	private static boolean loaded(ViewGroup covers) {
		// A cover counts as loaded once its drawable's intrinsic width differs from the
		// placeholder's; a missing drawable counts as not loaded.
		int placeholderWidth = new BitmapDrawable(BitmapFactory.decodeResource(covers.getResources(), R.drawable.placeholder)).getIntrinsicWidth();
		for (int i = 0; i < covers.getChildCount(); i++) {
			ImageView cover = (ImageView) covers.getChildAt(i);
			if (cover.getDrawable() == null || cover.getDrawable().getIntrinsicWidth() == placeholderWidth)
				return false;
		}
		return true;
	}

	private static List<String> texts(TabWidget widget) {
		List<String> labels = new ArrayList<String>();
		// Each label is read from the title view inside the tab's indicator.
		for (int i = 0; i < widget.getTabCount(); i++)
			labels.add(((TextView) widget.getChildTabViewAt(i).findViewById(R.id.title)).getText().toString());
		return labels;
	}

	/** Prints the shown texts, buttons, images and lists of a view tree */
	private static void describe(View view, String indent) {
		// A hidden view skips its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Views without an id print an empty name; getId returns -1, View.NO_ID, for them.
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		// Clickable text views print as buttons; empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + (view.isClickable() ? "button " : "text ") + id + ": " + ((TextView) view).getText());
		else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
			System.out.println(indent + "image " + id);
		else if (view instanceof AdapterView)
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": "
					+ ((AdapterView<?>) view).getCount() + " items, selected " + ((AdapterView<?>) view).getSelectedItemPosition());
		// Children print with the same indent, so the output is flat.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), indent);
	}
}
