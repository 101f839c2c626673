/*
 * Splits a MessageEnvelope's rows into one Mule message per row and sends them to every configured
 * endpoint. initialise loads the rows in one of two ways: it runs the control query through
 * RallyService after filling the query's ${...} placeholders from the message properties, or it
 * takes the envelope's own data list. It then records the row count in the envelope stats. route
 * walks the endpoints and asks getMessagePart for parts one at a time through the shared index,
 * and cleanup empties the rows afterwards. A run with no rows ends in NoDataFoundRoutingException.
 */
package com.torletix.interfaces.routers;

import com.torletix.interfaces.NoDataFoundRoutingException;
import com.torletix.interfaces.beans.MessageEnvelope;
import com.torletix.interfaces.services.RallyService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.config.MuleProperties;
import org.mule.impl.MuleMessage;
import org.mule.routing.outbound.AbstractMessageSplitter;
import org.mule.umo.UMOException;
import org.mule.umo.UMOMessage;
import org.mule.umo.UMOSession;
import org.mule.umo.endpoint.UMOEndpoint;
import org.mule.umo.routing.CouldNotRouteOutboundMessageException;
import org.mule.umo.routing.RoutingException;
import org.mule.util.TemplateParser;

public class DBOutputRouterSplitter extends AbstractMessageSplitter {

	private RallyService rallyService;

	private static final Log logger = LogFactory
			.getLog(DBOutputRouterSplitter.class);

	/**
	 * Rows of the current run, each expected to be a LinkedHashMap. They are instance fields, so
	 * route, getMessagePart and cleanup all work on the same list and index.
	 */
	private List records = new ArrayList();

	/**
	 * Position of the next row to hand out. route sets it to 0 before every endpoint, so each
	 * endpoint gets the rows from the first one.
	 */
	private int index = 0;

	/**
	 * Once true, running out of rows makes getMessagePart return null instead of a message holding
	 * only the envelope properties. route sets it to true before each endpoint, and nothing here
	 * sets it back to false.
	 */
	private boolean alreadySendNullMessage = false;

	private String controlQuery;

	@Override
	protected final UMOMessage getMessagePart(UMOMessage message,
			UMOEndpoint endpoint) {

		// With 3 rows, the first three calls return rows 0, 1 and 2, and the fourth call drops to
		// the else branch.
		if (index < records.size()) {

			logger.debug("Obteniendo la parte " + index + " del mensaje.");

			LinkedHashMap map = (LinkedHashMap) records.get(index);

			index++;

			MessageEnvelope messageEnvelope = (MessageEnvelope) message
					.getPayload();

			// Agrego a esta fila-item de records las properties del
			// MessageEnvelope original.
			map.putAll(messageEnvelope.getProperties());

			// putAll wrote into the stored row itself, so the row keeps the properties after this
			// call. Envelope properties override row columns that have the same key.
			MessageEnvelope partMessageEnvelope = messageEnvelope
					.createClone(map);

			MuleMessage partMessage = new MuleMessage(partMessageEnvelope);

			// retorno la part del mensaje
			return partMessage;

		} else {
			// Sin mas registros: se envia una unica vez un mensaje que solo
			// contiene las properties del MessageEnvelope.

			if (alreadySendNullMessage) {
				return null;
			} else {
				alreadySendNullMessage = true;

				LinkedHashMap map = new LinkedHashMap();

				MessageEnvelope messageEnvelope = (MessageEnvelope) message
						.getPayload();

				map.putAll(messageEnvelope.getProperties());

				MessageEnvelope partMessageEnvelope = messageEnvelope
						.createClone(map);

				MuleMessage partMessage = new MuleMessage(partMessageEnvelope);

				return partMessage;
			}

		}

	}

	public List getRecords() {
		return records;
	}

	public void setRecords(List records) {
		this.records = records;
	}

	@Override
	protected final void initialise(UMOMessage message) {

		super.initialise(message);

		index = 0;

		MessageEnvelope messageEnvelope = (MessageEnvelope) message
				.getPayload();

		// Si el Router viene configurado con la ControlQuery, los registros
		// se obtienen ejecutandola.
		if (getControlQuery() != null) {

			// The query result becomes records directly, so an empty result makes route throw
			// NoDataFoundRoutingException.
			List list = (List) this.obtainMessageEnvelopeDataToSet(
					messageEnvelope, message);

			setRecords(list);

		} else {

			// Tomar data de MessageEnvelope
			setRecords((List) messageEnvelope.getData());

		}

		messageEnvelope.getStats().setNumberOfRowsToBeProcessed(records.size());

	}

	protected Object obtainMessageEnvelopeDataToSet(
			MessageEnvelope messageEnvelope, UMOMessage message) {

		List listOfMaps = getRallyService().getRowsFromControlQuery(
				parseString(controlQuery, message));

		return listOfMaps;
	}

	/**
	 * Fills Ant-style ${name} placeholders from a copy of the message properties. For example,
	 * with property INTERFACE_ID set to 7, "where id = ${INTERFACE_ID}" becomes "where id = 7".
	 */
	protected final String parseString(String stringToParse, UMOMessage message) {

		// Using TemplateParser without any callback and lookup the properties
		// from message itself
		String result = TemplateParser.createAntStyleParser().parse(
				cloneMessageProperties(message), stringToParse);

		logger.debug("String parseado: " + result);
		return result;

	}

	private final Map cloneMessageProperties(UMOMessage message) {

		Map properties = new HashMap();

		Set propertiesNames = message.getPropertyNames();

		Iterator it = propertiesNames.iterator();
		String propertyName = "";
		// A property whose name is not a String, or whose lookup throws a RuntimeException, is
		// logged and left out while the loop goes on.
		while (it.hasNext()) {
			try {
				propertyName = (String) it.next();
				properties.put(propertyName, message
						.getProperty(propertyName));

			} catch (RuntimeException e) {
				logger.debug("No se pudo convertir una property del mensaje en String");
			}
		}

		return properties;
	}

	public String getControlQuery() {
		return controlQuery;
	}

	public void setControlQuery(String controlQuery) {
		this.controlQuery = controlQuery;
	}

	public RallyService getRallyService() {
		return rallyService;
	}

	public void setRallyService(RallyService rallyService) {
		this.rallyService = rallyService;
	}

	// Recorre todos los endpoints y envia a cada uno las partes del mensaje,
	// numerando la secuencia de correlacion en orden.
	public UMOMessage route(UMOMessage originalMessage, UMOSession session,
			boolean synchronous) throws RoutingException {

		String correlationId = (String) propertyExtractor.getProperty(
				MuleProperties.MULE_CORRELATION_ID_PROPERTY, originalMessage);
		initialise(originalMessage);

		UMOMessage result = null;
		List list = getEndpoints();

		// Numbering runs across endpoints. With 3 rows, multimatch on and two endpoints, the first
		// endpoint gets sequences 1 to 3 and the second gets 4 to 6.
		int correlationSequence = 1;

		Iterator iter = list.iterator();

		while (iter.hasNext()) {

			index = 0;

			// Once the rows are used up, getMessagePart returns null and this endpoint's loop
			// stops, instead of sending a properties-only message.
			alreadySendNullMessage = true;

			UMOEndpoint endpoint = (UMOEndpoint) iter.next();

			UMOMessage message = getMessagePart(originalMessage, endpoint);

			// Null on the first call means there are no rows at all. The run stops before anything
			// is sent, with an envelope rebuilt from the INTERFACE_* properties of the original
			// message.
			if (message == null) {
				logger.warn("Message part is null for endpoint: "
						+ endpoint.getEndpointURI().toString());

				logger.info("No se encontraron datos que cumplan con la condicion de disparo de esta corrida");

				MessageEnvelope dummyEnvelope = new MessageEnvelope(
						(Long) originalMessage.getProperty("INTERFACE_ID"),
						(String) originalMessage
								.getProperty("INTERFACE_CODE"),
						(MessageEnvelope.interfaceType) originalMessage
								.getProperty("INTERFACE_TYPE"),
						(String) originalMessage
								.getProperty("INTERFACE_SOURCE_SYS"),
						(String) originalMessage
								.getProperty("INTERFACE_TARGET_SYS"),
						(String) originalMessage
								.getProperty("INTERFACE_COUNTRY_CODE"),
						(Long) originalMessage
								.getProperty("INTERFACE_COMPANY_CODE"));

				dummyEnvelope.setControlRun((Boolean) originalMessage
						.getProperty("INTERFACE_CONTROL_RUN"));

				throw new NoDataFoundRoutingException(dummyEnvelope);
			} else {

				while (message != null) {

					// When honorSynchronicity is set, each endpoint's own setting replaces the
					// caller's synchronous flag.
					if (honorSynchronicity) {
						synchronous = endpoint.isSynchronous();
					}

					try {
						if (enableCorrelation != ENABLE_CORRELATION_NEVER) {
							boolean correlationSet = (message
									.getCorrelationId() != null);
							if (!correlationSet
									&& enableCorrelation == ENABLE_CORRELATION_IF_NOT_SET) {
								message.setCorrelationId(correlationId);
							}
							int groupSize = message.getCorrelationGroupSize();
							message.setCorrelationGroupSize(groupSize);
							message.setCorrelationSequence(correlationSequence++);
						}

						if (honorSynchronicity) {
							// set the remoteSync property on the message so
							// that
							// the transport can optimise if necessary
							message.setBooleanProperty(
									MuleProperties.MULE_REMOTE_SYNC_PROPERTY,
									endpoint.isRemoteSync());
						}

						// result keeps the reply of the last synchronous send; it stays null when
						// every part is dispatched.
						if (synchronous) {
							result = send(session, message, endpoint);
						} else {
							dispatch(session, message, endpoint);
						}
					} catch (UMOException e) {
						throw new CouldNotRouteOutboundMessageException(
								message, endpoint, e);
					}

					// process next message part
					if (multimatch) {
						// With multimatch, the next row goes to the same endpoint; without it,
						// each endpoint gets only the first row. The part just sent is passed in,
						// so the properties merged into the next row come from that part's cloned
						// envelope.
						message = getMessagePart(message, endpoint);
					} else {
						break;
					}
				}

			}
		}

		cleanup();

		logger.info("Sali del route");

		return result;
	}

	/**
	 * cleanup any resources
	 */
	@Override
	protected void cleanup() {

		super.cleanup();

		logger.info("Cleanup");

		// Clears each row map and removes it. When records came from the envelope data, this is
		// the same list object, so the envelope's data list ends up empty too.
		while (records.size() > 0) {
			Map cur = (Map) records.get(0);
			cur.clear();
			records.remove(0);
		}

		records.clear();

	}

}
