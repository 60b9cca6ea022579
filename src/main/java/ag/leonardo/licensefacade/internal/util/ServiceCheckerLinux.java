/*
 * Checks the Linux license manager daemon named by SERVICE_NAME. It counts as installed when one
 * of its known files exists or when it is running, and as running when some line of "ps -ef"
 * output contains its name.
 */
package ag.leonardo.licensefacade.internal.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class ServiceCheckerLinux implements ServiceChecker {

    private static final String SERVICE_NAME = "hasplmd";

    /** The daemon's binary, its init script and its systemd units. */
    private static final List<Path> INSTALLED_FILES = List.of(
            Path.of("/usr/sbin/" + SERVICE_NAME),
            Path.of("/etc/init.d/" + SERVICE_NAME),
            Path.of("/etc/systemd/system/" + SERVICE_NAME + ".service"),
            Path.of("/lib/systemd/system/" + SERVICE_NAME + ".service"),
            Path.of("/usr/lib/systemd/system/" + SERVICE_NAME + ".service"));

    @Override
    public boolean isServiceInstalled() {
        // The running check is only the fallback, so the ps process starts only when none of the
        // files exists; a daemon started from elsewhere still counts as installed.
        return INSTALLED_FILES.stream().anyMatch(Files::exists) || isServiceRunning();
    }

    @Override
    public boolean isServiceRunning() {
        return hasProcessOutputLineContainingAllMatches(new ProcessBuilder("ps", "-ef"), List.of(SERVICE_NAME));
    }

}
