/*
 * Models one license feature as plain fields, mostly filled from text values, with Lombok
 * generating the remaining accessors. The string setter overloads turn flags into booleans through
 * toBoolean, and setLicenseType resolves a code to a LicenseType. Derived checks combine these
 * flags: isValid for usability, isProvisional and isTimeBasedLicense for trial licenses, and
 * isDetachedLease via the parent product. Setting the parent product also copies its hasp id into
 * protectionKeyId.
 */
package ag.leonardo.licensefacade.api.model;

import ag.leonardo.licensefacade.internal.model.LicenseServiceHasp;
import ag.leonardo.licensefacade.internal.model.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Feature {
    private String value;
    private Short id;
    private String name;
    private boolean locked;
    private LicenseType licenseType;
    private boolean usable;
    private boolean vmEnabled;
    private boolean disabled;
    private boolean expired;
    private boolean detachable;
    private boolean cloned;
    private String seats;
    private String export;
    private String count;
    private String counterFix;
    private String counterVar;
    private String timeStart;
    private String totalTime;
    private String expirationDate;
    // Reference to the parent product
    private Product parentProduct;
    private int sortingIndex;
    private String protectionKeyId;
    private List<Session> sessions = new ArrayList<>();

    /**
     * True only when usable and none of disabled, expired or cloned is set; e.g. usable but cloned
     * gives false.
     */
    public boolean isValid() {
        return usable && !disabled && !expired && !cloned;
    }

    /**
     * Reads the parent's hasp attached flag as text; a null anywhere along the chain, or text
     * other than "true", yields false.
     */
    public boolean isDetachedLease() {
        return Optional.ofNullable(parentProduct)
                .map(Product::getHasp)
                .map(LicenseServiceHasp::getAttached)
                .map(Boolean::parseBoolean)
                .orElse(false);
    }

    /**
     * Provisional and time-based split trial licenses by the locked flag; licenseType must be set
     * first, since both dereference it.
     */
    public boolean isProvisional() {
        return licenseType.isTrial() && !isLocked();
    }

    public boolean isTimeBasedLicense() {
        return licenseType.isTrial() && isLocked();
    }

    /**
     * id must be set before this is called, because unboxing a null Short throws.
     */
    public int getId() {
        return id.shortValue();
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getLicenseType() {
        return licenseType.getDisplayName();
    }

    /**
     * Takes a code resolved by LicenseType.fromCode, not the display name the getter returns.
     */
    public void setLicenseType(String licenseType) {
        this.licenseType = LicenseType.fromCode(licenseType);
    }

    public void setLocked(String locked) {
        this.locked = toBoolean(locked);
    }

    public void setUsable(boolean usable) {
        this.usable = usable;
    }

    public void setUsable(String usable) {
        this.usable = toBoolean(usable);
    }

    public void setVmEnabled(boolean vmEnabled) {
        this.vmEnabled = vmEnabled;
    }

    public void setVmEnabled(String vmEnabled) {
        this.vmEnabled = toBoolean(vmEnabled);
    }

    public void setDisabled(String disabled) {
        this.disabled = toBoolean(disabled);
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public void setExpired(String expired) {
        this.expired = toBoolean(expired);
    }

    public void setDetachable(String detachable) {
        this.detachable = toBoolean(detachable);
    }

    public void setParentProduct(Product parentProduct) {
        this.parentProduct = parentProduct;
        // protectionKeyId is only overwritten when a hasp exists, so passing null keeps the
        // previous id; concatenating with "" gives the id's string form.
        if (parentProduct != null && parentProduct.getHasp() != null) {
            this.protectionKeyId = "" + parentProduct.getHasp().getId();
        }
    }

    /**
     * Only "true" in any letter case counts; null, empty or "yes" become false.
     */
    private boolean toBoolean(String value) {
        return "true".equalsIgnoreCase(value);
    }
}
