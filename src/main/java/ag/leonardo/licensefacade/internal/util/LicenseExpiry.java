package ag.leonardo.licensefacade.internal.util;

import ag.leonardo.licensefacade.api.model.Feature;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Optional;

/**
 * The moment an entitlement stops working, parsed from a {@link Feature}.
 *
 * <p>The end of an entitlement is reported one of three ways, which this type folds together,
 * each given as a {@link String}:
 *
 * <ul>
 *   <li>an absolute expiration date, in epoch seconds;
 *   <li>a usage window, a start time plus a total time, in epoch seconds;
 *   <li>neither, for a perpetual license.</li>
 * </ul>
 */
public record LicenseExpiry(Instant expiresAt) {

    private static final String ABSENT = "null";
    private static final String UNINITIALIZED = "uninitialized";

    /**
     * Reads the end of the entitlement.
     *
     * <p>The absolute expiration date takes precedence; the usage window
     * ({@code timestart + totaltime}) is only a fallback.
     *
     * @return the expiry, or empty for a perpetual or undated license
     */
    public static Optional<LicenseExpiry> of(Feature feature) {
        // An expiration date that is missing or unparseable falls through to the usage window. The
        // result is empty only when both are unusable.
        return fixedDate(feature)
                .or(() -> endOfPeriod(feature))
                .map(Instant::ofEpochSecond)
                .map(LicenseExpiry::new);
    }

    /** Whether the entitlement falls due within the given window. */
    public boolean fallsWithin(Duration window, Instant now) {
        // The edge is inclusive, and an expiry already past also counts: with a 30-day window, an
        // expiry exactly 30 days out and one yesterday both return true.
        return !expiresAt.isAfter(now.plus(window));
    }

    /** The entitlement's end date in the given timezone. */
    public LocalDate on(ZoneId zone) {
        return LocalDate.ofInstant(expiresAt, zone);
    }

    private static Optional<Long> fixedDate(Feature feature) {
        return epochSeconds(feature.getExpirationDate());
    }

    private static Optional<Long> endOfPeriod(Feature feature) {
        // Both parts must parse. A start of 1000 with a total of 500 ends at epoch second 1500.
        return epochSeconds(feature.getTimeStart())
                .flatMap(start -> epochSeconds(feature.getTotalTime()).map(total -> start + total));
    }

    private static Optional<Long> epochSeconds(String value) {
        // Marker values, and anything Long.parseLong rejects such as decimals or formatted dates,
        // read as absent instead of failing.
        if (value == null || ABSENT.equals(value) || UNINITIALIZED.equals(value)) {
            return Optional.empty();
        }
        try {
            return Optional.of(Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

}
