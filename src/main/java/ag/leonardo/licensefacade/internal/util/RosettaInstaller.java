/*
 * On a Mac with an aarch64 architecture, it asks pkgutil whether the Rosetta package receipt is
 * present and, if not, runs softwareupdate to install Rosetta, waiting at most five minutes. The
 * public entry point detects the platform and passes a real process starter, while the
 * package-private overload takes both as arguments, so the decision and the commands can be driven
 * by any supplied starter.
 */
package ag.leonardo.licensefacade.internal.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class RosettaInstaller {
    private static final Logger LOGGER = LogManager.getLogger(RosettaInstaller.class);

    private static final String ROSETTA_PACKAGE_ID = "com.apple.pkg.RosettaUpdateAuto";

    private static final Duration INSTALL_TIMEOUT = Duration.ofMinutes(5);

    private RosettaInstaller() {
    }

    /**
     * Installs Rosetta 2 if running on Apple Silicon and it is not installed yet.
     * Failures are logged, not thrown.
     */
    public static void ensureInstalled() {
        ensureInstalled(isAppleSilicon(), RosettaInstaller::startProcess);
    }

    /**
     * Thanks to short-circuiting, pkgutil only runs on Apple Silicon; a failed or interrupted
     * check counts as not installed, so installation is still attempted.
     */
    static void ensureInstalled(boolean appleSilicon, ProcessStarter starter) {
        if (!appleSilicon || isInstalled(starter)) {
            return;
        }
        install(starter);
    }

    private static boolean isAppleSilicon() {
        // The empty default keeps startsWith from failing when os.name is unset.
        return "aarch64".equals(System.getProperty("os.arch")) && System.getProperty("os.name", "").startsWith("Mac");
    }

    private static boolean isInstalled(ProcessStarter starter) {
        try {
            var process = starter.start("pkgutil", "--pkg-info", ROSETTA_PACKAGE_ID);
            // Closing stdin tells the child no input will come; pkgutil then exits 0 only when the
            // package receipt exists.
            process.getOutputStream().close();
            boolean installed = process.waitFor() == 0;
            LOGGER.debug("Rosetta 2 installed: {}", installed);
            return installed;
        } catch (IOException e) {
            LOGGER.error("Error checking Rosetta 2 status", e);
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that InterruptedException cleared, so callers can still
            // see it.
            Thread.currentThread().interrupt();
            LOGGER.error("Interrupted while checking Rosetta 2 status", e);
            return false;
        }
    }

    private static void install(ProcessStarter starter) {
        LOGGER.info("Installing Rosetta 2 (required for Sentinel licensing on Apple Silicon)...");
        try {
            var process = starter.start("softwareupdate", "--install-rosetta", "--agree-to-license");
            process.getOutputStream().close(); // no input is sent
            // INSTALL_TIMEOUT converts to 300 seconds; on timeout the process is killed and its
            // output is never read.
            if (!process.waitFor(INSTALL_TIMEOUT.toSeconds(), TimeUnit.SECONDS)) {
                process.destroyForcibly();
                LOGGER.warn("Rosetta 2 installation timed out after {}", INSTALL_TIMEOUT);
                return;
            }
            // Read only after exit; this holds stderr too, because startProcess merges the two
            // streams.
            var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.exitValue() == 0) {
                LOGGER.info("Rosetta 2 installed");
            } else {
                LOGGER.warn("Rosetta 2 installation failed (exit {}): {}. Install manually with: "
                    + "softwareupdate --install-rosetta --agree-to-license",
                    process.exitValue(), output);
            }
        } catch (IOException e) {
            LOGGER.warn("Rosetta 2 installation failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.warn("Rosetta 2 installation interrupted", e);
        }
    }

    private static Process startProcess(String... command) throws IOException {
        // stderr is merged into stdout so error details end up in the logged output
        return new ProcessBuilder(command)
            .redirectErrorStream(true)
            .start();
    }

    @FunctionalInterface
    interface ProcessStarter {
        Process start(String... command) throws IOException;
    }
}
