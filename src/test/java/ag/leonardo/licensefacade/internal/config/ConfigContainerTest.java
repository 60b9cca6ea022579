/*
 * Checks that ConfigContainer.INSTANCE answers each key from the earliest added loader that holds
 * it, and that keys no loader holds resolve to empty.
 */
package ag.leonardo.licensefacade.internal.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ag.leonardo.commons.config.ConfigLoader;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ConfigContainerTest {

	@Test
	void aKeyIsAnsweredByTheFirstLoaderAddedThatHoldsIt() {
		// The view is taken before either add call, so the assertions rely on it seeing loaders
		// added afterwards.
		ConfigLoader view = ConfigContainer.INSTANCE.config();
		ConfigContainer.INSTANCE.add(loader(Map.of("container.test.shared", "first")));
		ConfigContainer.INSTANCE.add(loader(Map.of("container.test.shared", "second", "container.test.own", "second")));
		assertEquals(Optional.of("first"), view.resolve("container.test.shared").asString());
		assertEquals(Optional.of("second"), view.get("container.test.own"));
		assertEquals(Optional.empty(), view.get("container.test.missing"));
	}

	/**
	 * Builds a loader over a fixed map, where an absent key gives Optional.empty rather than null.
	 */
	private static ConfigLoader loader(Map<String, String> values) {
		return new ConfigLoader() {
			@Override
			public Optional<String> get(String key) {
				return Optional.ofNullable(values.get(key));
			}
		};
	}
}
