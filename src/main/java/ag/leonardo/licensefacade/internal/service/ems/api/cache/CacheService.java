package ag.leonardo.licensefacade.internal.service.ems.api.cache;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

/**
 * This class provides a persistent cache for api operations, stored as a JSON
 * file.
 */
public final class CacheService {

	private static final Logger LOGGER = LogManager.getLogger(CacheService.class);
	private static final String CACHE_FILENAME = "ems-cache.json";
	private static final String PRODUCT_KEYS_KEY = "productKeys";
	private static final String CACHE_DIRECTORY_NAME = ".leonardo";
	private static final String FALLBACK_DIRECTORY_NAME = "leonardo-cache";
	private static final TypeReference<Map<String, Object>> CACHE_TYPE = new TypeReference<>() {
	};
	private static final TypeReference<Set<String>> PRODUCT_KEYS_TYPE = new TypeReference<>() {
	};

	/**
	 * Created lazily. Access is guarded by the synchronized getInstance.
	 */
	private static CacheService instance;

	private final Path preferredFile;
	private final Path fallbackFile;
	private final ObjectMapper mapper = new ObjectMapper();
	private final Map<String, Object> cache;

	/**
	 * @param preferredDirectory preferred, persistent location of the cache file
	 * @param fallbackDirectory  temporary location used if the preferred one can
	 *                           not be written
	 */
	CacheService(Path preferredDirectory, Path fallbackDirectory) {
		this.preferredFile = preferredDirectory.resolve(CACHE_FILENAME);
		this.fallbackFile = fallbackDirectory.resolve(CACHE_FILENAME);
		// If neither file exists or can be parsed, the cache starts empty instead of failing
		// construction.
		this.cache = loadCache();
	}

	public static synchronized CacheService getInstance() {
		if (instance == null) {
			instance = new CacheService(Path.of(System.getProperty("user.home"), CACHE_DIRECTORY_NAME),
				Path.of(System.getProperty("java.io.tmpdir"), FALLBACK_DIRECTORY_NAME));
		}
		return instance;
	}

	private Map<String, Object> loadCache() {
		// The preferred file wins. The fallback is read only when the preferred file is missing or
		// unparseable.
		return Stream.of(preferredFile, fallbackFile)
				.filter(Files::exists)
				.map(this::readCache)
				.flatMap(Optional::stream)
				.findFirst()
				.orElseGet(HashMap::new);
	}

	private Optional<Map<String, Object>> readCache(Path file) {
		try {
			// The copy guarantees a mutable HashMap whatever map type the mapper returns.
			return Optional.of(new HashMap<>(mapper.readValue(file, CACHE_TYPE)));
		} catch (Exception e) {
			LOGGER.warn(() -> "Failed to load cache from " + file + " - will regenerate: " + e.getMessage());
			return Optional.empty();
		}
	}

	private void saveCache() {
		// Short-circuit: the fallback is written only when the preferred write failed. If both
		// fail, the in-memory change stays and is only logged.
		if (!writeCache(preferredFile) && !writeCache(fallbackFile)) {
			LOGGER.warn(() -> "Failed to save cache to " + preferredFile + " or " + fallbackFile);
		}
	}

	private boolean writeCache(Path file) {
		try {
			// Creates missing parent directories. An existing directory is not an error.
			Files.createDirectories(file.getParent());
			mapper.writeValue(file, cache);
			return true;
		} catch (Exception e) {
			LOGGER.debug(() -> "Failed to save cache to " + file + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Fetches an object from the cache. The object is deserialized into the given
	 * object class type.
	 *
	 * @param <T>  The object class type
	 * @param key  The cache key
	 * @param type The class of the object to deserialize
	 * @return the deserialized object or null if absent or not convertible
	 */
	public <T> T fetch(String key, Class<T> type) {
		return convertCached(key, value -> mapper.convertValue(value, type));
	}

	/** Converts a cached value, yielding null on missing or invalid data. */
	private synchronized <T> T convertCached(String key, Function<Object, T> converter) {
		var value = cache.get(key);
		// A key mapped to null reads the same as an absent key.
		if (Objects.isNull(value)) {
			return null;
		}
		try {
			return converter.apply(value);
		} catch (Exception e) {
			LOGGER.debug(() -> "Failed to convert cached value for key: " + key);
			return null;
		}
	}

	/**
	 * This method will add an object with a key to the cache and triggers a save.
	 *
	 * @param key   The key.
	 * @param value The value.
	 */
	public synchronized void store(String key, Object value) {
		// An equal value skips the disk write. Only a real change triggers a save.
		if (!Objects.equals(cache.get(key), value)) {
			cache.put(key, value);
			saveCache();
		}
	}

	/**
	 * Removes an entry from the cache and triggers a save.
	 *
	 * @param key The key.
	 */
	public synchronized void remove(String key) {
		cache.remove(key);
		// Saves even when the key was absent.
		saveCache();
	}

	/**
	 * Checks whether such an entry exists in the cache.
	 *
	 * @param key The key.
	 * @return True if there is such an entry, otherwise false.
	 */
	public synchronized boolean contains(String key) {
		return cache.containsKey(key);
	}

	/**
	 * Adds a product key to the known set of product keys.
	 *
	 * @param productKey the product key to add
	 */
	public synchronized void addProductKey(String productKey) {
		// Runs under this instance's lock, which is reentrant with store and convertCached, so
		// concurrent additions on this instance cannot lose each other.
		var productKeys = fetchProductKeys();
		productKeys.add(productKey);
		store(PRODUCT_KEYS_KEY, productKeys);
	}

	/**
	 * Fetches the set of known product keys from the cache.
	 *
	 * @return the set of product keys, never null
	 */
	public Set<String> fetchProductKeys() {
		var productKeys = convertCached(PRODUCT_KEYS_KEY, value -> mapper.convertValue(value, PRODUCT_KEYS_TYPE));
		// Always a fresh mutable copy. Changing it does not alter the cache until it is stored.
		return Objects.isNull(productKeys) ? new HashSet<>() : new HashSet<>(productKeys);
	}
}
