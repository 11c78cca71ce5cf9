/*
 * Checks ActivationVerifier against device states that Device sets up: the installed input
 * methods, the enabled ones, the default id and the installed version code. Only input methods
 * whose package starts with the keyboard prefix count. The default is matched by its full id. The
 * support level comes from comparing the version code with integer resources chosen by screen
 * size.
 */
package com.solrefen.installation;

import static com.solrefen.installation.ActivationVerifier.checkIfSupportsPackage;
import static com.solrefen.installation.ActivationVerifier.getActivationState;
import static com.solrefen.installation.ActivationVerifier.getActiveAItypePackage;
import static com.solrefen.installation.ActivationVerifier.getDefaultKeyboardName;
import static com.solrefen.installation.ActivationVerifier.isThisImeEnabled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solrefen.installation.ActivationVerifier.ActivationState;
import com.solrefen.installation.ActivationVerifier.FeatureSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivationVerifierTest {

	/**
	 * Each test gets the Robolectric application, so the state set through Device and the code
	 * under test share one package manager, input method manager and secure settings.
	 */
	private final Context context = Device.context();

	@Test
	public void anotherVendorsKeyboardDoesNotCount() {
		// Another vendor's keyboard that is installed, enabled and default still reads as not
		// found, because each lookup checks the package prefix. getDefaultKeyboardName reports the
		// default's package whatever it is.
		Device.install(5000, Device.OTHER);
		Device.enable(Device.OTHER);
		Device.setDefault(Device.OTHER.getId());
		assertEquals(ActivationState.NOT_FOUND_ON_THE_DEVICE, getActivationState(context));
		assertNull(getActiveAItypePackage(context));
		assertEquals("com.example.keyboard", getDefaultKeyboardName(context));

		// install replaces the whole installed list, so OTHER is given again. The keyboard is now
		// found but is not in the enabled list.
		Device.install(5000, Device.OTHER, Device.KEYBOARD);
		assertEquals(ActivationState.FOUND_ON_THE_DEVICE_BUT_NOT_ENABLED, getActivationState(context));
		assertFalse(isThisImeEnabled(context));
		// The default is OTHER, so the package comes from the installed keyboard instead.
		assertEquals("com.solrefen.android", getActiveAItypePackage(context));

		Device.enable(Device.OTHER, Device.KEYBOARD);
		assertEquals(ActivationState.ENABLED_BUT_NOT_DEFAULT, getActivationState(context));
		assertTrue(isThisImeEnabled(context));
	}

	@Test
	public void theDefaultIsMatchedById() {
		Device.install(5000, Device.KEYBOARD);
		Device.enable(Device.KEYBOARD);
		// No default has been written yet, so the setting and the name are both null.
		assertNull(getDefaultKeyboardName(context));
		// Same package, other class: the default must equal the keyboard's id, and a package match
		// is not enough.
		Device.setDefault("com.solrefen.android/.OtherIme");
		assertEquals(ActivationState.ENABLED_BUT_NOT_DEFAULT, getActivationState(context));
		Device.setDefault("com.solrefen.android/.Ime");
		assertEquals(ActivationState.ENABLED_AND_SET_AS_DEFAULT, getActivationState(context));
	}

	@Test
	public void theVersionOnAPhoneGivesTheSupport() {
		// Nothing is installed, so there is no package and the result is NONE before any version
		// is read.
		assertEquals(FeatureSupport.NONE, support());
		// On the default phone screen the boundaries fall at 4100 for full support and 4000 for
		// partial support; one below either boundary drops a level.
		Device.setUp(4100);
		assertEquals(FeatureSupport.FULL, support());
		Device.setUp(4099);
		assertEquals(FeatureSupport.PARTIAL, support());
		Device.setUp(4000);
		assertEquals(FeatureSupport.PARTIAL, support());
		Device.setUp(3999);
		assertEquals(FeatureSupport.NONE, support());
	}

	@Test
	public void aLargeScreenUsesTheTabletFigures() {
		// A large screen selects the tablet resources. Here 4100 gives only partial support, 4200
		// gives full support and 4049 gives none.
		RuntimeEnvironment.setQualifiers("large");
		Device.setUp(4100);
		assertEquals(FeatureSupport.PARTIAL, support());
		Device.setUp(4200);
		assertEquals(FeatureSupport.FULL, support());
		Device.setUp(4049);
		assertEquals(FeatureSupport.NONE, support());
	}

	/**
	 * Passes the four resource ids in the order the verifier takes them: phone partial, phone
	 * full, tablet partial, tablet full.
	 */
	private FeatureSupport support() {
		return checkIfSupportsPackage(context, R.integer.phone_partial_version_support,
				R.integer.phone_full_version_support, R.integer.tablet_partial_version_support,
				R.integer.tablet_full_version_support);
	}
}
