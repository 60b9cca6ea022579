package ag.leonardo.licensefacade.internal.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/// Decides whether this machine reaches the outside world through the trusted company network.
///
/// That check needs the machine's *public* address, and a machine behind a NAT, a VPN, or a gateway does not
/// know that address on its own. So the egress address has to be asked of a public service.
///
/// The question is asked once and the answer kept.
///
/// A machine that cannot say which way it reaches the internet is not trusted.
public final class TrustedNetwork {

    /// The public egress address an outward request from the trusted network leaves through.
    private static final String LEONARDO_EGRESS = "203.0.113.32";

    /// The service asked for this machine's public address. Returns the address as the response body.
    private static final URI PUBLIC_ADDRESS_SERVICE = URI.create("https://checkip.amazonaws.com");

    /// The most the lookup may take, for connecting and for the request each.
    private static final Duration TIMEOUT = Duration.ofSeconds(2);

    private static final int HTTP_OK = 200;

    private static final Logger LOGGER = LogManager.getLogger(TrustedNetwork.class);

    private final Supplier<Optional<String>> publicAddress;
    /**
     * Boxed so that null can mean "not decided yet". Volatile makes a decided verdict visible to
     * every thread.
     */
    private volatile Boolean verdict;

    /// Asks the public address lazily, the first time [#admitsThisMachine()] is called.
    ///
    /// @param publicAddress how to find this machine's public address, empty when it cannot be found
    TrustedNetwork(Supplier<Optional<String>> publicAddress) {
        this.publicAddress = publicAddress;
    }

    /// Judges this machine by the public address the public address service reports for it.
    ///
    /// @return the trusted network check for this machine
    public static TrustedNetwork ofThisMachine() {
        return new TrustedNetwork(TrustedNetwork::lookUpPublicAddress);
    }

    /// Reports whether this machine reaches the internet through the trusted network.
    ///
    /// @return `true` when the machine's public egress address is the trusted one
    public boolean admitsThisMachine() {
        // This check-then-set is not atomic, so concurrent first calls may each run the lookup.
        // Any outcome, false included, is then kept for this instance's lifetime and never
        // retried.
        if (verdict == null) {
            verdict = publicAddress.get().map(TrustedNetwork::isLeonardoEgress)
                    .orElseGet(TrustedNetwork::unestablishedAddress);
        }
        return verdict;
    }

    private static boolean isLeonardoEgress(String address) {
        if (LEONARDO_EGRESS.equals(address.strip())) {
            return true;
        }
        // The supplier defers the strip until the message is actually logged.
        LOGGER.warn("This machine reaches the internet as {}, not through the Examplecorp egress", address::strip);
        return false;
    }

    private static boolean unestablishedAddress() {
        LOGGER.warn("Cannot establish how this machine reaches the internet, so it is not trusted");
        return false;
    }

    private static Optional<String> lookUpPublicAddress() {
        HttpRequest request = HttpRequest.newBuilder(PUBLIC_ADDRESS_SERVICE)
                .timeout(TIMEOUT).GET().build();

        try (HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build()) {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 counts as an unknown address, which makes the machine
            // untrusted.
            return response.statusCode() == HTTP_OK ? Optional.of(response.body()) : Optional.empty();
        } catch (IOException e) {
            // A timeout also lands here as an IOException, after at most two seconds to connect
            // plus two seconds for the request.
            LOGGER.warn(() -> "Cannot reach " + PUBLIC_ADDRESS_SERVICE + " for this machine's address", e);
            return Optional.empty();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers still see it. The empty result still
            // makes the machine untrusted.
            Thread.currentThread().interrupt();
            return Optional.empty();
        }
    }
}
