package ag.leonardo.licensefacade.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ag.leonardo.licensefacade.api.LicenseServiceException;

import java.util.List;

import org.junit.jupiter.api.Test;

class HaspXmlParserTest {

	@Test
	void collectsEachKeyWhoseProductHoldsTheFeatureOnceInDocumentOrder() {
		String xml = """
				<hasp_info>
				  <product id="2"><hasp id="222"/><feature id="1" name=""/></product>
				  <product id="1"><hasp id="111"/><feature id="2" name="leo-demo"/><feature id="1" name="rf3000-full"/></product>
				  <product id="1"><hasp id="555"/><feature id="2" name="leo-demo"/></product>
				  <product id="1"><hasp id="444"/><feature id="99" name=""/></product>
				  <product id="1"><feature id="1" name="rf3000-full"/></product>
				  <product id="2"><hasp id="222"/><feature id="1" name="rf3000-full"/></product>
				</hasp_info>
				""";
		assertEquals(List.of("222", "111"), List.copyOf(HaspXmlParser.extractKeyIdsOf(xml, "rf3000-full")));
		assertThrows(LicenseServiceException.class, () -> HaspXmlParser.extractKeyIdsOf("<hasp_info><product>", "rf3000-full"));
	}
}
