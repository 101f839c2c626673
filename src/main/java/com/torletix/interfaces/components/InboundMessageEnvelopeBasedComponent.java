/*
 * Supplies the inbound form of the envelope-based component: the envelope data is the current
 * event's transformed message, and the interface type is INBOUND. beginCall builds the envelope
 * with id 0, sourceSys as the source and "SAP" as the target, and lets the rally service configure
 * it. Only after that, when control runs are on, does it open an inbound control record whose id
 * replaces the 0.
 */
package com.torletix.interfaces.components;

import com.torletix.interfaces.beans.MessageEnvelope;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.impl.RequestContext;

public class InboundMessageEnvelopeBasedComponent extends
		AbstractMessageEnvelopeBasedComponent  {

    private final static Log logger = LogFactory.getLog(InboundMessageEnvelopeBasedComponent.class);

    /**
     * Source system written into the envelope and passed to beginInbound; beginCall never changes
     * it.
     */
    private String sourceSys;

    @Override
    protected Object obtainMessageEnvelopeDataToSet(MessageEnvelope messageEnvelope) throws Exception {
        logger.debug("ejecutando obtainMessageEnvelopeDataToSet");
        return RequestContext.getEventContext().getTransformedMessage();
    }

    @Override
    protected MessageEnvelope.interfaceType getInterfaceType()  {
        logger.debug("ejecutando getInterfaceType");
        return MessageEnvelope.interfaceType.INBOUND;
    }
    
    protected MessageEnvelope beginCall() {
        MessageEnvelope result;
        Long interfaceId;
        result = new MessageEnvelope(new Long(0), this.getInterfaceCode(),
                this.getInterfaceType(), this.getSourceSys(), "SAP", this
                .getCountryCode(), this.getCompanyCode());
        this.getRallyService().configMessageEnvelope(result);

        // Inicio el registro de control de la interfaz
        if (this.isControlRun()) {
            // Uses the company code read back from the configured envelope rather than the
            // component's own.
            interfaceId = this.getRallyService().beginInbound(
                    this.getInterfaceCode(), result.getCompanyCode(),
                    this.getSourceSys(), "SAP");
        } else {
            interfaceId = new Long(0);
        }
        result.setIdInterface(interfaceId);
        return result;
    }

    
    public String getSourceSys() {
        return sourceSys;
    }


    public void setSourceSys(String sourceSys) {
        this.sourceSys = sourceSys;
    }
}
