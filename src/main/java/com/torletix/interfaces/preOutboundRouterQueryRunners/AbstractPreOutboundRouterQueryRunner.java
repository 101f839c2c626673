/*
 * Base for runners that execute a parameterised query against a list of row maps; each subclass
 * decides which rows to use. runQuery fills ${name} placeholders from one row map and executes the
 * result through the rally service, which must be set first.
 */
package com.torletix.interfaces.preOutboundRouterQueryRunners;

import com.torletix.interfaces.services.RallyService;

import java.util.List;
import java.util.Map;

import org.mule.util.TemplateParser;

public abstract class AbstractPreOutboundRouterQueryRunner {

    private RallyService rallyService;
    
    public RallyService getRallyService() {
        return rallyService;
    }
    public void setRallyService(RallyService rallyService) {
        this.rallyService = rallyService;
    }

    
    public abstract void runQueries(List rows, String query);
    
    protected final void runQuery(Map parameters, String query) {
        String parsedQuery = TemplateParser.createAntStyleParser().parse(parameters, query);
        this.getRallyService().executeQuery(parsedQuery);
    }

}
