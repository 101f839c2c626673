/*
 * Inbound component whose run data is the set of rows the RallyService returns for a legacy query
 * and its ACK query. Both queries are written as templates.
 */
package com.torletix.interfaces.components;

import com.torletix.interfaces.beans.MessageEnvelope;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DBInputInboundMessageEnvelopeBasedComponent extends InboundMessageEnvelopeBasedComponent {
	
	private static final Log logger = LogFactory.getLog(DBInputInboundMessageEnvelopeBasedComponent.class);
	
	private String legacyQuery;
	
	private String legacyQueryACK;
	
	/**
	 * Lee las rows de la query legacy, usando la query de ACK asociada.
	 */
	protected Object obtainMessageEnvelopeDataToSet(
			MessageEnvelope messageEnvelope) throws Exception {
		logger.debug("ejecutando obtainMessageEnvelopeDataToSet");
		// Both strings are parsed against the current message properties first, so they can use
		// the ${INTERFACE_CODE} or TRIGGER_ placeholders that onCall sets.
		return this.getRallyService().getRowsFromLegacyQuery(parseString(legacyQuery), parseString(legacyQueryACK));
	}
	
	public String getLegacyQuery() {
		return legacyQuery;
	}

	public void setLegacyQuery(String legacyQuery) {
		this.legacyQuery = legacyQuery;
	}

	public String getLegacyQueryACK() {
		return legacyQueryACK;
	}

	public void setLegacyQueryACK(String legacyQueryACK) {
		this.legacyQueryACK = legacyQueryACK;
	}
}
