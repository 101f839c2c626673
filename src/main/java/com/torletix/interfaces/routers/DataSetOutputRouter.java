/*
 * Before ordinary filtering outbound routing, this optionally replaces the envelope's data with
 * the rows of a query run through RallyService. route calls initialise and then hands the same
 * message to the inherited routing. When no dataSetQuery is set, the message passes through
 * unchanged.
 */
package com.torletix.interfaces.routers;

import com.torletix.interfaces.NoDataFoundRoutingException;
import com.torletix.interfaces.beans.MessageEnvelope;
import com.torletix.interfaces.services.RallyService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.routing.outbound.FilteringOutboundRouter;
import org.mule.umo.UMOMessage;
import org.mule.umo.UMOSession;
import org.mule.umo.routing.RoutingException;
import org.mule.util.TemplateParser;

public class DataSetOutputRouter extends FilteringOutboundRouter {
	
	private RallyService rallyService;
	
	private static final Log logger = LogFactory.getLog(DataSetOutputRouter.class);
	
	private String dataSetQuery;
	
	@Override
	public UMOMessage route(UMOMessage message, UMOSession session,
			boolean synchronous) throws RoutingException {
		
		// Runs first, so the inherited filters and endpoints see the envelope with its new data.
		initialise(message);
		
		return super.route(message, session, synchronous);
		
	}
	
	protected final void initialise(UMOMessage message) throws RoutingException {
		
		MessageEnvelope messageEnvelope = (MessageEnvelope) message
				.getPayload();
		
		// With a query configured, its ${name} placeholders are filled from the message properties
		// before it runs.
		if (getDataSetQuery() != null) {

			List list = (List) this.obtainMessageEnvelopeDataToSet(
					messageEnvelope, message);

			// The result is stored before the empty check, so the envelope carried by the
			// exception already holds the empty list.
			messageEnvelope.setData(list);
			
			if (list.isEmpty()) {
				throw new NoDataFoundRoutingException(messageEnvelope);
			}
			
			messageEnvelope.getStats().setNumberOfRowsToBeProcessed(list.size());

		}
		
	}
	
	protected Object obtainMessageEnvelopeDataToSet(
			MessageEnvelope messageEnvelope, UMOMessage message) {

		List listOfMaps = getRallyService().getRowsFromControlQuery(
				parseString(dataSetQuery, message));

		return listOfMaps;
	}
	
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
		// Properties whose name is not a String, or whose lookup throws a RuntimeException, are
		// logged and skipped.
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

	public String getDataSetQuery() {
		return dataSetQuery;
	}

	public void setDataSetQuery(String dataSetQuery) {
		this.dataSetQuery = dataSetQuery;
	}

	public RallyService getRallyService() {
		return rallyService;
	}

	public void setRallyService(RallyService rallyService) {
		this.rallyService = rallyService;
	}
	
}
