/*
 * A RoutingException that carries the run's MessageEnvelope, so that the exception listener, on
 * finding it as the cause, ends the call with "S" and logs the envelope instead of counting an
 * error.
 */
package com.torletix.interfaces;

import com.torletix.interfaces.beans.MessageEnvelope;

import org.mule.umo.UMOMessage;
import org.mule.umo.endpoint.UMOImmutableEndpoint;
import org.mule.umo.routing.RoutingException;

public class NoDataFoundRoutingException extends RoutingException implements NoDataFoundException {

	/** Objeto de tipo MessageEnvelope asociado a este error de ejecución */
	private MessageEnvelope messageEnvelope;

	private static final long serialVersionUID = -1891685146907737152L;

	public MessageEnvelope getMessageEnvelope() {
		return messageEnvelope;
	}

	public void setMessageEnvelope(MessageEnvelope messageEnvelope) {
		this.messageEnvelope = messageEnvelope;
	}

	public NoDataFoundRoutingException(MessageEnvelope messageEnvelope) {
		// No message or endpoint is given here; only the carried envelope identifies the call.
		super((UMOMessage)null, (UMOImmutableEndpoint)null);
		this.messageEnvelope = messageEnvelope;
	}

}
