package com.torletix.interfaces.components;

import com.torletix.interfaces.services.RallyService;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.umo.UMOEventContext;
import org.mule.umo.lifecycle.Callable;

/**
 * Componente simple de base de datos. En su método onCall ejecuta la query configurada
 * en Rally y devuelve el resultado de esta.
 */
public class SimpleControlComponent implements Callable {
    
    private final static Log LOG = LogFactory.getLog(SimpleControlComponent.class);

    private RallyService rallyService;
    private String query;
    
    public void setRallyService(RallyService _rallyService) {
        rallyService = _rallyService;
    }

    public void setQuery(String _query) {
        query = _query;
    }
    
	/**
	 * Runs the configured query exactly as set, with no placeholder resolution. The returned row
	 * list becomes the result of the call.
	 */
	public Object onCall(UMOEventContext _eventContext) throws Exception {
		List rows;
		LOG.debug("Comienza la llamada a SimpleControlComponent");
		rows = rallyService.getRowsFromControlQuery(query);
		LOG.debug("Finaliza la llamada a SimpleControlComponent");
	    return rows;	 
	}
}
