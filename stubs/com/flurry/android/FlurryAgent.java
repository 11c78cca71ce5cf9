// Stand-in for the Flurry analytics agent, whose service can't be reached from here: it writes
// each event it is given, with its parameters, to the log under the tag FlurryAgent, and sends
// nothing. Only the members that the project calls are here.
package com.flurry.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, eventId + " " + new TreeMap<String, String>(parameters));
	}
}
