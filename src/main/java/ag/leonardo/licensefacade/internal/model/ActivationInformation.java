package ag.leonardo.licensefacade.internal.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * The activation information kept in the memory of a protection key, written as
 * {@code protectionKeyId=..;activationId=..;productKey=..;}. Entries may be missing; the memory
 * behind the last entry is ignored.
 */
@ToString
public class ActivationInformation {

    private static final String PROTECTION_KEY_ID = "protectionKeyId";
    private static final String ACTIVATION_ID = "activationId";
    private static final String PRODUCT_KEY = "productKey";

    private final String protectionKeyId;

    private final String activationId;

    /** The product key the protection key was activated with; empty if the entry is missing. */
    @Getter
    private final String productKey;

    /**
     * @param memoryContent the memory as read from the protection key, possibly padded with zero bytes
     */
    public ActivationInformation(String memoryContent) {
        Map<String, String> entries = parse(memoryContent);
        // Missing entries become "", never null; a null memory content gives three empty values.
        this.protectionKeyId = entries.getOrDefault(PROTECTION_KEY_ID, "");
        this.activationId = entries.getOrDefault(ACTIVATION_ID, "");
        this.productKey = entries.getOrDefault(PRODUCT_KEY, "");
    }

    /**
     * Reads the {@code key=value;} entries up to the first zero byte. An entry is only taken when
     * closed by its {@code ;}, and the first one of a key wins, so that the rest of an earlier, longer
     * content left behind in the memory is not read.
     */
    private static Map<String, String> parse(String memoryContent) {
        Map<String, String> entries = new HashMap<>();
        if (memoryContent == null) {
            return entries;
        }
        // Memory is padded with zero bytes, so everything from the first one on is dropped.
        int end = memoryContent.indexOf('\0');
        String content = end < 0 ? memoryContent : memoryContent.substring(0, end);
        int start = 0;
        // Text after the last ';' is never read, e.g. "a=1;b=2;c=3" yields only a and b.
        for (int separator = content.indexOf(';'); separator >= 0; separator = content.indexOf(';', start)) {
            String entry = content.substring(start, separator);
            int equals = entry.indexOf('=');
            // Skips entries without '=' or with an empty key; an empty value is kept.
            if (equals > 0) {
                // Key and value are trimmed; with "productKey=A;productKey=B;" the value stays
                // "A".
                entries.putIfAbsent(entry.substring(0, equals).trim(), entry.substring(equals + 1).trim());
            }
            start = separator + 1;
        }
        return entries;
    }
}
