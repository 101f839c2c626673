/*
 * Registers a JMX management bean for each component in each Mule model and unregisters those
 * beans on shutdown. A component whose implementation class extends
 * AbstractMessageEnvelopeBasedComponent gets a MessageEnvelopeComponentService, which adds runNow.
 * Any other component gets a plain ComponentService. The name of each registered bean is recorded
 * so that dispose removes exactly those beans before the inherited shutdown runs.
 */
package com.torletix.interfaces.agents;

import com.torletix.interfaces.components.AbstractMessageEnvelopeBasedComponent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.mule.MuleManager;
import org.mule.impl.model.ModelHelper;
import org.mule.management.agents.JmxAgent;
import org.mule.management.mbeans.ComponentService;
import org.mule.management.support.JmxSupport;
import org.mule.umo.UMOException;
import org.mule.umo.model.UMOModel;

public class PDMJmxAgent extends JmxAgent {
	
	/**
	 * Holds the object names registered by this agent. A name is added only after registration
	 * succeeds.
	 */
	protected List registeredMBeans=new ArrayList();
	
	protected void registerComponentServices() throws NotCompliantMBeanException, MBeanRegistrationException, InstanceAlreadyExistsException, MalformedObjectNameException {
		JmxSupport jmxSupport = getJmxSupportFactory().getJmxSupport();
        for (Iterator iterator = MuleManager.getInstance().getModels().values().iterator(); iterator.hasNext();) {
            UMOModel model = (UMOModel)iterator.next();
            for (Iterator iter = model.getComponentNames(); iter.hasNext();) {
                String rawName = iter.next().toString();
                // The escaped name is used only inside the object name. The service and the
                // descriptor lookup use the raw component name.
                String name = jmxSupport.escape(rawName);
                ObjectName on = jmxSupport.getObjectName(jmxSupport.getDomainName() + ":type=org.mule.Component,name=" + name);
                try {
	                Class implementationClass=ModelHelper.getDescriptor(rawName).getImplementationClass();
	                // isAssignableFrom also matches subclasses at any depth, so every concrete
	                // envelope-based component gets runNow.
	                if(AbstractMessageEnvelopeBasedComponent.class.isAssignableFrom(implementationClass)){
	                	MessageEnvelopeComponentServiceMBean serviceMBean=new MessageEnvelopeComponentService(rawName);
		                logger.debug("Registering component with name: " + on);
		                getMBeanServer().registerMBean(serviceMBean, on);
		                registeredMBeans.add(on);
	                }else{
	                	ComponentService service = new ComponentService(rawName);
	                	logger.debug("Registering component with name: " + on);
		                getMBeanServer().registerMBean(service, on);
		                registeredMBeans.add(on);
	                }
                }catch(UMOException ex){
                	// If a component's descriptor cannot be loaded, it is logged and skipped, and
                	// the other components still register. JMX registration errors are not caught
                	// here and stop the whole loop.
                	logger.error("",ex);
                }
            }
        }
	}
	
	@Override
	public void dispose() {
		MBeanServer mBeanServer=getMBeanServer();
		if(mBeanServer!=null){
			for(Iterator iterator=registeredMBeans.iterator();iterator.hasNext();){
				ObjectName objectName=(ObjectName)iterator.next();
				try{
					mBeanServer.unregisterMBean(objectName);
				}catch(Exception e){
					// Each failure is logged and the loop continues, so one bad name neither
					// blocks the others nor skips super.dispose.
					logger.warn("Failed to unregister MBean: "+objectName+". Error is: "+e.getMessage());
				}
			}
		}
		super.dispose();
	}

}
