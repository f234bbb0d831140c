/*
 * Builds the reader's settings panel. It inflates one of two layouts and wires each row to a
 * dialog, web page, email or picker. It shows or hides rows from the app settings and the
 * subscription manager's state. The constructor calls init, which must run before any other member
 * because it fills appSettings and root and attaches the layout so findViewById can find the rows.
 * Three shared dialog listeners carry out confirmed logout, data clearing and push toggling.
 * Feedback either uploads the diagnostics log on a worker thread and then opens an email with the
 * returned report details, or opens the email directly when no log exists.
 */
package com.sollario.android.reader.framework.activities.tabs.settings.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.picker.PS_Picker;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_Module;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.pushsdk.Interfaces;
import com.sollario.pushsdk.PushSDK;
import com.sollario.subscriptionsdk.TXLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PS_SettingsModule extends PS_Module
{
	/**
	 * Endpoint that receives the multipart diagnostics upload; being a non-final static, any code
	 * can replace it for every instance.
	 */
	public static String POSTURL = "https://mobileapi.reports.example/api/google/report";
	/**
	 * Filled by init from the app settings manager; read later by click handlers for the web page
	 * locations and the feedback email address.
	 */
	protected PS_AppSettings appSettings;
	protected PS_Application application;
	protected Context context;
	/**
	 * Inflated settings layout; null until init runs, which changeBackgroundColor and changeFont
	 * check before use.
	 */
	private ViewGroup root;

	/**
	 * Shared by both buttons of the logout confirmation; only the positive button acts, logging
	 * out and hiding the logout row until checkLoginState shows it again.
	 */
	DialogInterface.OnClickListener logoutListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
				case DialogInterface.BUTTON_POSITIVE:
					application.getSubscriptionManager().getLoginManager().logout();
					Toast.makeText(context,
							getResources().getString(R.string.str_logged_out),
							Toast.LENGTH_SHORT).show();
					findViewById(R.id.settings_logout_button).setVisibility(View.GONE);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}
		}
	};

	/**
	 * After clearing data the label is set to a fixed 0B instead of measuring the cache again
	 * through updateCacheSize.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
				case DialogInterface.BUTTON_POSITIVE:
					application.clearData(context);
					TextView cacheText = (TextView) findViewById(R.id.settings_storage_button_desc);
					cacheText.setText(getResources().getString(
							R.string.str_clear_all_application_data) + " (0B)");
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}
		}
	};

	/**
	 * Toggles push: a registered device is unregistered, otherwise it is registered; the label is
	 * refreshed only from the success callback, so a call that never reports success leaves the
	 * old label.
	 */
	DialogInterface.OnClickListener pushClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
				case DialogInterface.BUTTON_POSITIVE:
					if (PushSDK.isDeviceRegistered(context))
					{
						application.unregisterPush(context, new Interfaces.SuccessListener()
						{
							@Override
							public void success()
							{
								setPushButtonText();
							}
						});
					}
					else
					{
						application.registerForPush(context, new Interfaces.SuccessListener()
						{
							@Override
							public void success()
							{
								setPushButtonText();
							}
						});
					}
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}
		}
	};

	/**
	 * Measures the cache directory with dirSize and formats it with integer division by powers of
	 * 1024, so the number is truncated: 1536 bytes gives 1KB and 5,000,000 bytes gives 4882KB,
	 * then 4MB. Any exception yields 0B.
	 */
	public static String getCacheSize(Context _context)
	{
		String sizeStr = "";
		try
		{
			File cacheDir = _context.getCacheDir();
			long size = dirSize(cacheDir);

			if (size < 1024)
			{
				sizeStr = Long.toString(size) + "B";
			}
			else if (size < 1048576)
			{
				sizeStr = Long.toString(size / 1024) + "KB";
			}
			else if (size < 1073741824)
			{
				sizeStr = Long.toString(size / 1024 / 1024) + "MB";
			}
			else
			{
				sizeStr = Long.toString(size / 1024 / 1024 / 1024) + "GB";
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			sizeStr = "0B";
		}

		return sizeStr;
	}

	/**
	 * The null check lets this run when the layout lacks the storage row; exceptions are printed
	 * and the label is left as is.
	 */
	public void updateCacheSize()
	{
		try
		{
			TextView cacheText = (TextView) findViewById(R.id.settings_storage_button_desc);
			if(cacheText != null)
			{
				cacheText.setText(getResources().getString(
						R.string.str_clear_all_application_data)
						+ " (" + getCacheSize(context) + ")");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Stores application and context before init, because init reads both.
	 */
	public PS_SettingsModule(Context context, PS_Application replicApplication)
	{
		super(context);
		this.application = replicApplication;
		this.context = context;

		init();
	}

	/**
	 * ******************************
	 * 
	 * 
	 * 
	 * INITIALIZE
	 * 
	 * 
	 * 
	 * *****************************
	 */
	public void init()
	{
		init(false);
	}

	/**
	 * With useXMLTextColours false, every TextView gets the application text colour via recurse;
	 * true keeps the colours from the layout.
	 */
	public void init(boolean useXMLTextColours)
	{
		appSettings = application.getAppSettingsManager().getAppSettings();

		// A reverseReader of yes, ignoring case, selects the mirrored layout; both layouts must
		// hold every view id looked up below.
		if (appSettings.reverseReader.equalsIgnoreCase("yes"))
		{
			root = (ViewGroup) LayoutInflater.from(context).inflate(
					R.layout.ps_settings_arabic, this, false);
		}
		else
		{
			root = (ViewGroup) LayoutInflater.from(context).inflate(
					R.layout.ps_settings, this, false);
		}

		// Inflated with attachToRoot false and added here, so findViewById on this module finds
		// the rows.
		addView(root);

		if (!useXMLTextColours)
		{
			recurse(root);
		}

		View view = findViewById(R.id.settings_push_button);
		view.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Dialog accountDialog = showPushDialog();
				accountDialog.setCancelable(true);
				accountDialog.setCanceledOnTouchOutside(true);
				accountDialog.show();
			}
		});

		// A usePush of no hides the row; otherwise its label shows the current registration state.
		if (appSettings.usePush.equalsIgnoreCase("no"))
		{
			view.setVisibility(View.GONE);
		}
		else
		{
			setPushButtonText();
		}

		view = findViewById(R.id.settings_logout_button);
		view.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(
						getResources().getString(R.string.str_confirm_logout))
						.setPositiveButton(getResources().getString(R.string.str_yes),
								logoutListener)
						.setNegativeButton(getResources().getString(R.string.str_no),
								logoutListener).show();

			}
		});
		// Passes the logout view so checkLoginState does not look it up again.
		checkLoginState(view);

		view = findViewById(R.id.settings_subs_button);
		view.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				// The click does nothing without a subscription manager.
				if(application.getSubscriptionManager() != null)
				{
					if(application.getSubscriptionManager().doesAppHaveSinglePurchases())
					{
						if (PS_HttpUtils.isNetworkAvailable(context))
						{
							// Copies the purchased editions into a String array for the intent
							// extra.
							ArrayList<String> array = new ArrayList<String>(application.getSubscriptionManager().getPurchasedEditions());
							String[] strings = new String[array.size()];
							for(int i=0; i<array.size(); i++)
							{
								strings[i] = array.get(i);
							}
							
							// The picker opens in archive mode with the purchased editions;
							// context is cast to Activity to start it for a result, which reaches
							// that activity's onActivityResult with request code 1986.
							Intent intent = new Intent(context, getPickerClass());
							intent.putExtra("mode", PS_Picker.ARCHIVE_MODE);
							intent.putExtra("strings",strings);
							((Activity)context).startActivityForResult(intent,1986);
						}
						else
						{
							try
							{
								Toast.makeText(
										context,
										context.getString(R.string.str_no_network_available),
										Toast.LENGTH_SHORT).show();
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
					}
					else
					{
						// Without single purchases, the row leads to the caution dialog that sends
						// the user to the store page.
						Dialog accountDialog = showAccountDialog();
						accountDialog.setCancelable(true);
						accountDialog.setCanceledOnTouchOutside(true);
						accountDialog.show();
					}
				}
			}
		});
		// With a manager, Google builds show the row for subscriptions or single purchases and
		// other builds only for single purchases; without a manager it is hidden.
		if(application.getSubscriptionManager() != null)
		{
			if(application.isGoogle())
			{
				if(application.getSubscriptionManager().doesAppUseSubscription()
						|| application.getSubscriptionManager().doesAppHaveSinglePurchases())
				{
					view.setVisibility(View.VISIBLE);
				}
				else
				{
					view.setVisibility(View.GONE);
				}
			}
			else
			{
				if(application.getSubscriptionManager().doesAppHaveSinglePurchases())
				{
					view.setVisibility(View.VISIBLE);
				}
				else
				{
					view.setVisibility(View.GONE);
				}
			}
		}
		else
		{
			view.setVisibility(View.GONE);
		}	

		view = findViewById(R.id.settings_storage_button);
		view.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(
						getResources().getString(
								R.string.str_are_you_sure_application_data))
						.setPositiveButton(getResources().getString(R.string.str_yes),
								dialogClickListener)
						.setNegativeButton(getResources().getString(R.string.str_no),
								dialogClickListener).show();

			}
		});

		view = findViewById(R.id.settings_feedback_button);
		view.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendFeedback();
			}
		});

		view = findViewById(R.id.settings_terms_button);
		view.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each of the three web rows opens the location read from appSettings in the
				// application's web dialog, passing an empty third argument.
				application.showWebDialog(context, Uri.parse(appSettings.aboutlocation)
						.toString(), "");
			}
		});

		view = findViewById(R.id.settings_privacy_button);
		view.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				application.showWebDialog(context, Uri.parse(appSettings.privacylocation)
						.toString(), "");
			}
		});

		view = findViewById(R.id.settings_faq_button);
		view.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				application.showWebDialog(context, Uri.parse(appSettings.faqlocation)
						.toString(), "");
			}
		});
		
		// Runs last so the storage label shows the cache size once the layout is in place.
		updateCacheSize();
	}
	
	/**
	 * Subclasses can override this to open a different picker activity.
	 */
	protected Class<?> getPickerClass()
	{
		return PS_Picker.class;
	}
	
	/**
	 * The message reflects the registration state when the dialog is built; both buttons share
	 * pushClickListener, which acts only on Yes.
	 */
	protected Dialog showPushDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.str_push));
		if (PushSDK.isDeviceRegistered(context))
		{
			builder.setMessage(context.getString(R.string.str_push_enabled));
		}
		else
		{
			builder.setMessage(context.getString(R.string.str_push_disabled));
		}
		builder.setPositiveButton("Yes", pushClickListener)
				.setNegativeButton("No", pushClickListener);

		return builder.create();
	}

	protected void setPushButtonText()
	{

		TextView tv = (TextView) findViewById(R.id.settings_push_button_title);
		if (PushSDK.isDeviceRegistered(context))
		{
			tv.setText(context.getString(R.string.str_push) + " - Enabled");
		}
		else
		{
			tv.setText(context.getString(R.string.str_push) + " - Disabled");
		}
	}
	
	/**
	 * Continue opens the market details page for this app's own package name.
	 */
	protected Dialog showAccountDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Caution");
		builder.setMessage("Cancelling your subscription during a free trial will end the subscription immediately. Continue to Google Play?");
		// Add the buttons
		builder.setPositiveButton("Continue", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				String packageName = context.getApplicationContext().getPackageName();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id="+packageName));
				context.startActivity(intent);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
		// Get the AlertDialog from create()
		return builder.create();
	}

	/**
	 * A null view makes it look up the logout row itself, as onResume does; the row is hidden when
	 * no manager exists or the user is not logged in.
	 */
	protected void checkLoginState(View view)
	{
		if (view == null)
		{
			view = findViewById(R.id.settings_logout_button);
		}
		if (application.getSubscriptionManager() != null)
		{
			if (!application.getSubscriptionManager().getLoginManager().isLoggedIn())
			{
				view.setVisibility(View.GONE);
			}
			else
			{
				view.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * With a log file present it uploads first and needs a network; without a log it goes straight
	 * to email.
	 */
	private void sendFeedback()
	{
		if (TXLogger.logExists(context))
		{
			if (application.isNetworkAvailable())
			{
				uploadDiagnosticsReport(TXLogger.getFile(context));
			}
			else
			{
				Toast.makeText(context, application.getString(R.string.str_no_network_available),
						Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			sendEmail();
		}

	}

	private void sendEmail()
	{
		sendEmail(0, null);
	}

	/**
	 * The report ID is appended only when positive, so the no-argument overload, which passes 0
	 * and null, adds nothing. Html.fromHtml turns the br tags into line breaks and drops the link
	 * markup, giving plain text for the body. Any failure to start the send activity shows the no
	 * email client toast.
	 */
	private void sendEmail(int reportID, String reportLocation)
	{
		try
		{
			String emailAddress = this.appSettings.ContactDeveloperEmail;
			String aEmailList[] = { emailAddress };
			String subject = application.getFeedbackEmailSubject();
			String body = application.getFeedbackEmailBody();
			if (reportID > 0)
				body += "<br/>Diagnostic Report ID: " + reportID;
			if (reportLocation != null)
				body += "<br/>Diagnostic Report Location: <a href=\"" + reportLocation + "\">"
						+ reportLocation + "</a>";

			body = Html.fromHtml(body).toString();

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("application/octet-stream");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

			context.startActivity(emailIntent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Toast.makeText(context, application.getString(R.string.str_no_email_client_found),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The Handler is created on the calling UI thread, so runnables posted from the worker run
	 * there, which is where the toasts, the email intent and the progress dismissal run.
	 */
	private void uploadDiagnosticsReport(final File file)
	{
		final ProgressDialog progress = new ProgressDialog(context);
		progress.setMessage(application.getString(R.string.str_loading));
		progress.show();

		final Handler handler = new Handler();

		new Thread(new Runnable()
		{

			public void run()
			{
				// create stream reader for the log file
				FileInputStream fileInputStream = null;
				try
				{
					fileInputStream = new FileInputStream(file);
				}
				catch (FileNotFoundException e1)
				{
					e1.printStackTrace();
				}
				try
				{
					fileInputStream.available();
					fileInputStream.close();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
					Toast.makeText(context, application.getString(R.string.str_error),
							Toast.LENGTH_SHORT).show();
				}

				// create http client and set version
				HttpClient httpclient = new DefaultHttpClient();
				httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
						HttpVersion.HTTP_1_1);

				// create constructor for request url
				HttpPost httppost = new HttpPost(POSTURL);

				// The request carries three parts: the device id, the package name and the log
				// file under the key log.
				MultipartEntity mpEntity = new MultipartEntity(); // Use
																	// MultipartEntity
				try
				{
					// Use addPart to add data in key-value
					mpEntity.addPart("udid", new StringBody(application.DEVICE_ID));
					mpEntity.addPart("bundle_id", new StringBody(application.PACKAGE_NAME));

					// find mime type
					String filenameArray[] = file.getName().split("\\.");
					// Takes the text after the last dot: app.log.txt gives txt, while a name with
					// no dot yields the whole name.
					String extension = filenameArray[filenameArray.length - 1];
					String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

					ContentBody cbFile = new FileBody(file, mimeType);
					mpEntity.addPart("log", cbFile);
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
					Toast.makeText(context, application.getString(R.string.str_error),
							Toast.LENGTH_SHORT).show();
				}
				httppost.setEntity(mpEntity);
				System.out.println("executing request " + httppost.getRequestLine());
				HttpResponse response = null;
				try
				{
					// Any exception from execute leaves response null, so the entity steps below
					// are skipped and only the error toast and the dismissal follow.
					response = httpclient.execute(httppost);
				}
				catch (Exception e)
				{
					// Toasts must be shown on the UI thread
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(context, application.getString(R.string.str_error),
									Toast.LENGTH_SHORT).show();
						}
					});
				}

				// get reponse info and consume
				HttpEntity resEntity = null;
				if (response != null)
				{
					resEntity = response.getEntity();
					System.out.println(response.getStatusLine());
				}
				if (resEntity != null)
				{
					try
					{
						String responseStr = EntityUtils.toString(resEntity);
						resEntity.consumeContent();
						JSONObject jObj = new JSONObject(responseStr);
						// optInt and optString return 0 and an empty string for missing keys
						// instead of throwing. Because the location is then never null, sendEmail
						// appends the location line on this path. A malformed body raises
						// JSONException, which is only printed, and no email follows.
						final int report_id = jObj.optInt("report_id");
						final String reportLocation = jObj.optString("reportLocation");

						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								sendEmail(report_id, reportLocation);
							}
						});
					}
					catch (ParseException e)
					{
						e.printStackTrace();
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(context, application.getString(R.string.str_error),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
					catch (IOException e)
					{
						e.printStackTrace();
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(context, application.getString(R.string.str_error),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

				}
				// Shuts the client down and then posts the progress dismissal after the response
				// handling, on both the success and the failure paths above.
				httpclient.getConnectionManager().shutdown();
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						progress.dismiss();
					}
				});
			}
		}).start();
	}

	// Recursively setting all textviews to appropriate colour
	private void recurse(ViewGroup v)
	{
		// Buttons extend TextView, so they are coloured too; continue skips the ViewGroup check,
		// since a TextView here is a leaf.
		for (int i = 0; i < v.getChildCount(); i++)
		{
			View vChild = v.getChildAt(i);
			if (vChild instanceof TextView)
			{
				((TextView) vChild).setTextColor(application.getTextColor());
				continue;
			}
			if (vChild instanceof ViewGroup)
			{
				recurse((ViewGroup) vChild);
			}
		}
	}

	/**
	 * Sums file lengths recursively through subdirectories; a missing directory counts as 0.
	 */
	protected static long dirSize(File dir)
	{
		long result = 0;
		if (dir.exists())
		{
			File[] fileList = dir.listFiles();
			for (int i = 0; i < fileList.length; i++)
			{
			     // Recursive call if it's a directory
				if (fileList[i].isDirectory())
				{
					result += dirSize(fileList[i]);
				}
				else
				{
					// Sum the file size in bytes
					result += fileList[i].length();
				}
			}
			return result;
		}
		else
		{
			return 0;
		}
	}
  
	public void onResume()
	{
		super.onResume();
		// Re-checks login on each resume, so a login or logout made elsewhere shows when the panel
		// returns.
		checkLoginState(null);
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		// Drops the application reference; listeners and posted runnables that read application
		// must not run after this.
		application = null;
	}

	public void changeBackgroundColor(int colour)
	{
		if(root != null)
		{
			// Only the container with id ps_settings_maincon is recoloured; a layout without it is
			// left unchanged.
			ViewGroup con = (ViewGroup) root.findViewById(
					R.id.ps_settings_maincon);
			if (con != null)
			{
				con.setBackgroundColor(colour);
			}
		}		
	}

	/**
	 * The root check only guards entry; recursion walks grouping, setting colour and typeface on
	 * each TextView leaf. ViewGroup is tested first, so nested groups are descended into rather
	 * than styled.
	 */
	public void changeFont(ViewGroup grouping, Typeface typeface, int color)
	{
		if(root != null)
		{
		    int children = grouping.getChildCount();
		    for(int i=0; i<children; i++)
		    {
		        View child = grouping.getChildAt(i);
		        
		        if(child instanceof ViewGroup)
		        {
		            changeFont((ViewGroup) child,typeface,color);
		        }
		        else if(child instanceof TextView)
		        {
		        	((TextView) child).setTextColor(color);
		        	((TextView) child).setTypeface(typeface);
		        }
			}
		}
	}
}
