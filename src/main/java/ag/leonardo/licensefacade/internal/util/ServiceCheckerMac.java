/*
 * Checks on macOS for the Sentinel daemon hasplmd: installed means a com.aladdin.hasplmd.plist
 * exists in the system or system-library LaunchDaemons or the user's LaunchAgents, and running
 * means a ps line mentions it. Both checks run external commands and match their output through
 * hasProcessOutputLineContainingAllMatches.
 */
package ag.leonardo.licensefacade.internal.util;

import java.util.Arrays;
import java.util.List;

public class ServiceCheckerMac implements ServiceChecker {

    private static final String SERVICE_NAME = "hasplmd";

    @Override
    public boolean isServiceInstalled() {
        String[] directories = {
                "/Library/LaunchDaemons/",
                "/System/Library/LaunchDaemons/",
                System.getProperty("user.home") + "/Library/LaunchAgents/"
        };

        return Arrays.stream(directories)
                .anyMatch(dir -> existsFile(dir + "com.aladdin." + SERVICE_NAME + ".plist"));
    }

    @Override
    public boolean isServiceRunning() {
        var processBuilder = new ProcessBuilder("/bin/sh", "-c", "ps -ef | grep " + SERVICE_NAME);
        // Also requiring "sentinel" drops the shell and grep lines of this very command, which
        // mention hasplmd but not sentinel.
        return hasProcessOutputLineContainingAllMatches(processBuilder, List.of(SERVICE_NAME, "sentinel"));
    }

    private boolean existsFile(String path) {
        // Existence is inferred from ls printing the path back.
        var processBuilder = new ProcessBuilder("ls", path);
        return hasProcessOutputLineContainingAllMatches(processBuilder, List.of(path));
    }

}
