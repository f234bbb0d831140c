/*
 * Inflates each layout the app uses and checks that every id its code looks up is there and is an
 * instance of the class the code casts it to. A table gives each layout with alternating id and
 * class entries, and one test walks it, naming any failing view as layout/id in the assertion
 * message. The download notification and the account chooser row of the subscription library are
 * checked by hand before the table: the notification through RemoteViews, as it is built for
 * display, the row by being a TextView itself.
 */
package com.sollario.android.reader.framework;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sollario.android.reader.framework.activities.PS_BannerAdWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs with the plain Application class rather than the app's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {

	/** Each layout the code sets or inflates, then the ids it looks up in it, each with the class the code casts it to. */
	private static final Object[][] LAYOUTS = {
		{ R.layout.ps_splashscreen, R.id.splash_background, View.class, R.id.splash_logo, ImageView.class },
		{ R.layout.ps_custom_splash, R.id.iv_custom_splash, ImageView.class },
		{ R.layout.ps_fullpagead, R.id.ps_fullpagead_webview, PS_BannerAdWebView.class, R.id.ps_fullpagead_textview, TextView.class },
		{ R.layout.ps_picker, R.id.ps_picker_title, TextView.class, R.id.picker_list, ListView.class },
		{ R.layout.ps_picker_list_item, R.id.picker_list_item_tv, TextView.class },
		{ R.layout.ps_main, android.R.id.tabhost, TabHost.class, R.id.ps_main_banner, WebView.class, R.id.main_banner, ImageView.class,
			R.id.root_container, View.class, R.id.ps_main_banner_container, View.class },
		{ R.layout.ps_tab_indicator, R.id.title, TextView.class, R.id.icon, ImageView.class },
		{ R.layout.ps_more, R.id.more_view_flipper, ViewFlipper.class, R.id.more_list, ListView.class },
		{ R.layout.ps_supplements, R.id.supplements_close, ImageView.class, R.id.supplements_edition, ImageView.class,
			R.id.supplements_edition_scroller_container, LinearLayout.class },
		{ R.layout.ps_supplements_image, R.id.supplements_edition_supplement, ImageView.class },
		{ R.layout.ps_reader, R.id.pdfcontainer, ViewGroup.class, R.id.ps_reader_menu_btn, Button.class, R.id.ps_reader_search_box, EditText.class,
			R.id.reader_pagenumber, TextView.class, R.id.banner_container, RelativeLayout.class },
		{ R.layout.ps_downloads, R.id.downloads_list, ListView.class, R.id.rgdownloads, RadioGroup.class, R.id.rbEditions, RadioButton.class,
			R.id.rbPages, RadioButton.class, R.id.downloads_flipper, ViewFlipper.class, R.id.ps_downloads_empty_text, TextView.class },
		{ R.layout.ps_download_list_item, R.id.downloads_list_switcher, ViewFlipper.class, R.id.downloads_list_edition_name, TextView.class,
			R.id.downloads_list_edition_pages, TextView.class, R.id.download_list_item_thumb, ImageView.class,
			R.id.download_progress_bar, ProgressBar.class, R.id.download_list_item_status, TextView.class,
			R.id.download_list_item_pause_button, Button.class, R.id.download_list_item_read_btn, Button.class,
			R.id.download_list_item_cancel_btn, Button.class, R.id.download_list_delete_button, Button.class },
		{ R.layout.ps_settings, R.id.settings_push_button, View.class, R.id.settings_push_button_title, TextView.class,
			R.id.settings_logout_button, View.class, R.id.settings_subs_button, View.class, R.id.settings_storage_button, View.class,
			R.id.settings_storage_button_desc, TextView.class, R.id.settings_feedback_button, View.class, R.id.settings_terms_button, View.class,
			R.id.settings_privacy_button, View.class, R.id.settings_faq_button, View.class, R.id.ps_settings_maincon, ViewGroup.class },
		{ R.layout.ps_settings_arabic, R.id.settings_push_button, View.class, R.id.settings_push_button_title, TextView.class,
			R.id.settings_storage_button_desc, TextView.class, R.id.settings_faq_button, View.class, R.id.ps_settings_maincon, ViewGroup.class },
		{ R.layout.ps_subscription_dialog, R.id.ps_sollario_login_email, EditText.class, R.id.ps_sollario_login_password, EditText.class,
			R.id.login_container, View.class, R.id.ps_trial_info_box, View.class, R.id.ps_iv_trial_info, ImageView.class,
			R.id.ps_tv_trial_info, TextView.class, R.id.btn_purchase, Button.class, R.id.btn_restore, Button.class,
			R.id.ps_subscription_info_box, View.class, R.id.ps_subscription_single_box, View.class, R.id.btn_purchase_single, Button.class,
			R.id.btn_purchase_special, Button.class, R.id.ps_sollario_customlogin_image, ImageView.class,
			R.id.ps_sollario_login_image, ImageView.class, R.id.custom_login_description, TextView.class },
		{ R.layout.ps_google_purchase_dialog, R.id.btn_monthly, Button.class, R.id.btn_annual, Button.class },
		// CoverFlow is named, not linked: the class comes with the cover-flow code
		{ R.layout.ps_archive, R.id.coverflow, "com.sollario.android.reader.framework.coverflow.CoverFlow",
			R.id.cover_flow_header, TextView.class, R.id.cover_read_button, TextView.class, R.id.cover_download_button, TextView.class,
			R.id.cover_list_button, TextView.class, R.id.archive_refresh_button, TextView.class, R.id.archive_root, View.class },
	};

	@Test
	public void everyLayoutHoldsTheViewsTheCodeLooksUp() throws Exception {
		// Inflating through a context with the device default theme gives layouts that use theme
		// attributes values to resolve.
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_DeviceDefault);
		// Used only to turn ids back into entry names for failure messages.
		Resources res = context.getResources();
		LayoutInflater inflater = LayoutInflater.from(context);

		// the download notification goes through RemoteViews, which refuses any other view
		View notification = new RemoteViews(context.getPackageName(), R.layout.ps_status_bar_download_progress)
				.apply(context, new FrameLayout(context));
		// instanceof is false for null, so each of these fails both when the id is absent and when
		// the view has another class.
		assertTrue(notification.findViewById(R.id.status_text) instanceof TextView);
		assertTrue(notification.findViewById(R.id.status_icon) instanceof ImageView);
		assertTrue(notification.findViewById(R.id.status_progress) instanceof ProgressBar);

		// the Google account chooser's rows (com.sollario.subscriptionsdk.R keeps its id)
		assertTrue(inflater.inflate(com.sollario.subscriptionsdk.R.layout.listitem, null) instanceof TextView);

		// Each row holds the layout at index 0 and then pairs of id and expected class; stepping
		// by 2 from index 1 reads the pairs, so a 5-entry row such as ps_more gives two checks, at
		// i = 1 and i = 3.
		for (Object[] layout : LAYOUTS) {
			// A FrameLayout parent gives the root its layout params as inside a container, while
			// attachToRoot false returns the layout's own root, so findViewById searches that
			// layout alone.
			View root = inflater.inflate((Integer) layout[0], new FrameLayout(context), false);
			for (int i = 1; i < layout.length; i += 2) {
				// For ps_more and more_list the name reads "ps_more/more_list".
				String name = res.getResourceEntryName((Integer) layout[0]) + "/" + res.getResourceEntryName((Integer) layout[i]);
				View view = root.findViewById((Integer) layout[i]);
				// Fails here with that name when the id is missing, before the class check would
				// use a null view.
				assertNotNull(name, view);
				// A String entry is loaded by name when the test runs, as for the CoverFlow row;
				// any other entry is the class itself. isInstance lets a subclass pass, just as
				// the code's cast would.
				Class<?> type = layout[i + 1] instanceof String ? Class.forName((String) layout[i + 1]) : (Class<?>) layout[i + 1];
				// On failure the message adds the class actually inflated.
				assertTrue(name + " is a " + view.getClass().getName(), type.isInstance(view));
			}
		}
	}
}
