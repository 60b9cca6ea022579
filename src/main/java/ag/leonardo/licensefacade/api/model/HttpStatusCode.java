package ag.leonardo.licensefacade.api.model;

import java.util.Arrays;

/**
 * The status codes of the licensing service: the HTTP status codes the client passes on, and the
 * licensing codes it reports in place of the others.
 */
public enum HttpStatusCode {
    /**
     * Codes below 1000 are HTTP status codes; the 11xx codes are the licensing codes.
     */
    METHOD_NOT_ALLOWED(405, "Der Lizenzierungsdienst unterstützt diese Anfrage nicht."),
    NOT_ACCEPTABLE(406, "Der Lizenzierungsdienst kann keine passende Antwort liefern."),
    PROXY_AUTHENTICATION_REQUIRED(407, "Der Proxy-Server verlangt eine Anmeldung."),
    REQUEST_TIMEOUT(408, "Die Anfrage an den Lizenzierungsdienst hat zu lange gedauert."),
    CONFLICT(409, "Die Anfrage steht im Konflikt mit dem Stand beim Lizenzierungsdienst."),
    PAYLOAD_TOO_LARGE(413, "Die Anfrage an den Lizenzierungsdienst ist zu gross."),
    UNSUPPORTED_MEDIA_TYPE(415, "Der Lizenzierungsdienst unterstützt das Format der Anfrage nicht."),
    TOO_MANY_REQUESTS(429, "Zu viele Anfragen an den Lizenzierungsdienst. Bitte versuchen Sie es später erneut."),
    /** Formatted with the host of the licensing service as {@code {0}}. */
    LICENSING_SERVICE_UNREACHABLE(1100, "Der Lizenzierungsdienst {0} ist nicht erreichbar. Bitte prüfen Sie Ihre Internetverbindung."),
    PRODUCT_KEY_NOT_FOUND(1104, "Der Produktschlüssel ist unbekannt."),
    PRODUCT_KEY_NOT_FOR_SERVICE(1105, "Der Produktschlüssel ist für dieses Produkt nicht gültig."),
    FEATURE_EXPIRED(1106, "Die Lizenz zu diesem Produktschlüssel ist abgelaufen.");

    /**
     * Codes must stay unique, since a lookup returns the first constant with the code.
     */
    private final int code;

    private final String description;

    HttpStatusCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * @param code an HTTP status code or a licensing code
     * @return what the code means
     */
    public static String getDescription(int code) {
        // The text comes back unformatted, so the {0} of LICENSING_SERVICE_UNREACHABLE must still
        // be filled in. A code not listed, such as 404, gives the unknown-status text.
        return Arrays.stream(values())
                .filter(status -> status.code == code)
                .map(status -> status.description)
                .findFirst()
                .orElse("Unbekannter Status des Lizenzierungsdienstes.");
    }
}
