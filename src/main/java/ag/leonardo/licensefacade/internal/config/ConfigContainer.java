package ag.leonardo.licensefacade.internal.config;

import ag.leonardo.commons.config.ConfigLoader;

import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The configurations handed in by the licence services: a key is answered by the first configuration
 * added that holds it.
 */
public enum ConfigContainer {
    /**
     * Enum singleton: one list of configurations per class loader.
     */
    INSTANCE;

    /**
     * Copy-on-write lets add run during a lookup; each lookup walks the snapshot taken when it
     * starts.
     */
    private final CopyOnWriteArrayList<ConfigLoader> loaders = new CopyOnWriteArrayList<>();

    /** Adds a configuration after the ones already held; one already held is not added twice. */
    public void add(ConfigLoader loader) {
        // Duplicates are judged by equals.
        loaders.addIfAbsent(loader);
    }

    /** A view over the configurations added, consulted in the order they were added. */
    public ConfigLoader config() {
        // The view is live: configurations added later are consulted by lookups on it too.
        return new ConfigLoader() {
            @Override
            public Optional<String> get(String key) {
                // The first present value wins; empty if no configuration holds the key.
                return loaders.stream().map(loader -> loader.get(key)).flatMap(Optional::stream).findFirst();
            }
        };
    }
}
