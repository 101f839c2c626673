/*
 * Exposes a Mule component as a JMX management bean that adds runNow to the operations inherited
 * from ComponentService. runNow triggers the component by hand through its VM queue and logs
 * failures instead of throwing them.
 */
package com.torletix.interfaces.agents;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.extras.client.MuleClient;
import org.mule.impl.MuleMessage;
import org.mule.management.mbeans.ComponentService;
import org.mule.umo.UMOException;

public class MessageEnvelopeComponentService extends ComponentService implements MessageEnvelopeComponentServiceMBean {

	private static final Log LOG=LogFactory.getLog(MessageEnvelopeComponentService.class);
	
	public MessageEnvelopeComponentService(String _name) {
		super(_name);
	}

	public void runNow() {
		String componentName=this.getName();
		LOG.debug("Requested manual run for: "+componentName);
		try {
			MuleClient client=new MuleClient();
			client.dispatch("vm://"+componentName+"_QUEUE", new MuleMessage("Manual Run"));
			LOG.debug("Dispatched message requesting manual run for: "+componentName);
		} catch (UMOException ex) {
			LOG.error("Error sending message to: "+componentName,ex);
		}
	}

}
