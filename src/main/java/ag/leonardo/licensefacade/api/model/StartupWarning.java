/*
 * Immutable startup warning, tagged by kind, carrying a token and message.
 */
package ag.leonardo.licensefacade.api.model;

public record StartupWarning(Kind kind, String token, String message) {

    public enum Kind {
        LICENSE_EXPIRING,
        LICENSING_SERVICE_UNREACHABLE
    }
}
