/*
 * Exercises HaspService on a fixed license-manager XML document. It parses the document into
 * HaspInfo, picks the identification feature for a feature name, lists the protection keys
 * carrying it, matches a feature to a given key and finds detached leases. It also checks that
 * malformed or entity-bearing XML is refused, how secure-storage reads retry and give up, how a
 * nonzero status becomes an exception, and the length limit for activation information. Each test
 * parses DOC afresh, so edits one test makes to the parsed tree never reach another.
 */
package ag.leonardo.licensefacade.api.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ag.leonardo.licensefacade.api.LicenseServiceException;
import ag.leonardo.licensefacade.api.NoFeatureException;
import ag.leonardo.licensefacade.api.model.Feature;
import ag.leonardo.licensefacade.internal.model.LicensingApiStatusCode;
import ag.leonardo.licensefacade.service.newHasp.HaspInfo;
import ag.leonardo.licensefacade.testing.TestConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HaspServiceTest {

	/** Product 1 is usable, product 2 sits on a cloned key (its first feature named only by id), product 3 is an expired detached lease. */
	private static final String DOC = """
			<?xml version="1.0" encoding="UTF-8" ?>
			<hasp_info>
			  <product id="1" name="RF3000 Demo">
			    <hasp id="111" attached="false"/>
			    <feature id="1" name="rf3000-full" usable="true" license_type="trial"/>
			  </product>
			  <product id="2" name="RF3000" clone_protected="true">
			    <hasp id="222" fingerprint_change="cloned"/>
			    <feature id="1" name="" usable="true" license_type="perpetual"/>
			    <feature id="2" name="leo-demo" usable="true"/>
			  </product>
			  <product id="3" name="RF3000 Pro">
			    <hasp id="333" attached="true"/>
			    <feature id="1" name="rf3000-full" usable="true" expired="true"/>
			  </product>
			</hasp_info>
			""";

	/**
	 * JUnit creates a new test instance per method, so each test gets its own service built from a
	 * fresh TestConfiguration.
	 */
	private final HaspService service = HaspService.createHaspService(new TestConfiguration());

	@Test
	void findsTheUsableIdentificationFeatureAndTheUnclonedKeysStrongestFirst() {
		HaspInfo info = service.extractHaspInfo(DOC);
		Feature feature = service.getProductIdentificationFeature("rf3000-full", info);
		assertEquals("111", feature.getProtectionKeyId());
		assertTrue(feature.isValid());
		// The order is part of what is checked: 333 comes before 111 even though 333's feature is
		// expired, and cloned key 222 is left out.
		assertEquals(List.of("333", "111"), service.findProtectionKeysWithFeature("rf3000-full", info));
	}

	@Test
	void withoutUsableFeatureAnUnclonedOneWinsAndACloneIsOnlyReported() {
		HaspInfo info = service.extractHaspInfo(DOC);
		// Removing index 2 drops product 3, and product 1's feature is made unusable. Key 111
		// still wins over the cloned key 222.
		info.getProduct().remove(2);
		info.getProduct().get(0).getFeature().get(0).setUsable("false");
		assertEquals("111", service.getProductIdentificationFeature("rf3000-full", info).getProtectionKeyId());

		// Once product 1 is gone, only the cloned product 2 is left. The feature returned carries
		// the requested name although its XML name was empty, and it comes back unusable.
		info.getProduct().remove(0);
		Feature clone = service.getProductIdentificationFeature("rf3000-full", info);
		assertEquals("222", clone.getProtectionKeyId());
		assertEquals("rf3000-full", clone.getName());
		assertTrue(clone.getParentProduct().getFeatures().stream().allMatch(f -> f.isCloned() && !f.isUsable()));
		assertFalse(clone.isUsable());
		// Cloned keys are not listed, so the list is empty, and an unknown name gives null rather
		// than an exception.
		assertEquals(List.of(), service.findProtectionKeysWithFeature("rf3000-full", info));
		assertNull(service.getProductIdentificationFeature("leo-vertigo", info));
	}

	@Test
	void featureOfAProtectionKeyIsMatchedByCatalogIdOrRefusedNamingTheFeature() {
		HaspInfo info = service.extractHaspInfo(DOC);
		// Product 2's feature 1 has an empty name, so this match cannot rest on the name. The
		// result belongs to cloned product 2.
		Feature feature = service.getFeatureForProtectionKey("rf3000-full", "222", info);
		assertEquals(2, feature.getParentProduct().getId());
		assertTrue(feature.isCloned());

		// Key 111 carries no leo-demo feature. The refusal wraps a NoFeatureException that names
		// the feature asked for.
		var e = assertThrows(LicenseServiceException.class, () -> service.getFeatureForProtectionKey("leo-demo", "111", info));
		assertEquals("leo-demo", assertInstanceOf(NoFeatureException.class, e.getCause()).getFeatureName());
	}

	@Test
	void attachedSearchOnlyTakesDetachedLeases() {
		HaspInfo info = service.extractHaspInfo(DOC);
		// Key 333, marked attached="true", is returned as the detached lease even though its
		// feature is expired; key 111 with attached="false" is passed over.
		Feature lease = service.searchAttachedProductIdentificationFeature("rf3000-full", info);
		assertEquals("333", lease.getProtectionKeyId());
		assertTrue(lease.isDetachedLease());
		// leo-demo sits only on key 222, which has no attached attribute, so nothing is found.
		assertNull(service.searchAttachedProductIdentificationFeature("leo-demo", info));
	}

	@Test
	void unreadableDocumentsAreRefusedAndExternalEntitiesNotRead(@TempDir Path dir) throws Exception {
		// A truncated document surfaces as LicenseServiceException, not as a raw parser exception.
		assertThrows(LicenseServiceException.class, () -> service.extractHaspInfo("<hasp_info><product id=\"1\">"));
		Path secret = Files.writeString(dir.resolve("secret.txt"), "SECRET");
		// The DOCTYPE declares an external entity pointing at the temp file, and the parse must
		// fail rather than pull "SECRET" into the hasp element.
		String xxe = "<?xml version=\"1.0\"?><!DOCTYPE hasp_info [<!ENTITY x SYSTEM \"" + secret.toUri()
				+ "\">]><hasp_info><product id=\"1\"><hasp id=\"1\">&x;</hasp></product></hasp_info>";
		assertThrows(LicenseServiceException.class, () -> service.extractHaspInfo(xxe));
	}

	@Test
	void secureStorageReadRetriesWhileTheLicenseManagerIsUnreachableAndTakesNoResultsAsEmpty() {
		// Two answers with status 33, then one with status 0. The read must keep retrying until
		// the successful answer and consume all three.
		var answers = new ArrayDeque<>(List.of(
				new HaspService.SecureStorageResult(33, null),
				new HaspService.SecureStorageResult(33, null),
				new HaspService.SecureStorageResult(0, DOC)));
		assertEquals(DOC, service.readSecureStorage("scope", scope -> answers.poll(), Duration.ZERO));
		assertTrue(answers.isEmpty());

		String empty = "<hasp_info></hasp_info>";
		// Status 50 without data and status 0 with an empty string both come back as the empty
		// hasp_info document, not as an error.
		assertEquals(empty, service.readSecureStorage("scope", s -> new HaspService.SecureStorageResult(50, null), Duration.ZERO));
		assertEquals(empty, service.readSecureStorage("scope", s -> new HaspService.SecureStorageResult(0, ""), Duration.ZERO));
	}

	@Test
	void secureStorageReadGivesUpWithTheSentinelStatus() {
		var attempts = new AtomicInteger();
		// A read that keeps answering 33 is given up after exactly 21 attempts. The exception's
		// info carries 33 as its status code.
		var unreachable = assertThrows(LicenseServiceException.class, () -> service.readSecureStorage("scope", s -> {
			attempts.incrementAndGet();
			return new HaspService.SecureStorageResult(33, null);
		}, Duration.ZERO));
		assertEquals(21, attempts.get());
		assertEquals(33, unreachable.getLicenseServiceInfo().getStatusCode());

		attempts.set(0);
		// Status 7 is not retried: there is a single attempt, and the description is the one
		// LicensingApiStatusCode gives for 7.
		var refused = assertThrows(LicenseServiceException.class, () -> service.readSecureStorage("scope", s -> {
			attempts.incrementAndGet();
			return new HaspService.SecureStorageResult(7, null);
		}, Duration.ZERO));
		assertEquals(1, attempts.get());
		assertEquals(LicensingApiStatusCode.getDescription(7), refused.getLicenseServiceInfo().getStatusDescription());

		// requireOk returns quietly for 0. For 31 it throws, carrying 31 as the status code.
		service.requireOk(0);
		assertEquals(31, assertThrows(LicenseServiceException.class, () -> service.requireOk(31)).getLicenseServiceInfo().getStatusCode());
	}

	@Test
	void activationInformationBeyondTheKeyMemoryIsRefusedBeforeLogin() {
		// 191 characters are refused with no service info attached. 190 characters pass that check
		// and fail later in a way that does attach service info.
		var tooLong = assertThrows(LicenseServiceException.class, () -> service.writeActivationInformation("x".repeat(191), "111"));
		assertNull(tooLong.getLicenseServiceInfo());
		var loginRefused = assertThrows(LicenseServiceException.class, () -> service.writeActivationInformation("x".repeat(190), "111"));
		assertNotNull(loginRefused.getLicenseServiceInfo());
	}
}
