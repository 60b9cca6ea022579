package ag.leonardo.licensefacade.internal.util;

import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Where a Sentinel configuration file lives, and in which order it is searched.
 *
 * <p>An {@link Optional#empty()} {@code programDataOverride} yields the default
 * {@code C:\ProgramData} root; a present one replaces it.
 */
final class SentinelIniLocations {

    private static final Logger LOGGER = LogManager.getLogger(SentinelIniLocations.class);

    /** Sentinel LDK directories, relative to the ProgramData or system root. */
    private static final Path SENTINEL_LDK_REL = Path.of("SafeNet Sentinel", "Sentinel LDK");
    private static final Path SENTINEL_INSTALLED_REL = Path.of("SafeNet Sentinel", "installed", "114211");
    private static final Path SYSTEMPROFILE_SENTINEL_LDK_REL =
            Path.of("SysWOW64", "config", "systemprofile", "AppData", "Local", "SafeNet Sentinel", "Sentinel LDK");

    /**
     * Used whenever no ProgramData override is given, regardless of operating system.
     */
    private static final Path DEFAULT_PROGRAM_DATA = Path.of("C:\\ProgramData");

    private final Optional<Path> programDataOverride;
    private final Optional<Path> systemRoot;
    private final Optional<Path> installDir;
    private final Optional<Path> workingDir;

    /**
     * All four locations are passed in, so the search order can be computed without reading the
     * real environment.
     */
    SentinelIniLocations(
            Optional<Path> programDataOverride,
            Optional<Path> systemRoot,
            Optional<Path> installDir,
            Optional<Path> workingDir) {
        this.programDataOverride = programDataOverride;
        this.systemRoot = systemRoot;
        this.installDir = installDir;
        this.workingDir = workingDir;
    }

    /** The locations resolved from the current process's environment and library placement. */
    static SentinelIniLocations fromEnvironment() {
        return new SentinelIniLocations(
                envPath("ProgramData"),
                envPath("SYSTEMROOT"),
                installDir(),
                sysPath("user.dir"));
    }

    /** Where the given configuration file is expected: the Sentinel LDK directory under ProgramData. */
    Path preferredFile(String fileName) {
        return programData().resolve(SENTINEL_LDK_REL).resolve(fileName);
    }

    /**
     * Every location a configuration file may sit in, in search order: the Sentinel LDK
     * directories under ProgramData, the system profile directory, the install directory,
     * then the working directory. Duplicates are removed.
     */
    List<Path> searchDirs() {
        Path programData = programData();
        // distinct keeps the first occurrence, so a duplicate stays at its earliest position.
        // Paths are compared as given, not normalized.
        return Stream.of(
                        Optional.of(programData.resolve(SENTINEL_LDK_REL)),
                        Optional.of(programData.resolve(SENTINEL_INSTALLED_REL)),
                        systemRoot.map(root -> root.resolve(SYSTEMPROFILE_SENTINEL_LDK_REL)),
                        installDir,
                        workingDir)
                .flatMap(Optional::stream)
                .distinct()
                .toList();
    }

    private Path programData() {
        return programDataOverride.orElse(DEFAULT_PROGRAM_DATA);
    }

    /** Two levels above the library's code source location. */
    private static Optional<Path> installDir() {
        // A jar at /opt/app/lib/x.jar yields /opt/app. The result is empty when there is no code
        // source, the location cannot become a Path, or a parent is missing.
        return codeSourceLocation().flatMap(SentinelIniLocations::toPath).map(Path::getParent).map(Path::getParent);
    }

    private static Optional<URL> codeSourceLocation() {
        // getCodeSource may be null, and that case maps to empty rather than throwing.
        return Optional.ofNullable(SentinelIniLocations.class.getProtectionDomain())
                .map(ProtectionDomain::getCodeSource)
                .map(CodeSource::getLocation);
    }

    private static Optional<Path> toPath(URL url) {
        try {
            // A location that is not a valid URI, or that Path.of rejects, yields empty with only
            // a debug message.
            return Optional.of(Path.of(url.toURI()));
        } catch (URISyntaxException | IllegalArgumentException e) {
            LOGGER.debug(() -> "Could not convert " + url + " to Path", e);
            return Optional.empty();
        }
    }

    private static Optional<Path> envPath(String name) {
        // Unset variables become empty. A set value is used as is, whether or not the directory
        // exists.
        return Optional.ofNullable(System.getenv(name)).map(Path::of);
    }

    private static Optional<Path> sysPath(String name) {
        return Optional.ofNullable(System.getProperty(name)).map(Path::of);
    }
}
