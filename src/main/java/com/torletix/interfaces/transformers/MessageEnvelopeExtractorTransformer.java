/*
 * Unwraps a MessageEnvelope, passing on only its data payload and dropping the envelope.
 */
package com.torletix.interfaces.transformers;

import com.torletix.interfaces.beans.MessageEnvelope;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.transformers.AbstractTransformer;
import org.mule.umo.transformer.TransformerException;

public class MessageEnvelopeExtractorTransformer extends AbstractTransformer {
	private static final long serialVersionUID = -5574503712108152613L;
	private static final Log logger = LogFactory
			.getLog(MessageEnvelopeExtractorTransformer.class);

	@Override
	protected Object doTransform(Object src, String encoding)
			throws TransformerException {
		logger.debug("Transformando de MessageEnvelope a data");
		// A payload that is not a MessageEnvelope throws ClassCastException directly, not wrapped
		// in a TransformerException.
		MessageEnvelope messageEnvelope = (MessageEnvelope) src;
		return messageEnvelope.getData();
	}

}
