package ag.leonardo.licensefacade.internal.model;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The encryption keys read out of a protection key's memory areas. Each key is stored under a
 * name {@code LEOENCRYPT} or {@code LEOENCRYPT_VNNN}; the value is the key itself.
 *
 * <p>Parsing is pure (memory area contents as text in, keys out).
 */
public final class EncryptionKeys {

    private static final Logger LOGGER = LogManager.getLogger(EncryptionKeys.class);

    /** Prefix of the memory area names that hold encryption keys. */
    public static final String NAME_PREFIX = "LEOENCRYPT";

    /**
     * The version takes 1 to 3 digits, so LEOENCRYPT_V002 has version 2, while LEOENCRYPT_V1000
     * does not match at all.
     */
    private static final Pattern NAME = Pattern.compile(NAME_PREFIX + "(?:_V(?<version>\\d{1,3}))?");
    /**
     * The whole trimmed line must match. Spaces around '=' or inside the key make a line
     * unrecognised, and the key needs at least one character.
     */
    private static final Pattern ENTRY = Pattern.compile("^(?<name>" + NAME.pattern() + ")=(?<key>\\S+)$");

    /** The version assigned to the unversioned name. */
    private static final int UNVERSIONED = 1;

    private static final EncryptionKeys EMPTY = new EncryptionKeys(Map.of());

    /** The encryption keys of one protection key, keyed by their memory area name. */
    private final Map<String, String> keysByName;

    private EncryptionKeys(Map<String, String> keysByName) {
        // Map.copyOf gives an immutable map and does not keep the LinkedHashMap's insertion order.
        this.keysByName = Map.copyOf(keysByName);
    }

    /** A protection key without any keys. */
    public static EncryptionKeys empty() {
        return EMPTY;
    }

    /**
     * Parses the keys out of the contents of the memory areas of one protection key.
     *
     * @param memoryContent one entry per line, in the form {@code LEOENCRYPT_V002=<key>};
     *                      other lines are skipped
     */
    public static EncryptionKeys parseFromMemoryArea(String memoryContent) {
        Map<String, String> keys = new LinkedHashMap<>();
        // \R splits on any line break (\n, \r\n, \r and others). A null memoryContent throws.
        for (String line : memoryContent.split("\\R")) {
            // NUL characters are stripped before matching
            String entry = line.replace("\0", "").trim();
            Matcher matcher = ENTRY.matcher(entry);
            if (matcher.matches()) {
                // For a duplicate name, the later line replaces the earlier one.
                keys.put(matcher.group("name"), matcher.group("key"));
            } else if (!entry.isEmpty()) {
                // Blank lines are skipped without logging.
                LOGGER.debug(() -> "Skipping unrecognised encryption key entry: " + entry);
            }
        }
        // No matching lines return the shared EMPTY instance.
        return keys.isEmpty() ? EMPTY : new EncryptionKeys(keys);
    }

    /** The newest key, i.e. the one with the highest version. */
    public Optional<EncryptionKey> findNewestKey() {
        // Empty when there are no keys. LEOENCRYPT and LEOENCRYPT_V001 both have version 1.
        return keysByName.entrySet().stream()
                .map(entry -> new EncryptionKey(entry.getKey(), entry.getValue()))
                .max(Comparator.comparingInt(EncryptionKey::version));
    }

    /** The key stored under exactly this name - {@code LEOENCRYPT_V002}, ... */
    public Optional<String> findKeyNamed(String name) {
        // Exact, case-sensitive match on the memory area name.
        return Optional.ofNullable(keysByName.get(name));
    }

    public boolean containsNoKeys() {
        return keysByName.isEmpty();
    }

    @Override
    public String toString() {
        // Lists only the names, never the key values.
        return "EncryptionKeys" + keysByName.keySet();
    }

    /**
     * One encryption key.
     *
     * @param name the memory area name it was stored under, e.g. {@code LEOENCRYPT_V002}.
     */
    public record EncryptionKey(String name, String key) {

        /**
         * The key generation: the trailing number of {@code LEOENCRYPT_VNNN}, 1 for the
         * unversioned {@code LEOENCRYPT} name.
         */
        public int version() {
            // A name that does not match NAME also counts as version 1. "007" parses to 7.
            Matcher matcher = NAME.matcher(name);
            return matcher.matches() && matcher.group("version") != null
                    ? Integer.parseInt(matcher.group("version"))
                    : UNVERSIONED;
        }
    }
}
