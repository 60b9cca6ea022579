package ag.leonardo.licensefacade.internal.model;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Searches several protection keys for encryption keys; the first protection key holding keys
 * answers.
 */
public final class EncryptionKeySearch {

    private static final Logger LOGGER = LogManager.getLogger(EncryptionKeySearch.class);

    /** Reads the encryption keys out of the memory areas of one protection key id. */
    private final Function<String, EncryptionKeys> reader;

    /** The protection key ids to search, in the order they are searched. */
    private final Supplier<List<String>> protectionKeysToSearch;

    /**
     * volatile, so keys found on one thread are seen by others. Concurrent calls may both search,
     * and the last write wins.
     */
    private volatile EncryptionKeys found = EncryptionKeys.empty();

    public EncryptionKeySearch(Function<String, EncryptionKeys> reader,
                               Supplier<List<String>> protectionKeysToSearch) {
        this.reader = reader;
        this.protectionKeysToSearch = protectionKeysToSearch;
    }

    /**
     * The encryption keys of the first protection key holding any. Once keys have been found
     * they are kept; as long as none are found, every call searches again.
     */
    public EncryptionKeys findKeys() {
        // A non-empty result is kept for good. An empty one is never cached, so each call reads
        // the protection keys again until keys appear.
        if (found.containsNoKeys()) {
            found = searchEveryProtectionKey();
        }
        return found;
    }

    /** The keys of the first protection key holding any, or none. */
    private EncryptionKeys searchEveryProtectionKey() {
        // Keeps the supplier's order. The stream is lazy, so ids after the first one holding keys
        // are never read.
        return candidateProtectionKeys().stream()
                .filter(StringUtils::isNotBlank)
                .distinct() // search each protection key id once
                .map(this::readOrEmpty)
                .filter(keys -> !keys.containsNoKeys())
                .findFirst()
                .orElseGet(EncryptionKeys::empty);
    }

    /**
     * The protection key ids to search. A failure to determine them is logged and treated as
     * "nothing to search".
     */
    private List<String> candidateProtectionKeys() {
        // A failure yields an empty result, which is not cached, so the next call retries.
        try {
            return protectionKeysToSearch.get();
        } catch (RuntimeException e) {
            LOGGER.warn("Could not determine which products to search for encryption keys", e);
            return List.of();
        }
    }

    /** Reading one protection key must not abort the search over the remaining ones. */
    private EncryptionKeys readOrEmpty(String protectionKeyId) {
        try {
            EncryptionKeys keys = reader.apply(protectionKeyId);
            // A null result from the reader counts as no keys.
            return keys == null ? EncryptionKeys.empty() : keys;
        } catch (RuntimeException e) {
            LOGGER.warn(() -> "Could not read encryption keys for protection key " + protectionKeyId, e);
            return EncryptionKeys.empty();
        }
    }
}
