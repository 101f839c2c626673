/*
 * Runs the query at most once per call, with the first row's map as the parameters; a null or
 * empty list runs nothing.
 */
package com.torletix.interfaces.preOutboundRouterQueryRunners;

import java.util.List;
import java.util.Map;

public class OncePerMessagePreOutboundRouterQueryRunner extends
        AbstractPreOutboundRouterQueryRunner {

    @Override
    public void runQueries(List rows, String query) {
        Map firstRow;
        if (rows != null && rows.size() > 0) {
            firstRow = (Map) rows.get(0);
            this.runQuery(firstRow, query);
        }
    }

}
