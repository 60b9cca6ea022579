/*
 * Checks the Windows license manager service by running "sc query" with its name on each call. It
 * counts as installed when an output line holds both SERVICE_NAME and the name, and as running
 * when a line holds both STATE and RUNNING.
 */
package ag.leonardo.licensefacade.internal.util;

import java.util.List;

public class ServiceCheckerWindows implements ServiceChecker {

    private static final String SERVICE_NAME = "hasplms";

    @Override
    public boolean isServiceInstalled() {
        return hasProcessOutputLineContainingAllMatches(query(), List.of("SERVICE_NAME", SERVICE_NAME));
    }

    @Override
    public boolean isServiceRunning() {
        return hasProcessOutputLineContainingAllMatches(query(), List.of("STATE", "RUNNING"));
    }

    private ProcessBuilder query() {
        return new ProcessBuilder("sc", "query", SERVICE_NAME);
    }

}
