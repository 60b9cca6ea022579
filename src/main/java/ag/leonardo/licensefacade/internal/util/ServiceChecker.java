package ag.leonardo.licensefacade.internal.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.List;

/**
 * Tells whether the Sentinel License Manager service of the running operating system is installed and running.
 */
public interface ServiceChecker {

    boolean isServiceInstalled();

    boolean isServiceRunning();

    /**
     * Runs the process and tells whether a line of its standard output contains every one of the matches.
     * The error output is discarded.
     *
     * @throws UncheckedIOException if the process cannot be run
     */
    default boolean hasProcessOutputLineContainingAllMatches(ProcessBuilder processBuilder, List<String> matches) {
        // Without this the process could block on a full error pipe while only its standard output
        // is read.
        processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
        // The output is decoded in the platform's default charset.
        try (var reader = new BufferedReader(new InputStreamReader(processBuilder.start().getInputStream()))) {
            // Stops reading at the first matching line. An empty list of matches is true for any
            // line, so the result is true as soon as the process prints a line.
            return reader.lines().anyMatch(line -> matches.stream().allMatch(line::contains));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not run " + processBuilder.command(), e);
        }
    }
}
