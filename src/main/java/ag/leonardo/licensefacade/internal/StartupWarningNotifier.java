package ag.leonardo.licensefacade.internal;

import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.api.model.Feature;
import ag.leonardo.licensefacade.api.model.StartupWarning;
import ag.leonardo.licensefacade.internal.service.ems.api.factory.ApiFactory;
import ag.leonardo.licensefacade.internal.service.ems.api.rest.EmsLicensingServiceClient;
import ag.leonardo.licensefacade.internal.ui.dialogs.StartupWarningDialog;
import ag.leonardo.licensefacade.internal.util.LicenseServerAddress;
import ag.leonardo.licensefacade.internal.util.StartupWarningSuppression;

import java.awt.Component;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Resolves, in the background, the things worth warning on at startup - the active protection
 * key's license expiring soon and the licensing service being unreachable (both built by
 * {@link StartupWarnings}) - and presents the unsuppressed remainder via
 * {@link StartupWarningDialog}.
 */
public final class StartupWarningNotifier {

    private static final Logger LOGGER = LogManager.getLogger(StartupWarningNotifier.class);

    /**
     * Returns the subset of the given warnings the user dismissed; present() records each one as
     * suppressed.
     */
    @FunctionalInterface
    interface WarningDialog {
        Set<StartupWarning> show(Component parent, List<StartupWarning> warnings);
    }

    private final Supplier<List<StartupWarning>> pending;
    private final StartupWarningSuppression suppression;
    private final WarningDialog dialog;

    StartupWarningNotifier(Supplier<List<StartupWarning>> pending, StartupWarningSuppression suppression, WarningDialog dialog) {
        this.pending = pending;
        this.suppression = suppression;
        this.dialog = dialog;
    }

    /**
     * @param identificationFeature supplier for the feature identifying the active protection
     *                              key, may supply {@code null} (the expiry check then does
     *                              nothing)
     */
    public static StartupWarningNotifier of(ServiceConfiguration config, Supplier<Feature> identificationFeature) {
        // identificationFeature.get() runs inside the supplier, so the feature is read on the
        // background thread when showTo is called, not when the notifier is built.
        return new StartupWarningNotifier(
                () -> detect(config, identificationFeature.get()),
                StartupWarningSuppression.in(config.getUserStateFile()),
                StartupWarningDialog::show);
    }

    /**
     * Resolves the warnings in the background and shows them on the EDT, parented to
     * {@code parent}. Failures while resolving are logged.
     */
    public void showTo(Component parent) {
        // The pending supplier runs on the default async pool, off the EDT, because the
        // reachability probe can block. Exceptions thrown inside present() happen later on the EDT
        // and are not caught by exceptionally below.
        CompletableFuture.supplyAsync(pending)
                .thenAccept(warnings -> SwingUtilities.invokeLater(() -> present(parent, warnings)))
                .exceptionally(failure -> {
                    LOGGER.warn("Could not determine the startup warnings", failure);
                    // Returning null just completes the future normally; nothing waits on its
                    // result.
                    return null;
                });
    }

    /** Shows the unsuppressed warnings and records the dismissals the dialog returns. */
    void present(Component parent, List<StartupWarning> warnings) {
        // Warnings suppressed earlier are dropped; if none remain, no dialog is shown.
        List<StartupWarning> unsuppressed = warnings.stream().filter(suppression::shows).toList();
        if (unsuppressed.isEmpty()) {
            return;
        }
        // Only the warnings the dialog returns are recorded, so any warning not dismissed appears
        // again on the next start.
        dialog.show(parent, unsuppressed).forEach(suppression::recordDismissal);
    }

    /**
     * Collects the warnings from both checks.
     *
     * @param identificationFeature the feature identifying the active protection key, or
     *                              {@code null} - the expiry check then does nothing
     */
    static List<StartupWarning> detect(ServiceConfiguration config, Feature identificationFeature) {
        // The expiry warning, if any, always comes before the unreachable warning.
        return Stream.concat(
                StartupWarnings.expiring(identificationFeature, config.getProductName(), Instant.now()).stream(),
                unreachable(config).stream()).toList();
    }

    /**
     * Probes the licensing service when a server URL is configured and this machine holds the
     * protection key - i.e. it is not a network client, or its license server is on loopback.
     */
    static Optional<StartupWarning> unreachable(ServiceConfiguration config) {
        String emsServerUrl = config.getEmsServerUrl();
        // No URL, a blank URL, or a machine that does not hold the key means no client is built
        // and no network call is made.
        if (emsServerUrl == null || emsServerUrl.isBlank() || !holdsProtectionKey(config)) {
            return Optional.empty();
        }
        EmsLicensingServiceClient client = ApiFactory.createLicensingServiceClient(config);
        // isReachable is called synchronously here. serviceUrl is only called when the service is
        // unreachable.
        return StartupWarnings.licensingServiceUnreachable(client::isReachable, client::serviceUrl);
    }

    private static boolean holdsProtectionKey(ServiceConfiguration config) {
        // The accessibility check ignores case. A network client whose license server address is
        // loopback still counts as holding the key.
        return !ServiceConfiguration.NETWORK_STRING.equalsIgnoreCase(config.getAccessibility())
                || LicenseServerAddress.parse(config.getLicenseServerAddress()).isLoopback();
    }
}
