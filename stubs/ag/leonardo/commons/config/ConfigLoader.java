// Stands in for the ConfigLoader class of the maker's commons library, which no registry serves.
package ag.leonardo.commons.config;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;

/**
 * A source of configuration values by key. {@link #resolve(String)} gives a value to refine and convert.
 */
public abstract class ConfigLoader {

    private static final ConfigLoader SYSTEM_PROPERTIES = new ConfigLoader() {
        @Override
        public Optional<String> get(String key) {
            return Optional.ofNullable(System.getProperty(key));
        }
    };

    /** The application's configuration: the Java system properties ({@code -Dkey=value}). */
    public static ConfigLoader fetchConfigureConfigInstance() {
        return SYSTEM_PROPERTIES;
    }

    /** The settings held in the properties file {@code file}; empty while the file does not exist. */
    public static Configuration from(Path file) {
        return new Configuration(file);
    }

    /** The value of {@code key} as written, or empty when it is not set. */
    public abstract Optional<String> get(String key);

    /** The value of {@code key}, or empty when it is not set. */
    public Optional<String> findProperty(String key) {
        return get(key);
    }

    public Value resolve(String key) {
        return new Value(get(key), false);
    }

    /** The value of one key; each conversion is empty when the key is not set or the value does not fit. */
    public static final class Value {

        private final Optional<String> value;
        private final boolean ignoreCase;

        private Value(Optional<String> value, boolean ignoreCase) {
            this.value = value;
            this.ignoreCase = ignoreCase;
        }

        /** The value without leading and trailing white space. */
        public Value trim() {
            return new Value(value.map(String::trim), ignoreCase);
        }

        /** Lets {@link #asStringIn(String...)} match regardless of case. */
        public Value ignoreCase() {
            return new Value(value, true);
        }

        public Optional<String> asString() {
            return value;
        }

        /** The one of {@code allowed} that the value names, as written in {@code allowed}. */
        public Optional<String> asStringIn(String... allowed) {
            return value.flatMap(v -> Arrays.stream(allowed)
                    .filter(candidate -> ignoreCase ? candidate.equalsIgnoreCase(v) : candidate.equals(v))
                    .findFirst());
        }

        /** {@code true} or {@code false}, in any case. */
        public Optional<Boolean> asBoolean() {
            return value.filter(v -> v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false"))
                    .map(Boolean::valueOf);
        }

        public Optional<Integer> asInt() {
            try {
                return value.map(Integer::valueOf);
            } catch (NumberFormatException e) {
                return Optional.empty();
            }
        }
    }
}
