/*
 * Drives MainWindow through Robolectric from each activation state and checks what the wizard
 * shows and does. The checks cover the intro texts, which ViewAnimator child is displayed, the
 * intents it starts for a store, the input method settings or itself, the picker and its fallback
 * dialog, reminder notifications, and the events logged under the FlurryAgent tag. Device sets the
 * state before the activity is built or between lifecycle steps. The main looper is idled by hand
 * so that delayed work runs.
 */
package com.solrefen.installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The wizard's jobs, run through MainWindow as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.PickerShadow.class)
public class MainWindowTest {

	/**
	 * Appended to every store link, with its parameters URL-encoded inside one referrer value; the
	 * test expects it on market links and web links alike.
	 */
	private static final String REFERRER = "&referrer=utm_source%3DEmoji Plugin%26utm_medium%3DactivationWizard";

	@Before
	public void resetPicker() {
		// PickerShadow's fields are static and outlive a test, so both are reset here.
		Device.PickerShadow.shown = 0;
		Device.PickerShadow.fails = false;
	}

	@Test
	public void notInstalledOffersTheKeyboardFromGooglePlay() {
		MainWindow activity = Robolectric.buildActivity(MainWindow.class).setup().get();
		assertEquals("Emoji Plugin is installed", text(activity, R.id.text_view_section_one_header));
		assertEquals("The keyboard is not installed", text(activity, R.id.text_view_section_two_header));
		Button download = activity.findViewById(R.id.wizard_needs_update_button);
		assertEquals("Download now", download.getText().toString());

		download.performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// With nothing installed, the link names the base keyboard package.
		assertEquals("market://details?id=com.solrefen.android" + REFERRER, store.getDataString());
		// Compared by equality, so no flag other than FLAG_ACTIVITY_NEW_TASK may be set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, store.getFlags());

		// From here on, an activity starts only when something resolves the intent. With no market
		// handler, the click starts nothing and shows a toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		download.performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Google Play is not available on this device.", ShadowToast.getTextOfLatestToast());

		String web = "http://play.google.com/store/apps/details?id=com.solrefen.android" + REFERRER;
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Browser";
		// Once a browser resolves the web store link, the click falls back to it after the market
		// link fails to resolve.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		download.performClick();
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void notInstalledFromAmazonUsesTheAmazonStore() {
		Context context = Device.context();
		// The installer package decides the store: this one leads to the Amazon link and to that
		// store's own toast.
		context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.Amazon.venezia");
		MainWindow activity = Robolectric.buildActivity(MainWindow.class).setup().get();
		Button download = activity.findViewById(R.id.wizard_needs_update_button);

		download.performClick();
		assertEquals("amzn://apps/android?asin=AMAZON_ASIN_PLACEHOLDER",
				shadowOf(activity).getNextStartedActivity().getDataString());

		shadowOf(activity.getApplication()).checkActivities(true);
		download.performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("The Amazon Appstore is not available on this device.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notEnabledLeadsToTheSettingsAndBackOnceEnabled() {
		Device.install(5000, Device.KEYBOARD);
		MainWindow activity = Robolectric.buildActivity(MainWindow.class).setup().get();
		assertEquals("The keyboard is not enabled", text(activity, R.id.text_view_section_two_header));
		assertEquals("Emoji Plugin works inside the keyboard, which is not enabled yet.",
				text(activity, R.id.text_view_section_one_msg));
		// Child 0 is the intro; the click moves the animator to child 1, the enabling step.
		assertEquals(0, animator(activity).getDisplayedChild());

		activity.findViewById(R.id.wizard_needs_update_button).performClick();
		assertEquals(1, animator(activity).getDisplayedChild());
		assertEquals("Step 1: enable the keyboard to use Emoji Plugin.", text(activity, R.id.wizard_step_1_txt_1));

		Button enable = activity.findViewById(R.id.wizard_btn_enable_aitype_button);
		assertEquals("Enable the keyboard", enable.getText().toString());
		assertTrue(enable.isEnabled());
		enable.performClick();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.settings.INPUT_METHOD_SETTINGS", settings.getAction());
		assertTrue(settings.hasCategory(Intent.CATEGORY_DEFAULT));

		// A second passes with the keyboard still disabled and nothing is started, so the wizard
		// keeps waiting rather than returning.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Within 200 ms of the keyboard being enabled, the wizard brings itself back to the front
		// with these flags. The following second starts nothing more, so this happens once.
		Device.enable(Device.KEYBOARD);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent back = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainWindow.class.getName(), back.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, back.getFlags());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void notDefaultOpensThePickerAndShowsTheActiveStep() {
		Device.install(5000, Device.KEYBOARD);
		Device.enable(Device.KEYBOARD);
		// The controller is kept so that a window focus change can be sent later.
		ActivityController<MainWindow> controller = Robolectric.buildActivity(MainWindow.class).setup();
		MainWindow activity = controller.get();
		assertEquals("The keyboard is not your default", text(activity, R.id.text_view_section_two_header));
		assertEquals("To use Emoji Plugin, the keyboard must be your default input method.",
				text(activity, R.id.text_view_section_one_msg));

		activity.findViewById(R.id.wizard_needs_update_button).performClick();
		assertEquals(2, animator(activity).getDisplayedChild());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.wizard_header_image_2).getVisibility());
		Button select = activity.findViewById(R.id.wizard_btn_select_default_button);
		assertEquals("Select the keyboard", select.getText().toString());
		select.performClick();
		// While the picker works there is one call and no dialog.
		assertEquals(1, Device.PickerShadow.shown);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A throwing picker is answered with a dialog that points to the system settings.
		Device.PickerShadow.fails = true;
		select.performClick();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Select the keyboard in the system's language and input settings.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		Device.setDefault(Device.KEYBOARD.getId());
		// With the default now set, gaining window focus moves the animator to child 3.
		controller.windowFocusChanged(true);
		assertEquals(3, animator(activity).getDisplayedChild());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.wizard_header_image_3).getVisibility());
		activity.findViewById(R.id.wizard_btn_watch_tutorial).performClick();
		// The final button finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void setUpWithASupportedVersionShowsTheFinishedScreen() {
		// Version 4100 on a phone reaches full support, and the activity shows a layout with no
		// animator in it.
		Device.setUp(4100);
		MainWindow activity = Robolectric.buildActivity(MainWindow.class).setup().get();
		assertEquals("Emoji Plugin is ready. Open the keyboard and tap its emoji key.",
				text(activity, R.id.active_text_1));
		ImageView image = activity.findViewById(R.id.active_image);
		assertEquals(R.drawable.image_for_emoji_wizard, shadowOf(image.getDrawable()).getCreatedFromResId());
		// The theme gallery link is hidden in this state.
		assertEquals(View.GONE, activity.findViewById(R.id.open__theme_gallery).getVisibility());
		assertNull(activity.findViewById(R.id.wizard_view_animator));

		activity.findViewById(R.id.wizard_btn_watch_tutorial).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theWizardComesBackAfterTheFinishedScreenReplacedIt() {
		Device.install(5000, Device.KEYBOARD);
		ActivityController<MainWindow> controller = Robolectric.buildActivity(MainWindow.class).setup();
		// The state changes while the activity is stopped; restarting and regaining focus bring up
		// the finished screen.
		controller.pause().stop();
		Device.enable(Device.KEYBOARD);
		Device.setDefault(Device.KEYBOARD.getId());
		controller.restart().resume().windowFocusChanged(true);
		assertEquals("Emoji Plugin is ready. Open the keyboard and tap its emoji key.",
				text(controller.get(), R.id.active_text_1));
		assertNull(animator(controller.get()));

		// Losing the default while stopped brings back the wizard at its intro on resume, without
		// any focus change.
		controller.pause().stop();
		Device.setDefault(Device.OTHER.getId());
		controller.restart().resume();
		assertEquals(0, animator(controller.get()).getDisplayedChild());
		assertEquals("The keyboard is not your default", text(controller.get(), R.id.text_view_section_two_header));
	}

	@Test
	public void setUpWithAnOldVersionAsksForAnUpdateOfTheActiveKeyboard() {
		// Another package under the keyboard prefix counts as the keyboard. At 3999 it is below
		// the phone partial support level, so the update is asked for that package.
		android.view.inputmethod.InputMethodInfo pro = Device.keyboard("com.solrefen.android.pro", "com.solrefen.android.pro.Ime");
		Device.install(3999, pro);
		Device.enable(pro);
		Device.setDefault(pro.getId());
		MainWindow activity = Robolectric.buildActivity(MainWindow.class).setup().get();
		assertEquals("The keyboard needs an update", text(activity, R.id.text_view_section_two_header));
		assertEquals("Emoji Plugin needs a newer version of the keyboard.", text(activity, R.id.text_view_section_one_msg));
		Button update = activity.findViewById(R.id.wizard_needs_update_button);
		assertEquals("Update now", update.getText().toString());

		update.performClick();
		assertEquals("market://details?id=com.solrefen.android.pro" + REFERRER,
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void leavingBeforeSetUpPostsAReminder() {
		Device.install(5000, Device.KEYBOARD);
		ActivityController<MainWindow> controller = Robolectric.buildActivity(MainWindow.class).setup();
		// No default is set, so the logged default_keyboard is null.
		assertTrue(flurryLog().contains("wizard_created {class=com.solrefen.installation.MainWindow, default_keyboard=null}"));

		controller.pause();
		// A 9 s pause followed by a resume and 10 more seconds posts nothing. Only after stop do
		// 10 s bring one notification.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(0, notifications().size());

		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, notifications().size());
		// The reminder's title matches the intro header for the current state.
		assertEquals("The keyboard is not enabled",
				notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		assertTrue(flurryLog().contains("activity_stopped {activity=MainWindow}"));
		// The activation state and stage are logged as enum names. The stage stays INTRO because
		// no button was clicked.
		assertTrue(flurryLog().contains("wizard_notification {activation_state=FOUND_ON_THE_DEVICE_BUT_NOT_ENABLED, stage=INTRO}"));

		Device.enable(Device.KEYBOARD);
		// Destroying after the state changed leaves the first notification with the new state's
		// title and logs that new state.
		controller.destroy();
		assertEquals("The keyboard is not your default",
				notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		assertTrue(flurryLog().contains("wizard_destroyed {activation_state=ENABLED_BUT_NOT_DEFAULT, class=com.solrefen.installation.MainWindow, stage=INTRO}"));
	}

	@Test
	public void aSetUpKeyboardGetsNoReminder() {
		// When the keyboard is fully set up, neither a 10 s pause nor stop and destroy posts a
		// reminder.
		Device.setUp(4100);
		ActivityController<MainWindow> controller = Robolectric.buildActivity(MainWindow.class).setup();
		assertTrue(flurryLog().contains("wizard_created {class=com.solrefen.installation.MainWindow, default_keyboard=com.solrefen.android}"));
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		controller.stop().destroy();
		assertEquals(0, notifications().size());
	}

	@Test
	public void theConfirmedIntroIsNotShownAgainAfterRecreation() {
		Device.install(5000, Device.KEYBOARD);
		ActivityController<MainWindow> controller = Robolectric.buildActivity(MainWindow.class).setup();
		// Confirming the intro moves the animator to step 1. After recreation the same step is
		// shown, so the stage survives recreation.
		controller.get().findViewById(R.id.wizard_needs_update_button).performClick();

		controller.recreate();
		assertEquals(1, animator(controller.get()).getDisplayedChild());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static ViewAnimator animator(Activity activity) {
		// Returns null when the finished layout has replaced the wizard, which the tests use to
		// tell the two apart.
		return activity.findViewById(R.id.wizard_view_animator);
	}

	private static List<Notification> notifications() {
		NotificationManager manager = (NotificationManager) Device.context()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	/**
	 * Reads the events back from the log, where FlurryAgent writes each one as its name followed
	 * by its parameters sorted by key, which fixes the order the assertions expect.
	 */
	private static List<String> flurryLog() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			messages.add(item.msg);
		}
		return messages;
	}
}
