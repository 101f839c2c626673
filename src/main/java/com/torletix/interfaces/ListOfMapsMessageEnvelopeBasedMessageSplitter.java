package com.torletix.interfaces;

import com.torletix.interfaces.beans.MessageEnvelope;
import com.torletix.interfaces.components.AbstractMessageEnvelopeBasedComponent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.impl.MuleMessage;
import org.mule.routing.outbound.AbstractMessageSplitter;
import org.mule.umo.UMOMessage;
import org.mule.umo.endpoint.UMOEndpoint;

/**
 * Clase que dada una List de Maps (pudiendo ser los objetos dentro de la lista
 * tambien otro tipo de colecciones) que esta como dato del objeto de tipo
 * MessageEnvelope, composible el mensaje en un objeto nuevo de tipo
 * MessageEnvelope con la parte de la lista y todas las propiedades del mensaje
 * original.
 * 
 */
public class ListOfMapsMessageEnvelopeBasedMessageSplitter extends AbstractMessageSplitter {

	private static final Log log = LogFactory.getLog(ListOfMapsMessageEnvelopeBasedMessageSplitter.class);
	private List records = new ArrayList();
	private Map originalMessageProperties;
	/**
	 * Atributo donde se almacenan las propiedades del objeto original de tipo
	 * MessageEnvelope, que serán insertadas en el nuevo objeto generado para la
	 * parte del mensaje
	 */
	private Map originalMessageEnvelopeProperties;
	private int index = 0;

	protected final UMOMessage getMessagePart(UMOMessage message, UMOEndpoint endpoint) {
		MessageEnvelope messageEnvelope = (MessageEnvelope)message.getPayload();
		if (index < records.size()) {
			log.debug("Obteniendo la parte " + index + " del mensaje.");
			// Each record must be a LinkedHashMap or this cast fails with ClassCastException. The
			// index advances before the merge, so a failure below still skips this record on the
			// next call.
			LinkedHashMap map = (LinkedHashMap)records.get(index);
			index++;
			// The envelope properties are written into the shared record map itself, so they
			// overwrite record keys of the same name, and records that are read again already hold
			// them.
			map.putAll(getOriginalMessageEnvelopeProperties());
			MessageEnvelope partMessageEnvelope = messageEnvelope.createClone(map);
			MuleMessage partMessage = new MuleMessage(partMessageEnvelope);
			partMessage.addProperties(getOriginalMessageProperties());
			partMessage.addProperties(getOriginalMessageEnvelopeProperties());
			return partMessage;
		} else {
			// A null return ends the split. The list is dropped, so a later call on this instance
			// without initialise would throw NullPointerException at records.size().
			records = null;
			return null;
		}
	}

	/**
	 * Override de metodo initialise para que inicialice con sus objetos a
	 * traves de los datos del objeto de tipo MessageEnvelope
	 */
	protected final void initialise(UMOMessage message) {
		// The state is reset for each incoming message. The index, records and copied properties
		// all belong to the message being split, so one instance must not split two messages at
		// once.
		super.initialise(message);
		MessageEnvelope messageEnvelope = (MessageEnvelope)message.getPayload();
		index = 0;
		// The payload data must be a List. An empty list gives zero parts and a row count of zero.
		setRecords(generateRecordsFromMessageEnvelope(messageEnvelope));
		setOriginalMessageProperties(AbstractMessageEnvelopeBasedComponent.cloneMessageProperties(message));
		setOriginalMessageEnvelopeProperties(messageEnvelope.getProperties());
		// setea las propiedades del objeto de estadisticas
		messageEnvelope.getStats().setNumberOfRowsToBeProcessed(records.size());
	}

	/**
	 * Utilizado para obtener la data de tipo list del objeto messageEnvelope
	 * recibido
	 */
	private final List generateRecordsFromMessageEnvelope(MessageEnvelope messageEnvelope) {
		// There is no copy here. The records are the envelope's own list objects.
		return ((List)messageEnvelope.getData());
	}

	public List getRecords() {
		return records;
	}

	public void setRecords(List records) {
		this.records = records;
	}

	public Map getOriginalMessageProperties() {
		return originalMessageProperties;
	}

	public void setOriginalMessageProperties(Map originalMessageProperties) {
		this.originalMessageProperties = originalMessageProperties;
	}

	public Map getOriginalMessageEnvelopeProperties() {
		return originalMessageEnvelopeProperties;
	}

	public void setOriginalMessageEnvelopeProperties(Map originalMessageEnvelopeProperties) {
		this.originalMessageEnvelopeProperties = originalMessageEnvelopeProperties;
	}

}
