package ag.leonardo.licensefacade.api.model;

import java.util.Arrays;
import java.util.Locale;

import lombok.Getter;

/**
 * The license type of a feature, as the Sentinel names it.
 */
public enum LicenseType {
    PERPETUAL("perpetual", "Unbefristet", false),
    EXECUTIONS("executions", "Anzahl Ausführungen", false),
    EXPIRATION("expiration", "Bis Ablaufdatum", true),
    TIME_PERIOD("timeperiod", "Befristeter Zeitraum", true),
    TRIAL("trial", "Testlizenz", true),
    /** An empty code, or one the Sentinel does not document. */
    UNKNOWN("", "Unbekannt", false);

    private final String code;

    @Getter
    private final String displayName;

    /** Whether the license runs out with time (trial, time period or expiration date). */
    private final boolean trial;

    LicenseType(String code, String displayName, boolean trial) {
        this.code = code;
        this.displayName = displayName;
        this.trial = trial;
    }

    public boolean isTrial() {
        return trial;
    }

    /**
     * @param code the license type as the Sentinel reports it, may be empty or {@code null}
     * @return the license type of that code, {@link #UNKNOWN} for an empty or unknown code
     */
    public static LicenseType fromCode(String code) {
        // Trims and lowercases without regard to locale, so " TimePeriod " becomes "timeperiod"
        // and gives TIME_PERIOD.
        String normalized = code == null ? "" : code.trim().toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(type -> type != UNKNOWN && type.code.equals(normalized))
                .findFirst()
                .orElse(UNKNOWN);
    }
}
