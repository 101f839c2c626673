package com.torletix.interfaces.components;

import com.torletix.interfaces.beans.MessageEnvelope;

import java.util.List;

public class DBInputOutboundMessageEnvelopeBasedComponent extends OutboundMessageEnvelopeBasedComponent {
	
	private String controlQuery;
	
	protected Object obtainMessageEnvelopeDataToSet(MessageEnvelope messageEnvelope) throws Exception {
		List listOfMaps=this.getRallyService().getRowsFromControlQuery(parseString(controlQuery));
		return listOfMaps;
	}

	public String getControlQuery() {
		return controlQuery;
	}

	public void setControlQuery(String controlQuery) {
		this.controlQuery = controlQuery;
	}


}
