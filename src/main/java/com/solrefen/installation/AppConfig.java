package com.solrefen.installation;

import android.os.Build;

public final class AppConfig {

	private AppConfig() {
	}

	/** Whether the platform is Ice Cream Sandwich (API 14) or later. */
	public static boolean isICS() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/** Whether the platform is Jelly Bean MR1 (API 17) or later. */
	public static boolean isJELLY_BEAN_MR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}
}
