// Stands in for the Version class of the maker's commons library, which no registry serves.
package ag.leonardo.commons;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A product version {@code major[.minor[.patch]]}, optionally led by {@code v} and followed by a
 * qualifier ({@code -SNAPSHOT}, {@code +build}), which is dropped. Missing parts count as 0.
 */
public record Version(int major, int minor, int patch) {

    private static final Pattern FORMAT = Pattern.compile("[vV]?(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:[-+].*)?");

    /**
     * @throws IllegalArgumentException if the text is no version
     */
    public static Version of(String text) {
        Matcher matcher = FORMAT.matcher(Objects.requireNonNull(text, "version").trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a version: " + text);
        }
        return new Version(part(matcher.group(1)), part(matcher.group(2)), part(matcher.group(3)));
    }

    private static int part(String digits) {
        return digits == null ? 0 : Integer.parseInt(digits);
    }

    /** The normalised version, {@code major.minor.patch}. */
    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
