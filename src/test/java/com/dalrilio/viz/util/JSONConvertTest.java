/*
 * Checks that JSONConvert turns a JSON array into a string of XML elements with the given element
 * name, covering nested objects, arrays and nulls.
 */
package com.dalrilio.viz.util;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONConvertTest {

	@Test
	public void anArrayOfObjectsWithNestedValuesBecomesItemElements() throws Exception {
		JSONArray teams = new JSONArray("[{\"name\":\"Cards & <Co>\",\"stats\":{\"wins\":90,\"era\":3.74},"
				+ "\"players\":[\"Pujols\",\"Molina\"],\"coach\":null,\"2011 champs\":true},"
				+ "{\"name\":\"Cubs\",\"scores\":[[1,2],[]]}]");
		// Text is XML-escaped, null gives an empty element, "2011 champs" becomes the name
		// _2011_champs, and arrays nested in arrays give nested item elements.
		assertEquals("<item><name>Cards &amp; &lt;Co&gt;</name><stats><wins>90</wins><era>3.74</era></stats>"
				+ "<players><item>Pujols</item><item>Molina</item></players><coach></coach>"
				+ "<_2011_champs>true</_2011_champs></item>"
				+ "<item><name>Cubs</name><scores><item><item>1</item><item>2</item></item><item></item></scores></item>",
				JSONConvert.createXMLStringFromCollection(teams, "item"));
	}
}
