/*
 * Checks how ActivationInformation picks productKey out of a record of semicolon-terminated
 * key=value pairs: only the part before the first NUL counts, its first productKey wins, the value
 * is trimmed, an unterminated pair is ignored, and null gives an empty key.
 */
package ag.leonardo.licensefacade.internal.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ActivationInformationTest {

	@Test
	void readsTheProductKeyOfTheLatestWriteOnly() {
		assertEquals("PK-1", new ActivationInformation("protectionKeyId=111;activationId=A-1;productKey=PK-1;\0\0\0").getProductKey());
		assertEquals("PK-2", new ActivationInformation("protectionKeyId=111;productKey=PK-2;productKey=PK-OLD;").getProductKey());
		assertEquals("PK-3", new ActivationInformation("productKey= PK-3 ;\0productKey=PK-OLD;").getProductKey());
		assertEquals("", new ActivationInformation("protectionKeyId=111;\0productKey=PK-OLD;").getProductKey());
		assertEquals("", new ActivationInformation("protectionKeyId=111;productKey=PK-CUT").getProductKey());
		assertEquals("", new ActivationInformation(null).getProductKey());
	}
}
