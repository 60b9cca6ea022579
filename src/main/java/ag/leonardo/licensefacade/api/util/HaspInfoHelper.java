/*
 * Copies license data from the HASP service's own types (HaspInfo products, features, hasp keys
 * and license managers, plus session-view features and HaspinfoLicenseManager entries) into the
 * facade's api model and the internal LicenseServiceHasp. Each converter builds a fresh target and
 * copies field by field, and the list converters apply the single-item converter in input order.
 * convertProduct ties the pieces together: it converts the feature list, links each converted
 * feature back to the new product, and attaches the converted hasp.
 */
package ag.leonardo.licensefacade.api.util;

import ag.leonardo.licensefacade.api.model.Feature;
import ag.leonardo.licensefacade.api.model.LicenseManager;
import ag.leonardo.licensefacade.api.model.Product;
import ag.leonardo.licensefacade.internal.model.LicenseServiceHasp;
import ag.leonardo.licensefacade.service.haspinfoLicenseManager.HaspinfoLicenseManager;
import ag.leonardo.licensefacade.service.newHasp.HaspInfo;
import ag.leonardo.licensefacade.service.sessionView.HaspSessionView;

import java.util.ArrayList;
import java.util.List;

public final class HaspInfoHelper {

	private HaspInfoHelper() {
	}

	/**
	 * Returns a new ArrayList in input order; an empty input gives an empty list, and a null input
	 * throws NullPointerException from the loop.
	 */
	public static List<Feature> convertFeatureList(List<HaspInfo.Product.Feature> featureList) {
		List<Feature> convertedList = new ArrayList<>();
		for (HaspInfo.Product.Feature f : featureList) {
			convertedList.add(convertFeature(f));
		}
		return convertedList;
	}

	public static Feature convertFeature(HaspInfo.Product.Feature feature) {
		Feature convertedFeature = new Feature();
		convertedFeature.setId(feature.getId());
		convertedFeature.setName(feature.getName());
		convertedFeature.setLocked(feature.getLocked());
		convertedFeature.setLicenseType(feature.getLicenseType());
		convertedFeature.setUsable(feature.getUsable());
		convertedFeature.setVmEnabled(feature.getVmenabled());
		convertedFeature.setDisabled(feature.getDisabled());
		convertedFeature.setExpired(feature.getExpired());
		convertedFeature.setDetachable(feature.getDetachable());
		convertedFeature.setSeats(feature.getSeats());
		convertedFeature.setExport(feature.getExport());
		convertedFeature.setCount(feature.getCount());
		// A null reference passed to String.valueOf becomes the text "null";
		// LicenseServiceBase.getRemainingDays tests for that text (and for "uninitialized") before
		// parsing a number.
		convertedFeature.setTimeStart(String.valueOf(feature.getTimeStart()));
		convertedFeature.setTotalTime(String.valueOf(feature.getTotalTime()));
		convertedFeature.setExpirationDate(String.valueOf(feature.getExpDate()));
		// Each converted feature starts with its own empty, mutable session list.
		convertedFeature.setSessions(new ArrayList<>());

		return convertedFeature;
	}

	/**
	 * Only id and name come from the session view; the other status fields are filled with empty
	 * strings, and the expiration date is not set here.
	 */
	public static Feature convertFeature(HaspSessionView.Feature feature) {
		Feature convertedFeature = new Feature();
		// shortValue narrows the id, so values beyond the short range wrap: 70000 becomes 4464.
		convertedFeature.setId(feature.getId().shortValue());
		convertedFeature.setName(feature.getName());

		convertedFeature.setLocked("");
		convertedFeature.setLicenseType("");
		convertedFeature.setUsable("");
		convertedFeature.setVmEnabled("");
		convertedFeature.setDisabled("");
		convertedFeature.setExpired("");
		convertedFeature.setDetachable("");
		convertedFeature.setSeats("");
		convertedFeature.setExport("");
		convertedFeature.setCount("");
		convertedFeature.setTimeStart("");
		convertedFeature.setTotalTime("");

		return convertedFeature;
	}

	public static List<Product> convertProductList(List<HaspInfo.Product> productList) {
		List<Product> convertedList = new ArrayList<>();
		for (HaspInfo.Product p : productList) {
			convertedList.add(convertProduct(p));
		}
		return convertedList;
	}

	public static Product convertProduct(HaspInfo.Product prod) {
		Product newProd = new Product();
		// intValue narrows the product id to int.
		newProd.setId(prod.getId().intValue());
		newProd.setName(prod.getName());
		newProd.setDetachable(prod.getDetachable());

		List<HaspInfo.Product.Feature> features = prod.getFeature();
		newProd.setFeatures(convertFeatureList(features));

		// The back-link matters: LicenseServiceBase.updateLicenseServiceModel reaches the product
		// through the identification feature's getParentProduct and throws when it is null.
		for (Feature f : newProd.getFeatures()) {
			f.setParentProduct(newProd);
		}

		// A product without hasp data gets a null hasp, because convertHasp returns null for null
		// input.
		newProd.setHasp(convertHasp(prod.getHasp()));

		return newProd;
	}

	public static LicenseServiceHasp convertHasp(HaspInfo.Product.Hasp hasp) {
		if (hasp == null) {
			return null;
		}

		LicenseServiceHasp newHasp = new LicenseServiceHasp();
		newHasp.setValue(hasp.getValue());
		newHasp.setId(hasp.getId());
		newHasp.setType(hasp.getType());
		newHasp.setConfiguration(hasp.getConfiguration());
		newHasp.setCloneProtected(hasp.getCloneProtected());
		newHasp.setDisabled(hasp.getDisabled());
		newHasp.setVersion(hasp.getVersion());
		newHasp.setHwVersion(hasp.getHwVersion());
		newHasp.setUpdatecounter(hasp.getUpdatecounter());
		newHasp.setDetachable(hasp.getDetachable());
		newHasp.setAttached(hasp.getAttached());
		newHasp.setRecipient(hasp.getRecipient());
		newHasp.setRehostEnduserManaged(hasp.getRehostEnduserManaged());
		newHasp.setKeyModel(hasp.getKeyModel());
		newHasp.setKeyType(hasp.getKeyType());
		newHasp.setFormFactor(hasp.getFormFactor());
		newHasp.setResponseTime(hasp.getResponseTime());
		newHasp.setHwPlatform(hasp.getHwPlatform());
		newHasp.setDriverless(hasp.getDriverless());
		newHasp.setHaspEnabled(hasp.getHaspEnabled());
		newHasp.setFingerprintChange(hasp.getFingerprintChange());
		newHasp.setVclockEnabled(hasp.getVclockEnabled());
		newHasp.setDetachable(hasp.getDetachable());

		return newHasp;
	}

	/**
	 * Both overloads copy the same six fields from their two source types; neither checks for
	 * null, so a null argument throws NullPointerException at the first getter.
	 */
	public static LicenseManager convertLicenseManager(HaspInfo.Product.LicenseManager lm) {
		LicenseManager newLm = new LicenseManager();

		newLm.setValue(lm.getValue());
		newLm.setHostname(lm.getHostname());
		newLm.setIp(lm.getIp());
		newLm.setArchitecture(lm.getArchitecture());
		newLm.setOsname(lm.getOsname());
		newLm.setVersion(lm.getVersion());

		return newLm;
	}

	public static LicenseManager convertLicenseManager(HaspinfoLicenseManager.LicenseManager lm) {
		LicenseManager newLm = new LicenseManager();

		newLm.setValue(lm.getValue());
		newLm.setHostname(lm.getHostname());
		newLm.setIp(lm.getIp());
		newLm.setArchitecture(lm.getArchitecture());
		newLm.setOsname(lm.getOsname());
		newLm.setVersion(lm.getVersion());

		return newLm;
	}

	/**
	 * Uses the HaspinfoLicenseManager overload for each entry, keeping order.
	 */
	public static List<LicenseManager> convertLicenseManagerList(
			List<HaspinfoLicenseManager.LicenseManager> lmList) {
		List<LicenseManager> convertedList = new ArrayList<>();
		for (HaspinfoLicenseManager.LicenseManager lm : lmList) {
			convertedList.add(convertLicenseManager(lm));
		}
		return convertedList;
	}

}
