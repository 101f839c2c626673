/*
 * Checks convertDoubleToString: 32.3 scaled by 1000 and rounded gives 32300, left-padded with
 * zeros to 16 characters.
 */
package com.torletix.interfaces.transformers;

import junit.framework.TestCase;

public class OGNLExpressionsOnListOfMapsMessageEnvelopeBasedTransformerTest extends TestCase {

	public void testConvertDoubleToString()
	{
		String result = OGNLExpressionsOnListOfMapsMessageEnvelopeBasedTransformer.convertDoubleToString(new Double(32.3), 16);
		assertEquals("0000000000032300", result);
	}

}
