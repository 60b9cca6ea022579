/*
 * Checks the string-driven license model. It covers how LicenseType.fromCode maps codes and how a
 * feature's license type and lock flag decide between provisional and time-based. It also covers
 * which flags make a feature valid, and that licensing status codes carry their own German
 * descriptions.
 */
package ag.leonardo.licensefacade.api.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.MessageFormat;

import org.junit.jupiter.api.Test;

class LicenseModelTest {

	@Test
	void licenseTypeCodesDecideProvisionalAndTimeBasedLicenses() {
		assertEquals(LicenseType.UNKNOWN, LicenseType.fromCode(null));
		assertEquals(LicenseType.UNKNOWN, LicenseType.fromCode(""));
		assertEquals(LicenseType.UNKNOWN, LicenseType.fromCode("subscription"));
		// Blanks around a code are ignored, so " TimePeriod " still yields a trial type.
		assertTrue(LicenseType.fromCode(" TimePeriod ").isTrial());

		var feature = new Feature();
		feature.setLicenseType("trial");
		feature.setLocked("false");
		assertTrue(feature.isProvisional());
		assertFalse(feature.isTimeBasedLicense());
		// "TRUE" counts as true, so the lock turns the trial from provisional into time-based.
		feature.setLocked("TRUE");
		assertFalse(feature.isProvisional());
		assertTrue(feature.isTimeBasedLicense());
		feature.setLicenseType("perpetual");
		assertFalse(feature.isProvisional() || feature.isTimeBasedLicense());
		// The getter gives the German display text for the perpetual type, not the code that was
		// set.
		assertEquals("Unbefristet", feature.getLicenseType());
	}

	@Test
	void aFeatureIsValidOnlyWhenUsableEnabledUnexpiredAndNotCloned() {
		var feature = new Feature();
		feature.setUsable("true");
		assertTrue(feature.isValid());
		feature.setDisabled("true");
		assertFalse(feature.isValid());
		feature.setDisabled("false");
		feature.setExpired("true");
		assertFalse(feature.isValid());
		feature.setExpired("false");
		feature.setCloned(true);
		assertFalse(feature.isValid());
		feature.setCloned(false);
		// "yes" is not read as true, so the feature becomes unusable and therefore invalid.
		feature.setUsable("yes");
		assertFalse(feature.isValid());
	}

	@Test
	void licensingCodesHaveTheirOwnDescriptions() {
		assertTrue(HttpStatusCode.getDescription(1104).contains("unbekannt"));
		assertTrue(HttpStatusCode.getDescription(1105).contains("nicht gültig"));
		assertTrue(HttpStatusCode.getDescription(1106).contains("abgelaufen"));
		// The description of 1100 is a MessageFormat pattern that places its first argument before
		// "ist nicht erreichbar".
		assertTrue(MessageFormat.format(HttpStatusCode.getDescription(1100), "lizenz.invalid").contains("lizenz.invalid ist nicht erreichbar"));
	}
}
