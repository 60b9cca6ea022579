// Stands in for the Configuration class of the maker's commons library, which no registry serves.
package ag.leonardo.commons.config;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

/**
 * Settings kept in a properties file (UTF-8): read when created, changed with {@link #set}, written
 * back with {@link #save()}.
 */
public final class Configuration extends ConfigLoader {

    private final Path file;
    private final Properties properties = new Properties();

    Configuration(Path file) {
        this.file = file;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read the settings file " + file, e);
            }
        }
    }

    @Override
    public Optional<String> get(String key) {
        return Optional.ofNullable(properties.getProperty(key));
    }

    /**
     * Sets {@code key} to {@code value} (not yet saved).
     *
     * @return whether the value changed
     */
    public boolean set(String key, String value) {
        return !value.equals(properties.setProperty(key, value));
    }

    /** Writes the settings to the file, creating its folder if needed. */
    public void save() throws IOException {
        Path folder = file.toAbsolutePath().getParent();
        if (folder != null) {
            Files.createDirectories(folder);
        }
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            properties.store(writer, null);
        }
    }
}
