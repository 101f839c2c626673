/*
 * JMX interface that adds the manual runNow trigger to the standard component operations.
 */
package com.torletix.interfaces.agents;

import org.mule.management.mbeans.ComponentServiceMBean;

public interface MessageEnvelopeComponentServiceMBean extends ComponentServiceMBean{
	
	public void runNow();

}
