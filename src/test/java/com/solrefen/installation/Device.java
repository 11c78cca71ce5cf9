/*
 * Builds the device's input method state for the tests through Robolectric shadows. install sets
 * the installed input method list and a package with its version code, enable sets the enabled
 * list, and setDefault writes the default input method secure setting. Each call replaces what was
 * set before, so a test lists every input method it wants each time. PickerShadow replaces
 * showInputMethodPicker in tests configured with it, and either counts calls or throws.
 */
package com.solrefen.installation;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.util.Arrays;

/** Sets the keyboards of the device as the system would hold them. */
final class Device {

	static final InputMethodInfo KEYBOARD = keyboard("com.solrefen.android", "com.solrefen.android.Ime");
	static final InputMethodInfo OTHER = keyboard("com.example.keyboard", "com.example.keyboard.Ime");

	private Device() {
	}

	static InputMethodInfo keyboard(String packageName, String className) {
		// The id the verifier compares with the default is built from these two names, for example
		// com.solrefen.android/.Ime for KEYBOARD.
		return new InputMethodInfo(packageName, className, "Keyboard", null);
	}

	static void install(int versionCode, InputMethodInfo... keyboards) {
		shadowOf(imm()).setInputMethodInfoList(Arrays.asList(keyboards));
		PackageInfo info = new PackageInfo();
		// Only the first input method's package gets a PackageInfo, so its version code is the one
		// the verifier reads. An empty keyboards argument fails here.
		info.packageName = keyboards[0].getPackageName();
		info.versionCode = versionCode;
		shadowOf(context().getPackageManager()).installPackage(info);
	}

	static void enable(InputMethodInfo... keyboards) {
		shadowOf(imm()).setEnabledInputMethodInfoList(Arrays.asList(keyboards));
	}

	static void setDefault(String id) {
		Settings.Secure.putString(context().getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD, id);
	}

	/** Installs, enables and sets the keyboard as default. */
	static void setUp(int versionCode) {
		install(versionCode, KEYBOARD);
		enable(KEYBOARD);
		setDefault(KEYBOARD.getId());
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	private static InputMethodManager imm() {
		return (InputMethodManager) context().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/** Counts the calls of the input method picker, which is system UI, or fails them. */
	@Implements(InputMethodManager.class)
	public static class PickerShadow extends ShadowInputMethodManager {
		/**
		 * These fields are static, so tests can set and read them without reaching the shadow
		 * instance. MainWindowTest resets both before each test.
		 */
		static int shown;
		static boolean fails;

		@Implementation
		protected void showInputMethodPicker() {
			// While fails is set, every call throws IllegalStateException and is not counted.
			if (fails) {
				throw new IllegalStateException("no picker");
			}
			shown++;
		}
	}
}
