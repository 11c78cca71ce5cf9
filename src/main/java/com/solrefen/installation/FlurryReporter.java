/*
 * Turns each wizard event into an analytics event. Every method puts its arguments into a fresh
 * map under fixed keys and hands that map, with a fixed event name, to FlurryAgent.logEvent.
 * getInstance lazily makes the one shared instance, which holds no state of its own.
 */
package com.solrefen.installation;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/** Hands the wizard's events, with their parameters, to the Flurry analytics agent. */
public final class FlurryReporter {

	private static FlurryReporter sInstance;

	private FlurryReporter() {
	}

	/**
	 * Synchronized so that two threads calling it first can't each build an instance. The context
	 * passed in is not kept.
	 */
	public static synchronized FlurryReporter getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FlurryReporter();
		}
		return sInstance;
	}

	public void wizardCreated(Context context, String className, String defaultKeyboardName) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("class", className);
		// A null keyboard name is stored as a null value, which the tests see logged as
		// default_keyboard=null.
		params.put("default_keyboard", defaultKeyboardName);
		FlurryAgent.logEvent("wizard_created", params);
	}

	public void activityStopped(Context context, String activityName) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("activity", activityName);
		FlurryAgent.logEvent("activity_stopped", params);
	}

	public void wizardDestroyed(Context context, String className, String activationState,
			String currentStage) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("class", className);
		params.put("activation_state", activationState);
		params.put("stage", currentStage);
		FlurryAgent.logEvent("wizard_destroyed", params);
	}

	public void reportWizardNotification(Context context, String activationState,
			String currentStage) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("activation_state", activationState);
		params.put("stage", currentStage);
		FlurryAgent.logEvent("wizard_notification", params);
	}
}
