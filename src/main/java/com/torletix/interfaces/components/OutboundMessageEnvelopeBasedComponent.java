/*
 * Supplies the outbound form of the envelope-based component, whose envelope data is the raw
 * payload of the current event's message. When control runs are on, beginCall first opens an
 * outbound control record and builds the envelope with that record's id; otherwise it uses id 0.
 * The rally service then configures the envelope.
 */
package com.torletix.interfaces.components;

import com.torletix.interfaces.beans.MessageEnvelope;

import org.mule.impl.RequestContext;

public class OutboundMessageEnvelopeBasedComponent extends
		AbstractMessageEnvelopeBasedComponent {

	private String targetSys;
    private String sourceSys;

	@Override
	protected MessageEnvelope.interfaceType getInterfaceType() {
        return MessageEnvelope.interfaceType.OUTBOUND;
	}

	@Override
	protected final MessageEnvelope beginCall() {
		MessageEnvelope result;
		Long interfaceId;
		if (this.isControlRun()) {
			interfaceId = this.getRallyService().beginOutbound(
					this.getInterfaceCode(), this.getCompanyCode(), this.sourceSys, this.targetSys);
			// A null id from beginOutbound makes beginCall return null, and no envelope is built.
			if (interfaceId == null) {
				return null;
			}
		} else {
            // Replaces any configured sourceSys, so after a non-control run getSourceSys returns
            // "SAP".
            this.sourceSys = "SAP";
            this.targetSys = this.getTargetSys();
            interfaceId = new Long(0);
		}
        result = new MessageEnvelope(interfaceId, this.getInterfaceCode(),
				this.getInterfaceType(), this.sourceSys, this.targetSys, this.getCountryCode(), this.getCompanyCode());
		this.getRallyService().configMessageEnvelope(result);
		return result;
	}

	public String getTargetSys() {
		return targetSys;
	}

	public void setTargetSys(String targetSys) {
		this.targetSys = targetSys;
	}

    public String getSourceSys() {
        return sourceSys;
    }

    public void setSourceSys(String sourceSys) {
        this.sourceSys = sourceSys;
    }

    @Override
	protected Object obtainMessageEnvelopeDataToSet (MessageEnvelope messageEnvelope) throws Exception {
	    return RequestContext.getEvent().getMessage().getPayload();
	}

}
