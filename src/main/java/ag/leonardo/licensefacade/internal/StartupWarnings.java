package ag.leonardo.licensefacade.internal;

import ag.leonardo.licensefacade.api.model.Feature;
import ag.leonardo.licensefacade.api.model.StartupWarning;
import ag.leonardo.licensefacade.api.util.LicenseServiceMessages;
import ag.leonardo.licensefacade.internal.config.ConfigContainer;
import ag.leonardo.licensefacade.internal.util.LicenseExpiry;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Builds the {@linkplain StartupWarning warnings} announced at startup. Availability is
 * supplied by the caller.
 */
public final class StartupWarnings {

    /** Configuration key overriding {@link #DEFAULT_EXPIRY_WINDOW_DAYS}. */
    static final String EXPIRY_WINDOW_DAYS_PROPERTY = "leonardo.licenseExpiryWarningDays";
    /**
     * Used when the property is absent or not positive.
     */
    static final int DEFAULT_EXPIRY_WINDOW_DAYS = 30;

    /**
     * Localized with the default format locale at class load, so later locale changes do not
     * affect it.
     */
    private static final DateTimeFormatter EXPIRY_DATE = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);

    private StartupWarnings() {
    }

    /**
     * Builds the expiry warning for the feature identifying the active protection key - empty if
     * it has no expiry or its expiry is further out than the configured window. Detached leases
     * are ignored.
     *
     * @param identificationFeature the feature identifying the key, or {@code null} - this
     *                              check then does nothing
     * @param productName           interpolated into the warning message
     */
    public static Optional<StartupWarning> expiring(Feature identificationFeature, String productName, Instant now) {
        // The window is read from configuration on every call, not cached.
        return expiring(identificationFeature, productName, now, configuredWindow());
    }

    static Optional<StartupWarning> expiring(Feature identificationFeature, String productName, Instant now,
                                             Duration window) {
        // Null and detached leases are filtered out before LicenseExpiry::of runs. Features
        // without an expiry give empty from there.
        return Optional.ofNullable(identificationFeature)
                .filter(Predicate.not(Feature::isDetachedLease))
                .flatMap(LicenseExpiry::of)
                .filter(expiry -> expiry.fallsWithin(window, now))
                .map(expiry -> expiring(expiry, productName, ZoneId.systemDefault()));
    }

    /**
     * Warns when the licensing service is not reachable.
     *
     * @param serviceUrl lazy - only evaluated when there is something to warn about
     */
    public static Optional<StartupWarning> licensingServiceUnreachable(BooleanSupplier reachable,
                                                                       Supplier<String> serviceUrl) {
        // reachable is evaluated first; serviceUrl is only read when it returns false.
        return reachable.getAsBoolean() ? Optional.empty() : Optional.of(unreachable(serviceUrl.get()));
    }

    /** The {@value #EXPIRY_WINDOW_DAYS_PROPERTY} setting, or the default window if absent/not positive. */
    static Duration configuredWindow() {
        int days = ConfigContainer.INSTANCE.config().resolve(EXPIRY_WINDOW_DAYS_PROPERTY)
                .asInt()
                .filter(configured -> configured > 0)
                .orElse(DEFAULT_EXPIRY_WINDOW_DAYS);
        // Exact 24-hour days, so 30 gives 720 hours, regardless of daylight-saving changes.
        return Duration.ofDays(days);
    }

    private static StartupWarning unreachable(String serviceUrl) {
        return new StartupWarning(StartupWarning.Kind.LICENSING_SERVICE_UNREACHABLE, serviceUrl,
                LicenseServiceMessages.format("license.startup.licensingServiceUnreachable", serviceUrl));
    }

    private static StartupWarning expiring(LicenseExpiry expiry, String productName, ZoneId zone) {
        // Formatted in the system default zone, so an expiry near midnight UTC can show the
        // previous or next calendar day.
        String date = EXPIRY_DATE.format(expiry.on(zone));
        return new StartupWarning(StartupWarning.Kind.LICENSE_EXPIRING, date,
                LicenseServiceMessages.format("license.startup.expiring", productName, date));
    }
}
