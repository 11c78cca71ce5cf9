/*
 * Runs a setup wizard for a keyboard input method: it reads the activation state from
 * ActivationVerifier and shows an intro, an enable step, a set-as-default step, a finished screen,
 * or a generic screen when the keyboard is missing or needs an update. onResume picks the screen
 * on every return. onStageChanged drives the wizard's ViewAnimator through children 0 to 3, and
 * mIsWizardSet records whether the wizard layout is the one currently bound. One
 * SettingsPollingHandler does two jobs. It polls the input settings every 200 ms after the
 * settings screen is opened, and it carries a reminder notification that is posted 10 s after a
 * pause while setup is unfinished.
 */
package com.solrefen.installation;

import static com.solrefen.installation.ActivationVerifier.checkIfSupportsPackage;
import static com.solrefen.installation.ActivationVerifier.getActivationState;
import static com.solrefen.installation.ActivationVerifier.getActiveAItypePackage;
import static com.solrefen.installation.ActivationVerifier.getDefaultKeyboardName;
import static com.solrefen.installation.ActivationVerifier.isThisImeEnabled;
import static com.solrefen.installation.AnimationFactory.fadeIn;
import static com.solrefen.installation.AnimationFactory.inFromLeftAnimation;
import static com.solrefen.installation.AnimationFactory.inFromRightAnimation;
import static com.solrefen.installation.AnimationFactory.inFromTopAnimation;
import static com.solrefen.installation.AnimationFactory.zoomInAnimation;
import static com.solrefen.installation.AppConfig.isICS;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.solrefen.installation.ActivationVerifier.ActivationState;
import com.solrefen.installation.ActivationVerifier.FeatureSupport;

import java.util.Locale;

/**
 * Its view fields belong to whichever layout was last set; after another screen replaces the
 * wizard, they point at views that are no longer shown until setupWizardContent binds them again.
 */
public class MainWindow extends Activity {

	private final static String TAG = MainWindow.class.getSimpleName();
	/**
	 * Shares the handler with MSG_POLLING_IME_SETTINGS (0), so the two what values must stay
	 * distinct for each removeMessages call to drop only its own kind.
	 */
	private static final int MSG_NOTIFICATION = 10;
	/**
	 * Bundle key under which mHasShownIntro survives recreation, so the intro is not shown twice.
	 */
	private static final String SHOWN_INTRO = "shown_intro";

	public final static String KEYBOARD_ACTIVATION_STATE = "Active";
	/**
	 * SELECT_TAB, carrying LANGUAGES, and LANGUAGE_FILTER are extras that openThemeGallery sends
	 * to the keyboard's settings activity.
	 */
	public final static String SELECT_TAB = "select_tab";
	public static final String LANGUAGES = "Languages";

	private static final String LANGUAGE_FILTER = "language_filter";

	private Button mButtonSetDefault;
	private Button mButtonActivate;
	private ViewAnimator mMainViewAnimator;
	/**
	 * Cleared by showInstalledAndEnabled, showKeyboardNotInstalled and showUpgradeNeeded whenever
	 * they call setContentView, so the next onStageChanged rebinds the wizard layout.
	 */
	private boolean mIsWizardSet;
	private View mStep1ProgressImage;
	private View mStep2ProgressImage;
	private View mStep3ProgressImage;

	/**
	 * Takes one of "INTRO", "NOT_ENABLED", "ENABLED_BUT_NOT_DEFAULT" or "FINISHED", or stays null
	 * if no stage has been set; it is only read for reporting in onDestroy and
	 * showWizardNotification.
	 */
	private String mCurrentStage;
	/**
	 * While false, onStageChanged shows the intro panel whatever the state; the intro's OK button
	 * sets it to true.
	 */
	private boolean mHasShownIntro;

	private final SettingsPollingHandler mHandler = new SettingsPollingHandler(
			this);

	@Override
	protected void onStart() {
		super.onStart();
		FlurryReporter.getInstance(this).wizardCreated(this,
				MainWindow.class.getName(), getDefaultKeyboardName(this));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryReporter.getInstance(this).activityStopped(this,
				MainWindow.class.getSimpleName());
	}

	/**
	 * The theme is set before super.onCreate so that it applies before any view is inflated. No
	 * content view is set here; onResume chooses it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Aitype);
		super.onCreate(savedInstanceState);

		// With no saved bundle, or no key in it, the flag keeps its default of false and the intro
		// is shown.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(SHOWN_INTRO)) {
			mHasShownIntro = savedInstanceState.getBoolean(SHOWN_INTRO);
		}
	}

	/**
	 * Theme is checked before language, so a package name containing both ".lang." and "theme"
	 * gets the theme gallery text.
	 */
	private void handleGalleryButton() {
		Button themeButton = (Button) findViewById(R.id.open__theme_gallery);
		if (!isThemePackage() && !isLanguagePackage()) {
			themeButton.setVisibility(View.GONE);
		} else {
			themeButton.setVisibility(View.VISIBLE);
			if (isThemePackage()) {
				themeButton.setText(R.string.open_theme_gallery);
			} else if (isLanguagePackage()) {
				themeButton.setText(R.string.open_language_selection);
			}
		}
	}

	/**
	 * Does nothing unless an active keyboard package is found. The component is built as "<active
	 * package>/<activity class>", and unflattenFromString splits it at the slash.
	 */
	public void openThemeGallery(View v) {
		if (getActiveAItypePackage(this) != null) {
			String activePackage = getActiveAItypePackage(this);
			if (isThemePackage()) {
				try {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setComponent(ComponentName
							.unflattenFromString(activePackage
									+ "/com.solrefen.android.gallery.ThemeGalleryActivity"));
					startActivity(intent);
				} catch (Exception e) {
					Log.e(TAG, "couldn't open theme gallery", e);
				}
			} else if (isLanguagePackage()) {
				try {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setComponent(ComponentName.unflattenFromString(activePackage + "/com.solrefen.android.settings.ui.SettingsMain"));
					intent.putExtra(SELECT_TAB, LANGUAGES);
					String packageName = getPackageName();
					// The part after the last dot is taken as a language code. For a package
					// ending in ".lang.de", languageLocale is "de" and getDisplayLanguage gives
					// its name in the device's default locale, such as "German".
					String languageLocale = packageName.substring(
							packageName.lastIndexOf(".") + 1,
							packageName.length());
					intent.putExtra(LANGUAGE_FILTER, new Locale(languageLocale).getDisplayLanguage());
					startActivity(intent);
				} catch (Exception e) {
					Log.e(TAG,
							"couldn't open language selection", e);
				}
			}
			// Start failures are caught and logged above, so the wizard closes even when nothing
			// was opened.
			finish();

		}

	}

	/**
	 * Matches only ".lang." with both dots, while isThemePackage accepts "theme" anywhere in the
	 * package name.
	 */
	private boolean isLanguagePackage() {
		return getPackageName().contains(".lang.");
	}

	private boolean isThemePackage() {
		return getPackageName().contains("theme");
	}

	/**
	 * Reached from onResume, from onWindowFocusChanged and from the intro's OK button.
	 * setupWizardContent does nothing if the layout is already bound, and both action buttons
	 * start disabled so that only the current step re-enables one.
	 */
	protected void onStageChanged() {
		setupWizardContent();
		mButtonActivate.setEnabled(false);
		mButtonSetDefault.setEnabled(false);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMainViewAnimator
				.getLayoutParams();
		// The BELOW rule is cleared and then set again, so that every pass anchors the animator
		// under the first progress image.
		removeRule(params,RelativeLayout.BELOW);
		params.addRule(RelativeLayout.BELOW, mStep1ProgressImage.getId());

		ActivationState installationState = getActivationState(this);
		if (!mHasShownIntro) {
			TextView textViewSectionUpMessage = (TextView) findViewById(R.id.text_view_section_one_msg);
			TextView textViewSectionUpHeader = (TextView) findViewById(R.id.text_view_section_one_header);
			TextView textViewSectionDownMessage = (TextView) findViewById(R.id.text_view_section_two_msg);
			TextView textViewSectionDownHeader = (TextView) findViewById(R.id.text_view_section_two_header);
			Button okButton = (Button) findViewById(R.id.wizard_needs_update_button);

			okButton.setText(getResources().getString(R.string.button_ok));
			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Re-running onStageChanged with the flag set moves straight on to the step
					// that matches the current state.
					mHasShownIntro = true;
					onStageChanged();
				}
			});
			// For any other state the section texts keep whatever the layout holds.
			if (installationState == ActivationState.FOUND_ON_THE_DEVICE_BUT_NOT_ENABLED) {
				textViewSectionUpHeader.setText(getString(
						R.string.aitype_package_installed_text,
						getApplicationLabel(this)));
				textViewSectionUpMessage.setText(getString(
						R.string.wizard_enable_aitype_intro,
						getApplicationLabel(this)));
				textViewSectionDownMessage.setText(getString(
						R.string.wizard_enable_aitype_details,
						getApplicationLabel(this)));
				textViewSectionDownHeader
						.setText(getString(R.string.keyboard_not_enabled));
			} else if (installationState == ActivationState.ENABLED_BUT_NOT_DEFAULT) {
				textViewSectionUpHeader.setText(getString(
						R.string.aitype_package_installed_text,
						getApplicationLabel(this)));
				textViewSectionUpMessage.setText(getString(
						R.string.set_as_default_keyboard_needed,
						getApplicationLabel(this)));
				textViewSectionDownMessage
						.setText(getString(R.string.set_as_default_keyboard_click_on_button));
				textViewSectionDownHeader.setText(getString(R.string.keyboard_not_default));
			}
			// All three progress images are GONE on the intro, so the intro panel (child 0) takes
			// their space.
			mStep1ProgressImage.setVisibility(View.GONE);
			mStep2ProgressImage.setVisibility(View.GONE);
			mStep3ProgressImage.setVisibility(View.GONE);
			mMainViewAnimator.setDisplayedChild(0);
			mCurrentStage = "INTRO";
		} else if (installationState == ActivationState.FOUND_ON_THE_DEVICE_BUT_NOT_ENABLED) {
			mStep1ProgressImage.setVisibility(View.VISIBLE);
			mStep2ProgressImage.setVisibility(View.INVISIBLE);
			mStep3ProgressImage.setVisibility(View.INVISIBLE);
			mButtonActivate.setEnabled(true);
			mMainViewAnimator.setDisplayedChild(1);
			mCurrentStage = "NOT_ENABLED";
		} else if (installationState == ActivationState.ENABLED_BUT_NOT_DEFAULT) {
			mStep1ProgressImage.setVisibility(View.VISIBLE);
			mStep2ProgressImage.setVisibility(View.INVISIBLE);
			mStep3ProgressImage.setVisibility(View.INVISIBLE);
			// The second progress image fades in over the first, marking the move to step two;
			// child 2 is the set-default step.
			fadeIn(1000,500,mStep2ProgressImage,255);
			mMainViewAnimator.setDisplayedChild(2);
			mButtonSetDefault.setEnabled(true);
			mCurrentStage = "ENABLED_BUT_NOT_DEFAULT";
		} else {
			mStep1ProgressImage.setVisibility(View.INVISIBLE);
			mStep2ProgressImage.setVisibility(View.INVISIBLE);
			mStep3ProgressImage.setVisibility(View.VISIBLE);
			FeatureSupport supportState = checkIfSupportsPackage(
					this,
					R.integer.phone_partial_version_support,
					R.integer.phone_full_version_support,
					R.integer.tablet_partial_version_support,
					R.integer.tablet_full_version_support);
			// Here PARTIAL also leads to the upgrade screen, whereas showInstalledAndEnabled
			// treats only NONE that way. If showUpgradeNeeded finds no active package, the wizard
			// stays on screen with the third progress image showing.
			switch (supportState) {
			case FULL:
				showIsActive();
				break;
			case PARTIAL:
				showUpgradeNeeded();
				break;
			case NONE:
				showUpgradeNeeded();
				break;
			default:
				break;
			}
			mMainViewAnimator.forceLayout();
			mMainViewAnimator.invalidate();
		}
	}

	/**
	 * Runs once per instance, and again after another screen has replaced the wizard's layout. The
	 * fields it binds stay null until then, so nothing may touch them before this has run.
	 */
	private void setupWizardContent() {
		if (!mIsWizardSet) {
			setContentView(R.layout.activation_wizard_main_layout);
			mMainViewAnimator = (ViewAnimator) findViewById(R.id.wizard_view_animator);

			mButtonActivate = (Button) findViewById(R.id.wizard_btn_enable_aitype_button);
			mButtonSetDefault = (Button) findViewById(R.id.wizard_btn_select_default_button);
			TextView textTop1 = (TextView) findViewById(R.id.wizard_step_1_txt_1);
			String appName = getApplicationLabel(this);
			textTop1.setText(getString(R.string.wizard_txt_not_active_explanation, appName));

			// setup fancy animations for active
			TextView activeText1 = (TextView) findViewById(R.id.active_text_1);

			activeText1.setText(getString(R.string.active_text_1, appName));
			Animation inFromTopAnimation = inFromTopAnimation(1400, new AnticipateOvershootInterpolator());
			activeText1.setAnimation(inFromTopAnimation);

			Animation inFromRightAnimation = inFromRightAnimation(1000, new LinearInterpolator());
			findViewById(R.id.active_text_2).setAnimation(inFromRightAnimation);

			setActiveImage();

			handleGalleryButton();

			mStep1ProgressImage = findViewById(R.id.wizard_header_image_1);
			mStep2ProgressImage = findViewById(R.id.wizard_header_image_2);
			mStep3ProgressImage = findViewById(R.id.wizard_header_image_3);
			mIsWizardSet = true;
		}
	}

	/**
	 * Language is checked before theme here, the reverse of handleGalleryButton. A package name
	 * matching both gets the language image but the theme gallery button.
	 */
	private void setActiveImage() {
		ImageView imageView = (ImageView) findViewById(R.id.active_image);
		Drawable draw;
		if (isLanguagePackage()) {
			draw = getResources().getDrawable(R.drawable.image_for_languages_wizard);
		} else if (isThemePackage()) {
			draw = getResources().getDrawable(R.drawable.image_for_themes_wizard);
		} else {
			draw = getResources().getDrawable(R.drawable.image_for_emoji_wizard);
		}
		imageView.setImageDrawable(draw);
		Animation zoomInAnimation = zoomInAnimation(1000, 1000, new BounceInterpolator());
		imageView.setAnimation(zoomInAnimation);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus comes back after the system settings screen or the input method picker closes, and
		// the state may have changed there. The check on mIsWizardSet keeps onStageChanged from
		// running before the views are bound, or after another screen has replaced them.
		if (mIsWizardSet && hasFocus) {
			// Wait a second before refreshing the wizard stage.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			onStageChanged();
		}
	}

	/**
	 * Reports the state and stage at teardown, and through showWizardNotification leaves a
	 * reminder if setup is unfinished.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		showWizardNotification(this);
		FlurryReporter.getInstance(this).wizardDestroyed(this,
				MainWindow.class.getName(),
				getActivationState(this).name(), mCurrentStage);
	}

	/**
	 * Drops any pending delayed reminder and clears this app's notifications first, so at most one
	 * reminder, id 0, is ever shown. It returns early when setup is complete or for any state
	 * other than the two unfinished ones.
	 */
	private void showWizardNotification(Context context) {
		mHandler.removeMessages(MSG_NOTIFICATION);
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		ActivationState activationState = getActivationState(this);
		if (activationState != ActivationState.ENABLED_AND_SET_AS_DEFAULT) {
			String title, text;

			if (activationState == ActivationState.ENABLED_BUT_NOT_DEFAULT) {
				title = getString(R.string.wizard_notification_not_default_title);
				text = getString(R.string.wizard_notification_not_default_text);
			} else if (activationState == ActivationState.FOUND_ON_THE_DEVICE_BUT_NOT_ENABLED) {
				title = getString(R.string.wizard_notification_not_enabled_title);
				text = getString(R.string.wizard_notification_not_enabled_text);
			} else {
				return;
			}

			FlurryReporter.getInstance(this).reportWizardNotification(this,
					activationState.name(), mCurrentStage);

			/* Create intent which will show the wizards activity on tap */
			Intent notifyIntent = new Intent(Intent.ACTION_MAIN);
			// SINGLE_TOP with CLEAR_TOP brings an existing wizard to the front instead of stacking
			// a new one on it.
			notifyIntent.setClass(getApplicationContext(), MainWindow.class);
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
			// extras on each call.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Building the notification itself
			NotificationCompat.Builder noti = new NotificationCompat.Builder(context)
					.setContentTitle(title)
					.setContentText(text)
					.setSmallIcon(context.getApplicationInfo().icon)
					.setAutoCancel(true)
					.setOnlyAlertOnce(true)
					.setTicker(title);

			Notification notification = noti.build();

			// Showing the notification
			notification.setLatestEventInfo(context, title, text, contentIntent);
			notificationManager.notify(0, notification);
		}
	}

	/**
	 * Any Throwable from the notification service is ignored, so onPause, onResume and
	 * onWizardFinishedClicked go on regardless.
	 */
	private void cancelAllNotifications() {
		try {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Unless setup is complete, a reminder is queued for 10000 ms later and IME polling keeps
	 * running. If the user returns after 4 s, onResume removes the message and nothing is posted;
	 * after 10 s or more the reminder appears.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mHandler.removeMessages(MSG_NOTIFICATION);
		if (ActivationState.ENABLED_AND_SET_AS_DEFAULT == getActivationState(this)) {
			mHandler.cancelPollingImeSettings();

			cancelAllNotifications();
		} else {
			mHandler.sendEmptyMessageDelayed(MSG_NOTIFICATION, 10000);
		}
	}

	/**
	 * Clears the pending reminder and any shown notification, then re-evaluates the state, since
	 * it may have changed in system settings.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mHandler.removeMessages(MSG_NOTIFICATION);
		cancelAllNotifications();
		switch (getActivationState(this)) {
		case ENABLED_AND_SET_AS_DEFAULT:
			showInstalledAndEnabled();
			break;
		case NOT_FOUND_ON_THE_DEVICE:
			showKeyboardNotInstalled();
			break;
		default:
			onStageChanged();
			break;
		}
	}

	/**
	 * FULL and PARTIAL both show the finished layout; only NONE sends the user to the upgrade
	 * screen.
	 */
	private void showInstalledAndEnabled() {
		FeatureSupport supportState = checkIfSupportsPackage(
				this,
				R.integer.phone_partial_version_support,
				R.integer.phone_full_version_support,
				R.integer.tablet_partial_version_support,
				R.integer.tablet_full_version_support);
		if (supportState == FeatureSupport.NONE) {
			showUpgradeNeeded();
		} else {
			setContentView(R.layout.main_window);
			// main_window replaced the wizard layout, so the flag is cleared and a later
			// onStageChanged inflates the wizard again.
			mIsWizardSet = false;
			View wizardFinishedButton = findViewById(R.id.wizard_btn_watch_tutorial);
			wizardFinishedButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			TextView activeText1 = (TextView) findViewById(R.id.active_text_1);

			activeText1.setText(getString(R.string.active_text_1,
					getApplicationLabel(this))
					+ " " + getString(R.string.active_text_2));
			Animation zoomInAnimation = zoomInAnimation(1000, 200, new BounceInterpolator());
			activeText1.setAnimation(zoomInAnimation);

			TextView activeText2 = (TextView) findViewById(R.id.active_text_2);
			Animation inFromLeftAnimation = inFromLeftAnimation(1000, new AccelerateDecelerateInterpolator(), 200);
			activeText2.setAnimation(inFromLeftAnimation);

			setActiveImage();
			handleGalleryButton();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(SHOWN_INTRO, mHasShownIntro);
		super.onSaveInstanceState(outState);
	}

	/**
	 * From the first configuration change delivered here onward, the activity requests portrait
	 * orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * onDestroy still runs showWizardNotification after finish, so a reminder is posted again
	 * unless setup is complete.
	 */
	public void onWizardFinishedClicked(View v) {
		mHandler.removeMessages(MSG_NOTIFICATION);
		cancelAllNotifications();
		finish();
	}

	/**
	 * On ICS the system settings open directly. On other versions the activate button is disabled
	 * and a popup fades in, and openKeyboardSelectionSettings hides that popup again.
	 */
	public void showBackPopup(View view) {
		if (isICS()) {
			openKeyboardSelectionSettings(view);
		} else {
			mButtonActivate.setEnabled(false);
			fadeIn(0, 500, findViewById(R.id.wizard_back_btn_popup), 255);
		}
	}

	/**
	 * Polling starts only after the settings screen has been launched. SettingsPollingHandler then
	 * brings the wizard back once this keyboard is enabled.
	 */
	public void openKeyboardSelectionSettings(View view) {
		findViewById(R.id.wizard_back_btn_popup).setVisibility(
				View.GONE);
		invokeLanguageAndInputSettings(this);
		mHandler.startPollingImeSettings();
	}

	/**
	 * Any exception from the system picker leads to showFatalDialog instead of escaping the click
	 * handler.
	 */
	public void openInputMethodSelectionMenu(View view) {
		try {
			invokeInputMethodPicker();
		} catch (Exception e) {
			showFatalDialog();
		}
	}

	public static void invokeLanguageAndInputSettings(Context context) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_INPUT_METHOD_SETTINGS);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		context.startActivity(intent);
	}

	public void invokeInputMethodPicker() {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.showInputMethodPicker();
	}

	/**
	 * Colors and bolds only the first occurrence of subtext. For "Enable keyboard" and "keyboard",
	 * i is 7 and the spans cover 7 to 15. If subtext is absent, i is -1 and setSpan rejects the
	 * range.
	 */
	private void setColor(TextView view, String fulltext, String subtext,
			int color, boolean bold) {
		view.setText(fulltext, TextView.BufferType.SPANNABLE);
		Spannable str = (Spannable) view.getText();
		int i = fulltext.indexOf(subtext);
		str.setSpan(new ForegroundColorSpan(color), i,
				i + subtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		str.setSpan(new StyleSpan(Typeface.BOLD), i, i + subtext.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Returns the label of the context's own application, used in most wizard strings.
	 */
	public static String getApplicationLabel(Context context) {
		final PackageManager packageManager = context.getPackageManager();
		return packageManager.getApplicationLabel(context.getApplicationInfo())
				.toString();
	}

	private Drawable getApplicationIcon(Context context) {
		final PackageManager packageManager = context.getPackageManager();
		return packageManager.getApplicationIcon(getApplicationInfo());
	}

	/**
	 * Reuses the generic layout ids of the intro panel and clears mIsWizardSet, since the wizard
	 * views are replaced.
	 */
	private void showKeyboardNotInstalled() {
		setContentView(R.layout.generic_layout);
		mIsWizardSet = false;
		TextView textTop = (TextView) findViewById(R.id.text_view_section_one_header);
		textTop.setText(getString(R.string.aitype_package_installed_text,
				getApplicationLabel(this)));

		TextView textMsg = (TextView) findViewById(R.id.text_view_section_one_msg);
		textMsg.setText(getString(R.string.aitype_not_installed_text,
				getApplicationLabel(this)));
		textMsg = (TextView) findViewById(R.id.text_view_section_two_header);
		textMsg.setText(getString(R.string.keyboard_not_installed));

		textMsg = (TextView) findViewById(R.id.text_view_section_two_msg);
		textMsg.setText(getString(R.string.aitype_needs_install_text_solution));

		Button downloadButton = (Button) findViewById(R.id.wizard_needs_update_button);
		downloadButton
				.setText(getResources().getString(R.string.button_download_now));

		downloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The store-app link is tried first. If nothing can handle it, startActivity
					// throws and the web link is tried; if that fails as well, a toast is shown.
					intent.setData(Uri.parse(getLinkForClient(v, "com.solrefen.android")));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} catch (Exception e) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse(getLinkForBrowser(v, "com.solrefen.android")));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch (Exception ignored) {
						Toast.makeText(MainWindow.this, getToastMessageOnFailureToOpenLink(), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	/**
	 * With no active keyboard package it does nothing, and the current screen stays as it was.
	 */
	private void showUpgradeNeeded() {
		final String activeKeyboardPackage = getActiveAItypePackage(this);
		if (activeKeyboardPackage != null) {
			setContentView(R.layout.generic_layout);
			mIsWizardSet = false;
			TextView textMsg = (TextView) findViewById(R.id.text_view_section_one_msg);
			textMsg.setText(getString(R.string.aitype_needs_update_text,
					getApplicationLabel(this)));
			TextView textTop = (TextView) findViewById(R.id.text_view_section_one_header);
			textTop.setText(getString(R.string.aitype_package_installed_text,
					getApplicationLabel(this)));

			textMsg = (TextView) findViewById(R.id.text_view_section_two_msg);
			textMsg.setText(getString(R.string.aitype_needs_update_text_solution));

			textMsg = (TextView) findViewById(R.id.text_view_section_two_header);
			textMsg.setText(getString(R.string.keyboard_not_updated));

			Button updateButton = (Button) findViewById(R.id.wizard_needs_update_button);
			updateButton.setText(getResources().getString(
					R.string.button_update_now));
			updateButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(getLinkForClient(v, activeKeyboardPackage)));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch (Exception e) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW)
									.setData(Uri.parse(getLinkForBrowser(v, activeKeyboardPackage)));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} catch (Exception ignored) {
							Toast.makeText(MainWindow.this, getToastMessageOnFailureToOpenLink(), Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		}
	}

	/**
	 * Child 3 is the finished step. Its first text gets fresh RelativeLayout params that keep the
	 * left, right and bottom margins but set the top margin to 0 and drop any rules from the
	 * layout file.
	 */
	private void showIsActive() {

		mMainViewAnimator.setDisplayedChild(3);
		View activeView = mMainViewAnimator.getChildAt(3);

		TextView textViewFour = (TextView) activeView
				.findViewById(R.id.wizard_step_3_txt_1);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(((MarginLayoutParams) textViewFour
				.getLayoutParams()).leftMargin, 0,
				((MarginLayoutParams) textViewFour.getLayoutParams()).rightMargin,
				((MarginLayoutParams) textViewFour.getLayoutParams()).bottomMargin);
		textViewFour.setLayoutParams(params);
		mStep1ProgressImage.setVisibility(View.INVISIBLE);
		mStep2ProgressImage.setVisibility(View.INVISIBLE);
		mStep3ProgressImage.setVisibility(View.VISIBLE);

		View wizardFinishedButton = findViewById(R.id.wizard_btn_watch_tutorial);
		wizardFinishedButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Marks the finished stage for reporting in onDestroy.
		mCurrentStage = "FINISHED";
	}

	/**
	 * The dialog cannot be cancelled by back or an outside touch; only its OK button dismisses it.
	 */
	private void showFatalDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setIcon(getApplicationIcon(this));
		dialogBuilder
				.setMessage(R.string.error_openning_input_method_selection_message);
		dialogBuilder
				.setTitle(R.string.error_openning_input_method_selection_title);
		dialogBuilder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}

				});

		AlertDialog fatalDialog = dialogBuilder.create();
		fatalDialog.show();
	}

	/**
	 * Before API 17 RelativeLayout has no removeRule, and an anchor of 0 counts as no rule, so
	 * addRule with 0 clears it.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static void removeRule(RelativeLayout.LayoutParams params,
			int layoutPosition) {
		if (AppConfig.isJELLY_BEAN_MR1()) {
			params.removeRule(layoutPosition);
		} else {
			// clear the rule on older platforms
			params.addRule(layoutPosition, 0);
		}

	}

	/**
	 * Holds MainWindow through StaticInnerHandlerWrapper. When getOuterInstance returns null,
	 * polling is cancelled and the message is dropped.
	 */
	static final class SettingsPollingHandler extends
			StaticInnerHandlerWrapper<MainWindow> {

		/**
		 * Polling checks every 200 ms, so an input method enabled 3 s after the settings screen
		 * opens is seen after about 15 checks.
		 */
		private static final int MSG_POLLING_IME_SETTINGS = 0;
		private static final long IME_SETTINGS_POLLING_INTERVAL = 200;

		public SettingsPollingHandler(MainWindow outerInstance) {
			super(outerInstance);
		}

		@Override
		public void handleMessage(Message msg) {
			final MainWindow outerInstance = getOuterInstance();
			if (outerInstance == null) {
				cancelPollingImeSettings();
				return;
			}

			switch (msg.what) {
			case MSG_POLLING_IME_SETTINGS:
				// Once this keyboard is enabled, the wizard is relaunched with the same flags as
				// the notification intent and polling stops.
				if (isThisImeEnabled(outerInstance)) {
					Intent intent = new Intent();
					intent.setClass(outerInstance, MainWindow.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					outerInstance.startActivity(intent);
					cancelPollingImeSettings();
				} else {
					// Each check posts the next one, so a single chain runs at a time per call.
					// Calling startPollingImeSettings twice runs two chains, and
					// cancelPollingImeSettings removes both.
					startPollingImeSettings();
				}
				return;

			case MSG_NOTIFICATION:
				outerInstance.showWizardNotification(outerInstance);
				return;
			}
		}

		public void startPollingImeSettings() {
			Message msg = obtainMessage(MSG_POLLING_IME_SETTINGS);
			sendMessageDelayed(msg, IME_SETTINGS_POLLING_INTERVAL);
		}

		public void cancelPollingImeSettings() {
			removeMessages(MSG_POLLING_IME_SETTINGS);
		}

	}

	public enum Market {
		GOOGLE,
		AMAZON
	}

	/**
	 * The installer name is lowercased and matched against "amazon". A null installer name, as
	 * when the installer is unknown, maps to GOOGLE just like any other store.
	 */
	private Market sourceMarket() {
		String packageName = getPackageManager().getInstallerPackageName(getPackageName());
		if (packageName != null) {
			packageName = packageName.toLowerCase();
		}
		return packageName != null && packageName.contains("amazon") ? Market.AMAZON : Market.GOOGLE;
	}

	private String getLinkForClient(View v, String packageName) {
		// On the Amazon path the link is fixed, and both packageName and v are unused.
		if (sourceMarket() == Market.AMAZON) {
			return "amzn://apps/android?asin=AMAZON_ASIN_PLACEHOLDER";
		} else {
			// A null package name falls back to com.solrefen.android. For label X the referrer reads
			// "utm_source%3DX%26utm_medium%3DactivationWizard", which decodes to
			// utm_source=X&utm_medium=activationWizard.
			return "market://details?id="
					+ (packageName == null ? "com.solrefen.android" : packageName)
					+ "&referrer=utm_source%3D" + getApplicationLabel(v.getContext()) + "%26utm_medium%3DactivationWizard";
		}
	}

	/**
	 * Builds the web fallback with the same package default and referrer as getLinkForClient; only
	 * the scheme and host differ.
	 */
	private String getLinkForBrowser(View v, String packageName) {
		if (sourceMarket() == Market.AMAZON) {
			return "http://www.amazon.com/gp/mas/dl/android?p=com.solrefen.android.amazon.p";
		} else {
			return "http://play.google.com/store/apps/details?id="
					+ (packageName == null ? "com.solrefen.android" : packageName)
					+ "&referrer=utm_source%3D" + getApplicationLabel(v.getContext()) + "%26utm_medium%3DactivationWizard";
		}
	}

	/**
	 * Follows sourceMarket like the link builders, so the toast names the store whose links just
	 * failed.
	 */
	private String getToastMessageOnFailureToOpenLink() {
		return (sourceMarket() == Market.GOOGLE ? getString(R.string.google_play_is_not_available) : getString(R.string.amazon_appstore_is_not_available));
	}
}
