package com.torletix.interfaces.components;

import com.torletix.interfaces.services.RallyService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.impl.RequestContext;
import org.mule.umo.UMOEventContext;
import org.mule.umo.UMOMessage;
import org.mule.umo.lifecycle.Callable;
import org.mule.util.TemplateParser;

/**
 * Componente simple de base de datos. En su método onCall ejecuta la query configurada
 * (y su query de ack), con los placeholders resueltos a partir de las properties del mensaje,
 * y devuelve el resultado de esta.
 */
public class SimpleDBComponent implements Callable {
	
	private final static Log LOG = LogFactory.getLog(SimpleDBComponent.class);

	private RallyService rallyService;
	private String query;
	private String queryAck;
	
	public void setRallyService(RallyService _rallyService) {
		rallyService = _rallyService;
	}

	public void setQuery(String _query) {
		query = _query;
	}

	/**
	 * A Map payload is taken as a trigger query row. Its columns are turned into message
	 * properties before the queries are parsed, so ${TRIGGER_...} placeholders in query and
	 * queryAck resolve.
	 */
	public Object onCall(UMOEventContext _eventContext) throws Exception {
		HashMap messageProperties = new HashMap();
	    if ((RequestContext.getEventContext().getMessage().getPayload() instanceof Map)){
	        LOG.debug("A punto de setear properties leidas de la query de trigger para componente de interface: "
	                +_eventContext.getComponentDescriptor().getName());
	        messageProperties.putAll(this.getTriggerQueryProperties());
	        
	    }
		// This must come before parseString, which reads the message properties.
		_eventContext.getMessage().addProperties(messageProperties);		
		List rows;
		LOG.debug("Comienza la llamada a SimpleDBComponent");
		// A null queryAck is passed on as null.
		rows = rallyService.getRowsFromLegacyQuery(parseString(query),parseString(queryAck));
		LOG.debug("Finaliza la llamada a SimpleDBComponent");
		return rows;
	}

	public String getQueryAck() {
		return queryAck;
	}

	public void setQueryAck(String queryAck) {
		this.queryAck = queryAck;
	}
	
	
    /**
     * Processes a string that uses Ant style property place holders.
     * 
     * @param stringToParse the string to process. Properties must be in the format ${property}
     * @return the parsed string
     */
    protected final String parseString(String stringToParse)
    {
    	if(stringToParse == null){
    		return null;
    	}    	
    	LOG.debug("--_--");
		LOG.debug("String a parsear: " + stringToParse);
        // Placeholders are resolved against a copy of the current event's message properties, not
        // the context passed to onCall.
        String result = TemplateParser.createAntStyleParser().parse(SimpleDBComponent.cloneMessageProperties(RequestContext.getEvent().getMessage()),stringToParse);
		LOG.debug("String parseado: " + result);
		LOG.debug("--_--");
        return result;
    }
    
    /**
     * Returns a copy of the current properties
     */
    public static final Map cloneMessageProperties(UMOMessage message)
    {
        // A property that throws a RuntimeException when read is silently left out. This includes
        // a name that is not a String, which fails the cast.
        Map properties = new HashMap();
		Set propertiesNames = message.getPropertyNames();
		Iterator it = propertiesNames.iterator();
		String propertyName = "";
		while (it.hasNext()){
			try{
			propertyName = ((String)it.next());
			properties.put(propertyName,message.getProperty(propertyName));
			}catch (RuntimeException e) {}
		}
        return properties;
    }

    /**
     * Mutates the payload map: every String key is removed from it. Non-String keys stay in the
     * payload and produce no property.
     */
    private final Map getTriggerQueryProperties() {
        Map triggerQueryResults = (Map) RequestContext.getEventContext().getMessage().getPayload();
        HashMap triggerQueryProperties = new HashMap();
        for(Iterator it = triggerQueryResults.entrySet().iterator();it.hasNext();){
            Map.Entry mapEntry = (Map.Entry) it.next();
            // Parameter names must be string
            if (mapEntry.getKey() instanceof String)
            {
                // For example, key "matnr" becomes property "TRIGGER_MATNR".
                String mapEntryNewKey = "TRIGGER_" + StringUtils.upperCase((String)mapEntry.getKey());
                triggerQueryProperties.put(mapEntryNewKey, mapEntry.getValue());
                it.remove();
            }
        }
        return triggerQueryProperties;
    }

}
