package com.torletix.interfaces;

import com.torletix.interfaces.beans.MessageEnvelope;

import org.mule.config.i18n.MessageFactory;
import org.mule.umo.MessagingException;
import org.mule.umo.UMOMessage;

public class NoDataFoundMessagingException extends MessagingException implements NoDataFoundException {

	/** Objeto de tipo MessageEnvelope asociado a este error de ejecución */
	private MessageEnvelope messageEnvelope;

	private static final long serialVersionUID = -7860964598562694653L;

	public MessageEnvelope getMessageEnvelope() {
		return messageEnvelope;
	}

	public void setMessageEnvelope(MessageEnvelope messageEnvelope) {
		this.messageEnvelope = messageEnvelope;
	}

	public NoDataFoundMessagingException(MessageEnvelope messageEnvelope) {
		// The message is null on purpose. Only the carried envelope identifies the call to end.
		super(MessageFactory.createStaticMessage("No data found"), (UMOMessage)null);
		// The envelope may be null, and the exception listener passes it on to endCall and
		// logMessage as is.
		this.messageEnvelope = messageEnvelope;
	}

}
