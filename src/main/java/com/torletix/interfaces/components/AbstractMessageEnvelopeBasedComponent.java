/*
 * Base for Mule components that build one MessageEnvelope per run and return it for the outbound
 * router. onCall first gets an envelope from the subclass through beginCall and stamps it with
 * this component's run settings. It then copies the envelope fields, and any row from a trigger
 * query, into message properties. Next it calls obtainMessageEnvelopeDataToSet, whose templates
 * can use those properties through parseString. Non-empty data passes through two lists of named
 * transformers, with an optional query runner between them. Empty data ends the run with
 * NoDataFoundMessagingException, and other failures are wrapped in a MessagingException that
 * carries the envelope.
 */
package com.torletix.interfaces.components;

import com.torletix.interfaces.NoDataFoundMessagingException;
import com.torletix.interfaces.beans.MessageEnvelope;
import com.torletix.interfaces.preOutboundRouterQueryRunners.AbstractPreOutboundRouterQueryRunner;
import com.torletix.interfaces.services.RallyService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.MuleManager;
import org.mule.config.i18n.MessageFactory;
import org.mule.impl.MuleMessage;
import org.mule.impl.RequestContext;
import org.mule.transformers.AbstractTransformer;
import org.mule.umo.MessagingException;
import org.mule.umo.UMOEventContext;
import org.mule.umo.UMOMessage;
import org.mule.umo.lifecycle.Callable;
import org.mule.util.TemplateParser;
import org.springframework.util.StringUtils;

public abstract class AbstractMessageEnvelopeBasedComponent implements Callable {
	private static final Log logger = LogFactory
			.getLog(AbstractMessageEnvelopeBasedComponent.class);

	/**
	 * Space-separated names of Mule transformers that run last, after the optional query runner.
	 * Each one must return a MessageEnvelope.
	 */
	private String preOutboundRouterTransformers = null;
	
	protected final String SAP_SYS_NAME="SAP";

	private RallyService rallyService;
	
	/**
	 * For control run=true, or false if it is not
	 */
	private boolean controlRun=true;
	
	private String interfaceCode;
	
	private Long companyCode;
	
	private String countryCode;
	
	private String preOutboundRouterQuery;
	
	/**
	 * The runner is used only when preOutboundRouterQuery is also set and the envelope data is a
	 * List.
	 */
	private AbstractPreOutboundRouterQueryRunner preOutboundRouterQueryRunner;

	/**
	 * Space-separated names of transformers that run right after the data is loaded and before the
	 * query runner.
	 */
	private String preOutboundRouterQueryTransformers;

	public Object onCall(UMOEventContext context) throws Exception {
		if(controlRun){
			logger.debug("Corrida controlada");
		}else{
			logger.debug("Corrida sin control");
		}
		logger
		.debug("A punto de iniciar llamada para componente de interface: "+context.getComponentDescriptor().getName());
		// A null envelope means there is nothing to run, so the call returns before any property
		// or data work.
		MessageEnvelope messageEnvelope = beginCall();
		if (messageEnvelope==null) {
			logger.debug("No hay nada que procesar");
			return null;
		}
		// This component's settings overwrite whatever beginCall put in these envelope fields.
		messageEnvelope.setControlRun(isControlRun());
		messageEnvelope.setType(getInterfaceType());
		messageEnvelope.setInterfaceDescriptorName(context.getComponentDescriptor().getName());
		Map messageProperties=new HashMap();
		logger.debug("A punto de setear properties para componente de interface: "+context.getComponentDescriptor().getName());
		messageProperties.putAll(messageEnvelope.getProperties());
		// A Map payload is treated as the row read by a trigger query. Its String keys become
		// TRIGGER_ properties and are removed from that map.
		if(RequestContext.getEventContext().getMessage().getPayload() instanceof Map){
			logger.debug("A punto de setear properties leidas de la query de trigger para componente de interface: "+context.getComponentDescriptor().getName());
			messageProperties.putAll(getTriggerQueryProperties());
		}
		// The properties are set before the data is loaded, so templates parsed in
		// obtainMessageEnvelopeDataToSet can refer to them, for example ${INTERFACE_CODE} or
		// ${TRIGGER_ID}.
		context.getMessage().addProperties(messageProperties);
		String originalName=(String)context.getMessage().getProperty("originalFilename");
		if(originalName!=null){
			// Example: originalFilename orders.csv adds NO_EXTENSION_ORIGINALFILENAME with value
			// orders.
			context.getMessage().setProperty("NO_EXTENSION_ORIGINALFILENAME", StringUtils.stripFilenameExtension(originalName));
		}
		try {
			messageEnvelope.setData(obtainMessageEnvelopeDataToSet(messageEnvelope));
			// Null and an empty List both count as no data. Any other value continues, including
			// an empty collection that is not a List.
			if(messageEnvelope.getData()==null || ((messageEnvelope.getData() instanceof List) && ((List)messageEnvelope.getData()).isEmpty())){
				logger.info("No se encontraron datos que cumplan con la condicion de disparo de esta corrida");
				throw new NoDataFoundMessagingException(messageEnvelope);
			}else{
				if(preOutboundRouterQueryTransformers!=null){
					StringTokenizer strtok=new StringTokenizer(preOutboundRouterQueryTransformers," ");
					while(strtok.hasMoreTokens()){
						String currentTransformerName=strtok.nextToken();
						logger.debug("a punto de invocar preOutboundRouterQueryTransformers ("+currentTransformerName+") a componente de interface: "+context.getComponentDescriptor().getName());
						// A name missing from the transformer registry returns null, and the call
						// then fails with a NullPointerException that is reported as a
						// MessagingException. Each transformer's output replaces the envelope used
						// by the next one.
						AbstractTransformer preOutboundRouterTransformerInstance=(AbstractTransformer)MuleManager.getInstance().getTransformers().get(currentTransformerName);
						messageEnvelope=(MessageEnvelope)preOutboundRouterTransformerInstance.transform(messageEnvelope);
					}				
				}
				// Runs only when a query, a runner and List data are all present. The query string
				// is passed as is, not through parseString.
				if(preOutboundRouterQuery!=null && preOutboundRouterQueryRunner!=null  && messageEnvelope.getData()!=null && messageEnvelope.getData() instanceof List){
					getPreOutboundRouterQueryRunner().runQueries((List)messageEnvelope.getData(), getPreOutboundRouterQuery());
				}
				if(preOutboundRouterTransformers!=null){
					StringTokenizer strtok=new StringTokenizer(preOutboundRouterTransformers," ");
					while(strtok.hasMoreTokens()){
						String currentTransformerName=strtok.nextToken();
						logger.debug("a punto de invocar preOutboundRouterTransformer ("+currentTransformerName+") a componente de interface: "+context.getComponentDescriptor().getName());
						AbstractTransformer preOutboundRouterTransformerInstance=(AbstractTransformer)MuleManager.getInstance().getTransformers().get(currentTransformerName);
						messageEnvelope=(MessageEnvelope)preOutboundRouterTransformerInstance.transform(messageEnvelope);
					}				
				}
				logger
				.debug("a punto de invocar outboundRouter a componente de interface: "+context.getComponentDescriptor().getName());
				return messageEnvelope;
			}
		} catch (NoDataFoundMessagingException e) {
			// Rethrown unchanged so that the no-data case is not wrapped by the general handler
			// below.
			throw e;
		} catch (Exception e) {
			// El error lleva el MessageEnvelope de la corrida, para que el listener la termine como fallida
			throw new MessagingException(MessageFactory.createStaticMessage("Error en el componente: " + e.getMessage()), new MuleMessage(messageEnvelope, context.getMessage()), e);
		}
	}
	
	/**
	 * Returns the data for the run. Null or an empty List ends the run with
	 * NoDataFoundMessagingException.
	 */
	protected abstract Object obtainMessageEnvelopeDataToSet(MessageEnvelope messageEnvelope) throws Exception;

	protected abstract MessageEnvelope.interfaceType getInterfaceType();

	/**
	 * Returns the envelope for this run, or null to skip the run.
	 */
	protected abstract MessageEnvelope beginCall();
	
	protected final String parseString(String stringToParse) {
		// Placeholders use Ant style and are filled from a copy of the current event's message
		// properties. For example, WHERE code='${INTERFACE_CODE}' with INTERFACE_CODE=ABC gives
		// WHERE code='ABC'.
		final String result=TemplateParser.createAntStyleParser().parse(cloneMessageProperties(RequestContext.getEvent().getMessage()), stringToParse);
		logger.debug("String parseado: "+result);
		return result;
	}
	
	/**
	 * Makes a shallow copy of a message's properties into a new HashMap. An entry that throws a
	 * RuntimeException, such as one with a non-String name, is logged and left out.
	 */
	public static final Map cloneMessageProperties(UMOMessage message){
		Map properties = new HashMap();
		Set propertiesNames = message.getPropertyNames();
		Iterator it = propertiesNames.iterator();
		String propertyName = "";
		while (it.hasNext()) {
			try{
				propertyName = (String) it.next();
				properties.put(propertyName, message.getProperty(propertyName));
			}catch (RuntimeException e) {
				logger.debug("No se pudo convertir una property del mensaje en String");
			}
		}
		return properties;
	}
	
	private final Map getTriggerQueryProperties(){
		// Reads the current event's payload, which onCall has already checked is a Map.
		Map triggerQueryResults=(Map)RequestContext.getEventContext().getMessage().getPayload();
		HashMap triggerQueryProperties=new HashMap();
		for(Iterator it=triggerQueryResults.entrySet().iterator();it.hasNext();){
			Map.Entry mapEntry=(Map.Entry)it.next();
			if(mapEntry.getKey() instanceof String){
				// Example: key id with value 7 becomes TRIGGER_ID=7. Keys that differ only in
				// case, such as id and ID, collide, and the one iterated last wins.
				String mapEntryNewKey="TRIGGER_"+org.apache.commons.lang.StringUtils.upperCase((String)mapEntry.getKey());
				triggerQueryProperties.put(mapEntryNewKey, mapEntry.getValue());
				// Removing through the iterator deletes the entry from the payload map itself, so
				// only non-String keys stay in it.
				it.remove();				
			}
		}
		return triggerQueryProperties;
	}

	/**
	 * @return Returns the rallyService.
	 */
	public RallyService getRallyService() {
		return rallyService;
	}

	/**
	 * Set the value of rallyService
	 * 
	 * @param newRallyService
	 *            The new value of rallyService
	 */
	public void setRallyService(RallyService newRallyService) {
		this.rallyService = newRallyService;
	}
	
	public String getPreOutboundRouterTransformers() {
		return preOutboundRouterTransformers;
	}

	public void setPreOutboundRouterTransformers(
			String preOutboundRouterTransformers) {
		this.preOutboundRouterTransformers = preOutboundRouterTransformers;
	}
	
	/**
	 * @return Returns the controlRun.
	 */
	public boolean isControlRun() {
		return controlRun;
	}

	/**
	 * Set the value of controlRun
	 * @param newControlRun The new value of controlRun
	 */
	public void setControlRun(boolean newControlRun) {
		this.controlRun = newControlRun;
	}
	
	/**
	 * @return Returns the interfaceCode.
	 */
	public String getInterfaceCode() {
		return interfaceCode;
	}

	/**
	 * Set the value of interfaceCode
	 * @param newInterfaceCode The new value of interfaceCode
	 */
	public void setInterfaceCode(String newInterfaceCode) {
		this.interfaceCode = newInterfaceCode;
	}
	
	/**
	 * @return Returns the companyCode.
	 */
	public Long getCompanyCode() {
		return companyCode;
	}

	/**
	 * Set the value of companyCode
	 * @param newCompanyCode The new value of companyCode
	 */
	public void setCompanyCode(Long newCompanyCode) {
		this.companyCode = newCompanyCode;
	}
	
	/**
	 * @return Returns the countryCode.
	 */
	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * Set the value of countryCode
	 * @param newCountryCode The new value of countryCode
	 */
	public void setCountryCode(String newCountryCode) {
		this.countryCode = newCountryCode;
	}
	
	public String getPreOutboundRouterQuery() {
		return preOutboundRouterQuery;
	}

	public void setPreOutboundRouterQuery(String preOutboundRouterQuery) {
		this.preOutboundRouterQuery = preOutboundRouterQuery;
	}
	
	public AbstractPreOutboundRouterQueryRunner getPreOutboundRouterQueryRunner() {
		return preOutboundRouterQueryRunner;
	}

	public void setPreOutboundRouterQueryRunner(
			AbstractPreOutboundRouterQueryRunner preOutboundRouterQueryRunner) {
		this.preOutboundRouterQueryRunner = preOutboundRouterQueryRunner;
	}
	
	public void setPreOutboundRouterQueryTransformers(String _preOutboundRouterQueryTransformers){
		this.preOutboundRouterQueryTransformers=_preOutboundRouterQueryTransformers;
	}
}
