package com.solrefen.installation;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

/** Tells the state of the keyboard, an input method of the com.solrefen.android packages. */
public final class ActivationVerifier {

	private static final String KEYBOARD_PACKAGE_PREFIX = "com.solrefen.android";

	public enum ActivationState {
		NOT_FOUND_ON_THE_DEVICE,
		FOUND_ON_THE_DEVICE_BUT_NOT_ENABLED,
		ENABLED_BUT_NOT_DEFAULT,
		ENABLED_AND_SET_AS_DEFAULT
	}

	public enum FeatureSupport {
		FULL,
		PARTIAL,
		NONE
	}

	private ActivationVerifier() {
	}

	public static ActivationState getActivationState(Context context) {
		InputMethodManager imm = inputMethodManager(context);
		if (findKeyboard(imm.getInputMethodList()) == null) {
			return ActivationState.NOT_FOUND_ON_THE_DEVICE;
		}
		List<InputMethodInfo> enabled = imm.getEnabledInputMethodList();
		if (findKeyboard(enabled) == null) {
			return ActivationState.FOUND_ON_THE_DEVICE_BUT_NOT_ENABLED;
		}
		String defaultId = defaultInputMethodId(context);
		for (InputMethodInfo info : enabled) {
			if (isKeyboard(info) && info.getId().equals(defaultId)) {
				return ActivationState.ENABLED_AND_SET_AS_DEFAULT;
			}
		}
		return ActivationState.ENABLED_BUT_NOT_DEFAULT;
	}

	public static boolean isThisImeEnabled(Context context) {
		return findKeyboard(inputMethodManager(context).getEnabledInputMethodList()) != null;
	}

	/**
	 * The package of the keyboard in use: the default input method's when it is the keyboard,
	 * else that of the keyboard installed on the device; null when there is none.
	 */
	public static String getActiveAItypePackage(Context context) {
		String defaultPackage = getDefaultKeyboardName(context);
		if (defaultPackage != null && defaultPackage.startsWith(KEYBOARD_PACKAGE_PREFIX)) {
			return defaultPackage;
		}
		InputMethodInfo installed = findKeyboard(inputMethodManager(context).getInputMethodList());
		return installed == null ? null : installed.getPackageName();
	}

	/** The package name of the default input method, whatever keyboard it is, or null. */
	public static String getDefaultKeyboardName(Context context) {
		String defaultId = defaultInputMethodId(context);
		ComponentName component = defaultId == null ? null
				: ComponentName.unflattenFromString(defaultId);
		return component == null ? null : component.getPackageName();
	}

	/**
	 * Compares the version code of the active keyboard with the lowest versions, given as integer
	 * resource ids, that the plug-in works with in part and in full, on a phone or on a tablet
	 * (a screen of size large or more).
	 */
	public static FeatureSupport checkIfSupportsPackage(Context context, int phonePartialId,
			int phoneFullId, int tabletPartialId, int tabletFullId) {
		String keyboardPackage = getActiveAItypePackage(context);
		if (keyboardPackage == null) {
			return FeatureSupport.NONE;
		}
		int versionCode;
		try {
			versionCode = context.getPackageManager().getPackageInfo(keyboardPackage, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return FeatureSupport.NONE;
		}
		Resources resources = context.getResources();
		boolean tablet = (resources.getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		if (versionCode >= resources.getInteger(tablet ? tabletFullId : phoneFullId)) {
			return FeatureSupport.FULL;
		}
		if (versionCode >= resources.getInteger(tablet ? tabletPartialId : phonePartialId)) {
			return FeatureSupport.PARTIAL;
		}
		return FeatureSupport.NONE;
	}

	private static InputMethodManager inputMethodManager(Context context) {
		return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private static String defaultInputMethodId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD);
	}

	private static boolean isKeyboard(InputMethodInfo info) {
		return info.getPackageName().startsWith(KEYBOARD_PACKAGE_PREFIX);
	}

	private static InputMethodInfo findKeyboard(List<InputMethodInfo> inputMethods) {
		for (InputMethodInfo info : inputMethods) {
			if (isKeyboard(info)) {
				return info;
			}
		}
		return null;
	}
}
