/*
 * Shows a subscription screen for one edition. From it the user can buy a subscription, buy the
 * single edition, restore earlier purchases, log in or email for help. onCreate reads the edition
 * guid and date from the intent, sizes the window by device class and hands off to doMoreCreating.
 * doMoreCreating uses app settings and the subscription manager's product lists to choose which
 * boxes and buttons are visible. The public handlers that take a View start the purchase, restore,
 * login and email flows. Their asynchronous listeners dismiss progress dialogs and usually finish
 * the activity. onActivityResult passes store results to the Google purchase helper.
 */
package com.sollario.android.reader.framework.activities.tabs.subs.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PS_SubscriptionDialog extends Activity {
	protected PS_SubscriptionManager subsManager;
	protected PS_Application mApplication;
	/**
	 * Holds this activity; the listeners pass it to the subscription manager as the Activity that
	 * runs a purchase.
	 */
	protected Context context;
	protected PS_AppSettings appSettings;
	protected EditText email, password;
	/**
	 * Read from the "eguid" and "date" extras; both stay null when the intent has no extras.
	 */
	protected String eguid, editionDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assigned first because showMessage and the purchase listeners read it.
		context = this;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			eguid = extras.getString("eguid");
			editionDate = extras.getString("date");
		}

		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mApplication = (PS_Application) getApplication();
		appSettings = mApplication.getAppSettingsManager().getAppSettings();

		subsManager = mApplication.getSubscriptionManager();

		// Content must be set before the window is resized and before any findViewById call in
		// doMoreCreating.
		setContentView(getContentView());

		// Set layout params based on tablet screen size
		if (mApplication.isXLargeTablet())
			setLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		else if (mApplication.isMidTablet())
			setLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		else {
			// Only phone-sized devices are locked to portrait; both tablet classes keep their
			// orientation.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}

		// Runs last, so every view lookup finds the inflated layout.
		doMoreCreating();

	}

	/**
	 * Resizes the whole dialog window; subclasses can override it to apply other sizing.
	 */
	protected void setLayoutParams(int width, int height) {
		getWindow().setLayout(width, height);
	}

	/**
	 * Layout hook that a subclass can override; the views looked up later must exist in whatever
	 * layout it returns.
	 */
	protected int getContentView() {
		return R.layout.ps_subscription_dialog;
	}

	protected void doMoreCreating() {

		// Login integration is on only when settings, the publications list, the first publication
		// and its psintegration value are all non-null and that value is "YES" in any case.
		boolean ps_integration = false;
		if (appSettings != null) {
			if (appSettings.publications != null) {
				if (appSettings.publications.get(0) != null) {
					if (appSettings.publications.get(0).psintegration != null) {
						if (appSettings.publications.get(0).psintegration.equalsIgnoreCase("YES")) {
							ps_integration = true;
						}
					}
				}
			}
		}

		if (ps_integration) {

			email = (EditText) findViewById(R.id.ps_sollario_login_email);
			email.setHint(mApplication.getString(R.string.str_email));

			// The password field becomes INVISIBLE rather than GONE when showSecondBox isn't
			// "yes", so it keeps its space in the layout.
			password = (EditText) findViewById(R.id.ps_sollario_login_password);
			password.setHint(mApplication.getString(R.string.str_password));

			// if pass word field is hidden
			if (!appSettings.showSecondBox.equalsIgnoreCase("yes"))
				password.setVisibility(View.INVISIBLE);

		} else {
			// collapse the login box
			View v = findViewById(R.id.login_container);
			// GONE removes the whole login container, so it takes no space.
			v.setVisibility(View.GONE);
		}

		// Same null-guarded, case-insensitive "YES" test as above, applied to showsubinfobox.
		boolean showInfoBox = false;
		if (appSettings != null) {
			if (appSettings.showsubinfobox != null) {
				if (appSettings.showsubinfobox.equalsIgnoreCase("YES")) {
					showInfoBox = true;
				}
			}
		}

		if (showInfoBox) {
			View v = findViewById(R.id.ps_trial_info_box);
			v.setVisibility(View.VISIBLE);

			ImageView iv = (ImageView) findViewById(R.id.ps_iv_trial_info);

			// A null image URL hides the image view instead of leaving it blank.
			if (appSettings.subinfoboximage != null) {
				mApplication.getImageManager().loadImage(iv, appSettings.subinfoboximage);
			} else
				iv.setVisibility(View.GONE);

			// A null text leaves whatever the layout holds; an empty text gets the built-in
			// prompt, and Amazon builds add a restore hint.
			if (appSettings.subinfoboxtext != null) {
				TextView tv = (TextView) findViewById(R.id.ps_tv_trial_info);

				if (!appSettings.subinfoboxtext.isEmpty())
					tv.setText(appSettings.subinfoboxtext);
				else {
					String subinfo = "Please subscribe to this publication using the purchase option below.";
					if (mApplication.isAmazon()) {
						subinfo += " If you have an existing subscription, you can restore it here";
					}
					tv.setText(subinfo);
				}
			}

			if (appSettings.purchaseButtonText != null && !appSettings.purchaseButtonText.isEmpty()) {
				Button btn = (Button) findViewById(R.id.btn_purchase);
				btn.setText(appSettings.purchaseButtonText);
			}

			// On Google builds the restore button is hidden, but its text is still set below.
			Button btnRestore = (Button) findViewById(R.id.btn_restore);

			// hide restore button on Google
			if (mApplication.isGoogle())
				btnRestore.setVisibility(View.GONE);

			if (appSettings.restoreButtonText != null && !appSettings.restoreButtonText.isEmpty()) {
				btnRestore.setText(appSettings.restoreButtonText);
			}

		} else {
			// When the info box is off, the subscription box is hidden only if the login box is
			// showing.
			if (ps_integration)
				hideInfoBox();

		}

		// Order matters: checkForSubs can hide the subscription box, and setUpCustomLogin needs
		// showInfoBox to choose its image view.
		checkForSubs();

		checkForSinglePayments();

		setUpCustomLogin(showInfoBox);

	}

	/**
	 * With no subscription products, the subscription box is hidden whatever the settings say.
	 */
	private void checkForSubs() {
		if (subsManager.getSubscriptionList().isEmpty()) {
			hideInfoBox();
		}
	}

	protected void hideInfoBox() {
		View v = findViewById(R.id.ps_subscription_info_box);
		v.setVisibility(View.GONE);
	}

	/**
	 * Each regular product overwrites the single button's price and click target, so the last one
	 * reached wins. A special product is used only when the edition's weekday matches, and it
	 * stops the loop. Example: for [A regular, B special on Monday, C regular] and a Monday
	 * edition, A is set, then B swaps in the special button and C is never reached. For a Tuesday
	 * edition, B is skipped and C replaces A.
	 */
	protected void checkForSinglePayments() {
		List<PS_SubscriptionProduct> products = subsManager.getSingleProductList();

		for (final PS_SubscriptionProduct prod : products) {
			// show single payment box
			if (prod.specialpayment == false) {

				View singleBox = findViewById(R.id.ps_subscription_single_box);
				singleBox.setVisibility(View.VISIBLE);

				setupSinglePurchaseButton(prod);
			} else {
				if (prod.specialpayment == true) {
					if (dateMatches(prod)) {
						View singleBox = findViewById(R.id.ps_subscription_single_box);
						singleBox.setVisibility(View.VISIBLE);

						setupSpecialPurchaseButton(prod);

						// if date matches exit the loop
						break;
					}
				}
			}
		}
	}

	/**
	 * Parses editionDate as day/month/year and takes the full weekday name in the default locale.
	 * It then compares that name, ignoring case, with each entry in the product's dayOfWeek. The
	 * product's day names must therefore be in the device's language. An unparsable date returns
	 * false.
	 */
	private boolean dateMatches(PS_SubscriptionProduct product) {
		try {
			Date date = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(editionDate);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			String day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
			Log.d("Joss", "edition day" + day);
			for (String productDay : product.dayOfWeek) {
				Log.d("Joss", "product day = " + productDay);
				if (day.equalsIgnoreCase(productDay)) {
					return true;
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Single and special buttons are mutually exclusive: this hides the special one and shows the
	 * single one with the product's price.
	 */
	protected void setupSinglePurchaseButton(final PS_SubscriptionProduct product) {
		Button specialButton = (Button) findViewById(R.id.btn_purchase_special);
		specialButton.setVisibility(View.GONE);
		final Button button = (Button) findViewById(R.id.btn_purchase_single);
		button.setVisibility(View.VISIBLE);
		button.setText(product.display_price);

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				purchaseSingle(product.product_id);
			}
		});
	}

	/**
	 * Mirror of setupSinglePurchaseButton. Both buttons call purchaseSingle; only the visible
	 * button and its product differ.
	 */
	protected void setupSpecialPurchaseButton(final PS_SubscriptionProduct product) {
		Button singleButton = (Button) findViewById(R.id.btn_purchase_single);
		singleButton.setVisibility(View.GONE);
		final Button button = (Button) findViewById(R.id.btn_purchase_special);
		button.setVisibility(View.VISIBLE);
		button.setText(product.display_price);

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				purchaseSingle(product.product_id);
			}
		});
	}

	/**
	 * Runs only when showCustomLogin is "YES". If the info box is also visible, the custom image
	 * goes into the standard login image view. Otherwise the custom image view is shown and the
	 * standard one is hidden.
	 */
	protected void setUpCustomLogin(boolean showInfoBox) {
		if (appSettings.showCustomLogin.equalsIgnoreCase("YES")) {
			ImageView customLoginImage = (ImageView) findViewById(R.id.ps_sollario_customlogin_image);
			ImageView standardLoginImage = (ImageView) findViewById(R.id.ps_sollario_login_image);

			if (appSettings.showCustomLogin.equalsIgnoreCase("YES") && showInfoBox) {
				mApplication.getImageManager().loadImage(standardLoginImage, appSettings.customLoginImage);
			} else {
				customLoginImage.setVisibility(View.VISIBLE);
				mApplication.getImageManager().loadImage(customLoginImage, appSettings.customLoginImage);
				standardLoginImage.setVisibility(View.GONE);
			}

			TextView description = (TextView) findViewById(R.id.custom_login_description);
			description.setMovementMethod(new ScrollingMovementMethod());
			// Both the configured description and the fallback string are rendered as HTML; the
			// scrolling movement method lets long text scroll inside the view.
			if (!appSettings.customLoginDescription.equals("")) {
				description.setText(Html.fromHtml(appSettings.customLoginDescription));
			} else {
				description.setText(Html.fromHtml(getString(R.string.str_login_with_your_existing)));
			}

			EditText firstEditText = (EditText) findViewById(R.id.ps_sollario_login_email);
			if (!appSettings.customLoginFirstPlaceholder.equals("")) {
				firstEditText.setHint(appSettings.customLoginFirstPlaceholder);
			}

			EditText secondEditText = (EditText) findViewById(R.id.ps_sollario_login_password);
			if (!appSettings.customLoginSecondPlaceholder.equals("")) {
				secondEditText.setHint(appSettings.customLoginSecondPlaceholder);
			}
			// Reads the hint as it stands after any placeholder override. If the hint doesn't
			// mention "password" in any case, the field becomes plain text so its characters are
			// visible.
			if (!secondEditText.getHint().toString().toLowerCase().contains("password")) {
				secondEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			}
		}
	}

	/**
	 * The store is chosen by build: Amazon buys in place, and every other build goes to the Google
	 * purchase screen.
	 */
	public void purchase(View v) {
		if (mApplication.isAmazon()) {
			purchaseAmazon();

		} else {
			purchaseGoogle();
		}

	}

	/**
	 * Without a network nothing is shown or requested. Otherwise the product list is fetched and a
	 * purchase is requested for the first subscription (non-single) product.
	 */
	private void purchaseAmazon() {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(mApplication.getString(R.string.str_please_wait));

		try {
			if (mApplication.isNetworkAvailable()) {
				progressDialog.show();

				subsManager.getProducts(new PS_Misc.GetProductsListener() {

					public void onSuccess(ArrayList<PS_SubscriptionProduct> products) {
						// read response and get product id
						for (final PS_SubscriptionProduct product : products) {
							if(!product.singlepayment) {
								Log.d("Joss", product.product_id+" guid + "+product.Guid);
								subsManager.requestSubscriptionPurchase((android.app.Activity) context, product.product_id, product.Guid, new PS_Misc.PurchaseListener() {

									public void onPurchaseSuccess() {
										progressDialog.dismiss();
										// Finishing before the toast works because the toast uses
										// the application context, not this activity.
										finish();
										// inform user
										Toast.makeText(mApplication,
												mApplication.getString(R.string.str_purchase_success),
												Toast.LENGTH_SHORT).show();
									}

									public void onPurchaseFail() {
										// inform user, show error
										progressDialog.dismiss();

										Toast.makeText(mApplication,
												mApplication.getString(R.string.str_purchase_failed),
												Toast.LENGTH_SHORT).show();
									}
								});
								// Stops after the first subscription product, so only one purchase
								// request is made.
								break;
							}
						}
					}

					public void onFail() {
						// inform user, show error
						progressDialog.dismiss();
						showMessage(mApplication.getString(R.string.str_error),
								mApplication.getString(R.string.str_failed_to_retrieve_product));
					}
				});

			}
		} catch (Exception ex) {
			// Catches exceptions thrown while starting the request; later failures arrive through
			// onFail.
			ex.printStackTrace();

			// Dismiss dialog if it is showing
			if (progressDialog != null)
				progressDialog.dismiss();
		}
	}

	/**
	 * Hands the purchase to a separate activity and closes this dialog so it doesn't stay beneath
	 * it.
	 */
	protected void purchaseGoogle() {
		Intent intent = new Intent(this, PS_GooglePurchaseDialog.class);
		this.startActivity(intent);
		finish();
	}

	/**
	 * Passes eguid so the purchase is tied to this edition; without a network the call does
	 * nothing and gives no feedback.
	 */
	protected void purchaseSingle(String itemId) {
		Log.d("Joss",""+itemId);

		if (mApplication.isNetworkAvailable()) {

			subsManager.requestSinglePurchase((android.app.Activity) context, itemId, eguid, new PS_Misc.PurchaseListener() {

				public void onPurchaseSuccess() {
					finish();
					// inform user
					Toast.makeText(mApplication,
							mApplication.getString(R.string.str_purchase_success),
							Toast.LENGTH_SHORT).show();
				}

				public void onPurchaseFail() {
					// inform user, show error
					Toast.makeText(mApplication,
							mApplication.getString(R.string.str_purchase_failed),
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Once transactions are restored, access to this edition is checked for each subscription
	 * product. Each answer dismisses the same progress dialog, and a grant finishes the activity.
	 */
	public void restore(View v) {

		if (mApplication != null) {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(mApplication.getString(R.string.str_please_wait));
			progressDialog.show();

			subsManager.restoreTransactions(new PS_Misc.TransactionRestoreListener() {
				@Override
				public void onTransactionsRestored() {
					for (final PS_SubscriptionProduct product : subsManager.getProductList()) {
						// make sure it is a subscription
						if(!product.singlepayment) {

							Log.d("Joss", product.product_id+" guid + "+product.Guid);

							subsManager.requestPermission(product.Guid,eguid, new PS_Misc.GetAccessListener() {
								@Override
								public void onAccessGranted() {
									progressDialog.dismiss();
									finish();
								}

								@Override
								public void onAccessDenied() {
									progressDialog.dismiss();
									showMessage(mApplication.getString(R.string.str_error), mApplication.getString(R.string.str_no_subscription_found));
								}
							});
						}
					}
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch outside the dialog window closes it as if cancelled.
		if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
			finish();
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Sends a feedback email to the configured developer address; if no app can handle
	 * ACTION_SEND, startActivity throws and the catch shows a toast.
	 */
	public void issues(View v) {
		try {

			String emailAddress = appSettings.ContactDeveloperEmail;

			String[] aEmailList = { emailAddress };
			String subject = mApplication.getFeedbackEmailSubject();
			String body = mApplication.getFeedbackEmailBody();

			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("application/octet-stream");
			email.putExtra(Intent.EXTRA_SUBJECT, subject);
			email.putExtra(Intent.EXTRA_EMAIL, aEmailList);
			email.putExtra(Intent.EXTRA_TEXT, body);
			startActivity(email);

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(
					this,
					mApplication.getString(
							R.string.str_no_email_client_found),
					Toast.LENGTH_SHORT).show();
		}
	}

	public void login(View v) {

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Both fields are cleared from the soft keyboard before validating, so any error toast
		// isn't hidden behind the keyboard.
		imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(password.getWindowToken(), 0);

		String usernameET = email.getText().toString();
		String passwordET = password.getText().toString();

		// pwOK is true only when the password is empty and the second box is shown. Example: with
		// showSecondBox "no" and an empty password it becomes false, so only the username is
		// checked.
		boolean pwOK = passwordET.equals("");
		if (!appSettings.showSecondBox.equalsIgnoreCase("yes"))
			pwOK = false;

		if (usernameET.equals("") || pwOK) {
			showMessage(mApplication.getString(R.string.str_error), mApplication.getString(R.string.str_incomplete_details_entered));
		} else {
			if (mApplication.isNetworkAvailable())
				doLogin(usernameET, passwordET);
			else
				showMessage(mApplication.getString(R.string.str_error), mApplication.getString(R.string.str_no_network_available));
		}
	}

	/**
	 * The progress dialog can't be cancelled, so the user waits for one of the two callbacks.
	 * success shows a toast and finishes the activity.
	 */
	protected void doLogin(String usernameET, String passwordET) {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(mApplication.getString(R.string.str_please_wait));
		progressDialog.setCancelable(false);
		progressDialog.show();
		PS_LoginManager loginManager = subsManager.getLoginManager();
		loginManager.login(usernameET, passwordET, new PS_LoginManager.LoginListener() {
			public void success() {
				progressDialog.dismiss();
				Toast toast = Toast.makeText(PS_SubscriptionDialog.this, mApplication.getString(R.string.str_login_successful), Toast.LENGTH_LONG);
				toast.show();
				finish();
			}

			public void failure(String message) {
				progressDialog.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(PS_SubscriptionDialog.this);
				builder.setTitle(mApplication.getString(R.string.str_login_unsusccessful));

				// An empty server message is replaced by a generic prompt to re-enter the details.
				if (message.isEmpty()) {
					builder.setMessage(mApplication.getString(R.string.str_please_reenter_details));
				} else {
					builder.setMessage(message);
				}
				builder.setCancelable(false);
				builder.setPositiveButton(mApplication.getString(R.string.str_ok), null);

				AlertDialog alert = builder.create();

				// The alert is skipped when the activity is already finishing, since its window
				// may be gone.
				if (!isFinishing())
					alert.show();
			}
		});
	}

	/**
	 * Shows only the message, as a short toast.
	 */
	protected void showMessage(String title, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// if we had a google purchase in process
		Log.d("Joss", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// The Google purchase helper gets the first chance at the result; the default handling
		// runs when there is no helper or it doesn't claim the result.
		if (subsManager.getBillingManager().getGooglePurchaseHelper() != null) {
			if (!subsManager.getBillingManager().getGooglePurchaseHelper().handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d("Joss", "onActivityResult handled by IABUtil.");
			}
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

}
