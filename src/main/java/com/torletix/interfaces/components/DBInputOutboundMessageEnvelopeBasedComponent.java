/*
 * Outbound component whose run data is the set of rows the RallyService returns for a templated
 * control query.
 */
package com.torletix.interfaces.components;

import com.torletix.interfaces.beans.MessageEnvelope;

public class DBInputOutboundMessageEnvelopeBasedComponent extends OutboundMessageEnvelopeBasedComponent {
	
	private String controlQuery;
	
	protected Object obtainMessageEnvelopeDataToSet(MessageEnvelope messageEnvelope) throws Exception {
		// The query is parsed against the current message properties before it runs.
		return this.getRallyService().getRowsFromControlQuery(parseString(controlQuery));
	}

	public String getControlQuery() {
		return controlQuery;
	}

	public void setControlQuery(String controlQuery) {
		this.controlQuery = controlQuery;
	}


}
